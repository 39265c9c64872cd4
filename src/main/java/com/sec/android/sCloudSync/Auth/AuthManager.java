/*
 * Holds one set of credentials for the process and derives the query-string fragments for requests
 * from them. create returns the single lazily built instance. updateAuthInformation stores new
 * values only when the status is 0, then validates through handleResult. accountRemoved clears
 * everything. The getters are not synchronized and read whatever the latest update left.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.Context;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

/**
 *  This Access Manager class has all of information required for accessing contents.
 * This manages them and provide this info for users.
 */
public final class AuthManager {
    private static final String TAG = "AuthManager";
    /**
     * Status value that counts as success. Any other value is an authentication failure.
     */
    private static final int INFO_OK = 0;
    private static AuthManager sAuthManager = null;

    private String mUserId = null;
    private String mAccessToken = null;
    private String mRegistrationID = null;
    private String mBaseUrlPrimary = null;

    /**
     * Prebuilt query fragments, rebuilt on each successful update and reused by the getters.
     */
    private String mGetAPIparms = null;
    private String mPutAPIparms = null;

    public void accountRemoved(Context ctx) {
        this.mUserId = null;
        this.mAccessToken = null;
        this.mRegistrationID = null;
        this.mBaseUrlPrimary = null;

        this.mGetAPIparms = null;
        this.mPutAPIparms = null;
    }

    private AuthManager() {
        this.mUserId = null;
        this.mAccessToken = null;
        this.mRegistrationID = null;
        this.mBaseUrlPrimary = null;

        this.mGetAPIparms = null;
        this.mPutAPIparms = null;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized AuthManager create() {
        if (sAuthManager == null) {
            sAuthManager = new AuthManager();
        }
        return sAuthManager;
    }

    public String getGetApiParams(String cid) {
        // With mGetAPIparms "&uid=u1&access_token=t1" and cid "c9", this returns
        // "&uid=u1&access_token=t1&cid=c9".
        return mGetAPIparms + "&cid=" + cid;
    }

    public String getPutApiParams(String cid) {
        return mPutAPIparms + "&cid=" + cid;
    }

    public String getGetApiParamsWithoutCid() {
        return mGetAPIparms;
    }

    public String getPutAPIParamsWithoutCid() {
        return mPutAPIparms;
    }

    public String getBaseUrl() {
        return mBaseUrlPrimary;
    }

    public String getDeviceID() {
        return mRegistrationID;
    }

    public synchronized void updateAuthInformation(int status, String userId, String registrationId, String accessToken, String baseUrl, String baseUrl2) throws SyncException {
        LOG.f(TAG, "getAuthInformation : STATUS = " + status);

        // On a non-zero status, values from an earlier successful update are kept and handleResult
        // throws.
        if (status == INFO_OK) {
            this.mBaseUrlPrimary = baseUrl;
            this.mAccessToken = accessToken;
            this.mUserId = userId;
            this.mRegistrationID = registrationId;

            // For userId "u1" and accessToken "t1" this gives "&uid=u1&access_token=t1". The put
            // form then appends "&did=" plus the registration id.
            this.mGetAPIparms = "&uid=" + this.mUserId + "&access_token=" + this.mAccessToken;
            this.mPutAPIparms = this.mGetAPIparms + "&did=" + this.mRegistrationID;
        }

        handleResult(status);
    }

    public synchronized void updateAuthInformation(AuthInformation info) throws SyncException {
        // info must be non-null, since its fields are read directly.
        updateAuthInformation(info.status, info.userId, info.regId, info.accessToken, info.baseUrl, info.baseUrl2);
    }

    private void handleResult(int status) throws SyncException {
        if (status != INFO_OK)
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        // Runs even on status 0, so a success reply missing any of the four values still fails.
        if (this.mUserId == null || this.mRegistrationID == null || this.mAccessToken == null || this.mBaseUrlPrimary == null)
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
    }
}
