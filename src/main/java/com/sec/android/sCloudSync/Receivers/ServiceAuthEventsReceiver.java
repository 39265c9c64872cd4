package com.sec.android.sCloudSync.Receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.android.sCloudSync.Services.AccountsChangeService;
import com.sec.android.sCloudSync.Util.LOG;

/**
 * ServiceAuthEventsReceiver is the class which is used for listening to user auth events.
 * <p>
 * This class is used to perform various user auth related actions.
 * </p>
 */
public class ServiceAuthEventsReceiver extends BroadcastReceiver {

    /**
     * Log tag
     */
    private static final String TAG = "ServiceAuthEventsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This is to debug broadcasts
        LOG.f(TAG, "onReceive : " + action);

        // Sign-in sends action 1 with the first account's name to AccountsChangeService. Sign-out
        // sends action 2 with no account name, so the service cannot rely on one for action 2.
        if (action.equals("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED")) {
            Intent startServiceIntent = new Intent(context, AccountsChangeService.class);

            Account[] samsungAccounts = AccountManager.get(context)
                    .getAccountsByType("com.osp.app.signin");

            // If AccountManager does not yet list an account of this type, the broadcast is
            // dropped and the service is not started at all.
            if (samsungAccounts == null || samsungAccounts.length < 1) {
                // Incase we are not able to get the account exit
                return;
            }
            // AccountAction 1 marks an added account; 2 in the sign-out branch marks a removal.
            startServiceIntent.putExtra("AccountAction", 1);
            startServiceIntent.putExtra("accountName", samsungAccounts[0].name);
            LOG.f(TAG, "Samsung Account has been added");
            context.startService(startServiceIntent);
        } else if (action.equals("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED")) {
            Intent startServiceIntent = new Intent(context, AccountsChangeService.class);
            startServiceIntent.putExtra("AccountAction", 2);
            LOG.f(TAG, "Samsung Account has been removed");
            context.startService(startServiceIntent);
        } else {
            LOG.i(TAG, "Unknown intent received: " + action);
        }
    }
}
