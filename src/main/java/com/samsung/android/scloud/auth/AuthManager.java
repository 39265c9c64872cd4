/*
 * A process-wide singleton that holds the signed-in account's credentials and the query strings
 * built from them. updateAuthInformation stores the values only when status is 0 and then
 * validates them through handleResult. accountRemoved clears every field. Until a successful
 * update, the getters return null.
 */
package com.samsung.android.scloud.auth;

import android.content.Context;

import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.util.LOG;

public final class AuthManager {
	
	private static final String TAG = "AuthManager";
	private static final int INFO_OK = 0;
	
	private static AuthManager sAuthManager = null;
	private String mUserId;
	private String mAccessToken;
	private String mRegistrationID;
	private String mBaseUrlPrimary;
	private String mGetAPIparms;
	private String mPutAPIparms;
	
	private AuthManager() {
		
		mUserId = null;
		mAccessToken = null;
		mRegistrationID = null;
		mBaseUrlPrimary = null;
		mGetAPIparms = null;
		mPutAPIparms = null;
	}
	
	public void accountRemoved(Context ctx) {
		mUserId = null;
		mAccessToken = null;
		mRegistrationID = null;
		mBaseUrlPrimary = null;
		mGetAPIparms = null;
		mPutAPIparms = null;
	}
	
	/**
	 * The lazy creation is synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized AuthManager create() {
		if (sAuthManager == null) {
			sAuthManager = new AuthManager();
		}
		
		return sAuthManager;
	}

	/**
	 * The cid is appended to the GET string. For example, with user u1, token t1 and cid c, the
	 * result is "uid=u1&access_token=t1&cid=c".
	 */
	public String getGetApiParamsWithCid(String cid) {
		String ret = mGetAPIparms + '&' + "cid" + '=' + cid;
		return ret;
	}
	
	public String getPutApiParamsWithCid(String cid) {
		String ret = mPutAPIparms + '&' + "cid" + '=' + cid;
		return ret;
	}
	
	public String getGetApiParamsWithoutCid() {
		return mGetAPIparms;
	}
	
	public String getPutApiParamsWithoutCid() {
		return mPutAPIparms;
	}

	public String getBaseUrl() {
		return mBaseUrlPrimary;
	}

	public String getDeviceID() {
		return mRegistrationID;
	}
		
	public synchronized void updateAuthInformation(int status, String user, String did, String accessToken, String baseUrl, String baseUrl2)
			throws PDMException {
		LOG.i(TAG, "getAuthInformation : STATUS = " + status);

		if (status == INFO_OK) {
			mBaseUrlPrimary = baseUrl;
			mAccessToken = accessToken;
			mUserId = user;
			mRegistrationID = did;

			// GET parameters carry the user and token, and PUT parameters add "&did=" plus the
			// registration id.
			this.mGetAPIparms = "uid" + '=' + mUserId + '&' + "access_token" + '=' + mAccessToken;
			this.mPutAPIparms = this.mGetAPIparms + '&' + "did" + '=' + mRegistrationID;
		}
		
		// This runs after the fields are stored, so a failed null check leaves the new values in
		// place.
		handleResult(status);
	}
	
	private void handleResult(int status) throws PDMException {
		if (status != INFO_OK) {
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}

		// Each of the four fields is checked even when status is 0, because the provider's bundle
		// may lack any of them.
		if (mUserId == null || mRegistrationID == null || mAccessToken == null || mBaseUrlPrimary == null) {
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
	}
}
