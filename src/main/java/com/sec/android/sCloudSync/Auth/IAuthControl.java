/*
 * Contract shared by both relay clients: fetch credentials into an AuthManager, or cancel a fetch
 * in progress.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.Context;

import com.sec.android.sCloudSync.Util.SyncException;

public interface IAuthControl {

    AuthManager getAuthInformation(Context context, String callerId, boolean isBind) throws SyncException;

    void cancel();
}
