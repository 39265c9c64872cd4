/*
 * Handles account sign-in and sign-out broadcasts. On sign-in it passes the first account of the
 * sign-in type to MetaManager. On sign-out it tells MetaManager the account was removed. Any other
 * action is only logged.
 */
package com.samsung.android.scloud.sync.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.common.MetaManager;

public class SCloudReceiver extends BroadcastReceiver {
	private static final String TAG = "SCloudReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LOG.f(TAG, "onReceive : " + action);

		if (action.equals("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED")) {
			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType("com.osp.app.signin");
			// With several accounts of this type only index 0 is used; a null or empty array skips
			// the sign-in call.
			if(accounts != null && accounts.length >=1 ){
				MetaManager.getInstance(context).accountSignedIn(context, accounts[0]);		
			}
		} else if (action.equals("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED")) {
			MetaManager.getInstance(context).accountRemoved();
		} else {
			LOG.i(TAG, "Unknown intent received: " + action);
		}

	}
}
