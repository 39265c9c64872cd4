/*
 * Runs queued account-change intents one at a time on the IntentService worker thread, turning the
 * integer AccountAction extra into calls on a SyncAccountManager that is built for each intent.
 */
package com.sec.android.sCloudSync.Services;

import android.app.IntentService;
import android.content.Intent;

import com.sec.android.sCloudSync.Constants.SyncConstants;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncAccountManager;

public class AccountsChangeService extends IntentService {

    private static final String TAG = "AccountsChangeService";
    public AccountsChangeService() {
		super("AccountsChangeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra reads as 0, which falls to the default branch unless one of the
		// constants equals 0.
		int action = intent.getIntExtra("AccountAction", 0);
		SyncAccountManager syncAccountManager = SyncAccountManager.create(getApplicationContext());
		switch (action) {
			case SyncConstants.INTENT.VALUE.ACCOUNT_ADDED: 
				// The add path calls accountRemoved with false first, then passes the accountName
				// extra to accountAdded.
				syncAccountManager.accountRemoved(getApplicationContext(), false);
				syncAccountManager.accountAdded(intent.getStringExtra("accountName"), getApplicationContext());
				break;
			case SyncConstants.INTENT.VALUE.ACCOUNT_REMOVED: 
				syncAccountManager.accountRemoved(getApplicationContext(), true);
				break;
			default:
				LOG.i(TAG, "Recieved unknown action" + action);
				break;
		}
	}

}
