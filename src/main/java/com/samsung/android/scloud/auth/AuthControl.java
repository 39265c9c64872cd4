/*
 * Fetches authentication details for the given id by calling the "getAuthInformation" method of
 * the data relay content provider, then loads them into the shared AuthManager instance. A null
 * reply bundle raises a PDMException with FAIL_AUTHENTICATION. Otherwise the status, user id,
 * registration id, access token and two base URLs are handed to AuthManager.updateAuthInformation,
 * which throws in turn on a non-zero status or a missing field.
 */
package com.samsung.android.scloud.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.util.LOG;

public class AuthControl implements IAuthControl {
	private static final String TAG = "AuthControlForNewDataRelay";
	private static final Uri RELAY_URI = Uri.parse("content://com.sec.android.DataRelayProvider");
	private static final String AUTHORITY = "com.sec.android.DataRelayProvider";
	private static final String METHOD = "getAuthInformation";
	
	public AuthControl() {
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public AuthManager getAuthInformation(Context context, String ctid)
 throws PDMException {
		// The ctid goes in as the call's string argument, and no extras bundle is sent.
		Bundle result = context.getContentResolver().call(RELAY_URI, METHOD, ctid, null);
		AuthManager auth = AuthManager.create();
		int status = 0;
		if(result == null) {
			LOG.f(TAG, "AuthBundle is NULL");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}else {
			status  = result.getInt("status");
			String user = result.getString("userId");
			String did = result.getString("regId");
			String accessToken = result.getString("accessToken");
			String baseUrl = result.getString("baseUrl");
			String baseUrl2 = result.getString("baseUrl2");
			LOG.d(TAG, "AuthInformation From New DataRelay : " + status + "," + user + "," + did + "," + baseUrl + "," + baseUrl2);
			
			// The same singleton instance is returned to every caller, so this update replaces the
			// credentials other users of AuthManager see.
			auth.updateAuthInformation(status, user, did, accessToken, baseUrl, baseUrl2);
		}
				
		return auth;
	}
}
