/*
 * Fetches credentials with a single ContentResolver.call to the relay provider, and copies the
 * returned Bundle into the shared AuthManager singleton. No service is bound and no thread waits,
 * so cancel has nothing to stop. Failure reaches the caller as a SyncException: a null Bundle
 * here, or a bad status or missing field in updateAuthInformation.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

public class AuthControlForNewDataRelay implements IAuthControl {
    private static final String TAG = "AuthControlForNewDataRelay";
    private static final Uri RELAY_URI = Uri.parse("content://com.sec.android.DataRelayProvider");
    private static final String AUTHORITY = "com.sec.android.DataRelayProvider";
    private static final String METHOD = "getAuthInformation";

    public void cancel() {
    }

    public AuthManager getAuthInformation(Context context, String callerId, boolean isBind) throws SyncException {
        // callerId goes through as the call's argument string, and no extras Bundle is sent.
        Bundle b = context.getContentResolver().call(RELAY_URI, METHOD, callerId, null);
        AuthManager authManager = AuthManager.create();

        if (null != b) {
            // Bundle.getInt returns 0 for a missing key, and 0 is the success status in
            // AuthManager. A reply without "status" therefore depends on the null checks in
            // handleResult.
            int status = b.getInt("status");
            String userId = b.getString("userId");
            String registrationId = b.getString("regId");
            String accessToken = b.getString("accessToken");
            String baseUrl = b.getString("baseUrl");
            String baseUrl2 = b.getString("baseUrl2");

            // The access token is left out of this log line.
            LOG.d(TAG, "AuthInformation From New DataRelay : " + status + "," + userId + "," + registrationId + "," + baseUrl + "," + baseUrl2);

            // Throws AUTHENTICATION unless status is 0 and all four of userId, regId, accessToken
            // and baseUrl are non-null.
            authManager.updateAuthInformation(status, userId, registrationId, accessToken, baseUrl, baseUrl2);
        } else {
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }
        return authManager;
    }
}
