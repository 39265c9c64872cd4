/*
 * The contract for cancelling and for fetching authentication details for an id into an
 * AuthManager.
 */
package com.samsung.android.scloud.auth;

import android.content.Context;

import com.samsung.android.scloud.framework.PDMException;

public interface IAuthControl {
	public abstract void cancel();

	public abstract AuthManager getAuthInformation(Context ctx, String ctid)
	   throws PDMException;
}
