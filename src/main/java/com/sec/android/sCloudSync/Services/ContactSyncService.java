/*
 * Serves contact sync over the IDataSync binder by running two adapters in turn: contacts first,
 * then contact groups. The SyncResult returned by the first is handed to the second. A cancel flag
 * shared by performSync and cancelSync lets a cancel that arrives during the contact run skip the
 * group run entirely.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.ContactsGroupSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.ContactsSyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class ContactSyncService extends Service {

	private static final String TAG = "CONTACTS-SYNC";
	ContactsSyncAdapter contactsSync = null;
	ContactsGroupSyncAdapter contactsGrpSync = null;
	/**
	 * Set by cancelSync and cleared at the start of each performSync, so it only affects the run
	 * in progress.
	 */
	private boolean isCancel = false;

    public void onCreate() {
        super.onCreate();
	    contactsSync = new ContactsSyncAdapter (getApplicationContext());
	    contactsGrpSync = new ContactsGroupSyncAdapter (getApplicationContext());
    }

    private final IDataSync.Stub mBinder = new IDataSync.Stub() {

        @Override
        public DataSyncResult performSync(String account, String authority, DataSyncResult datasyncResult) {
            isCancel = false;
            Bundle extras = datasyncResult.getBundle();
            SyncResult syncresult = datasyncResult.getSyncResult();
            syncresult = contactsSync.performSync(account, extras, authority, syncresult);
        	if (!isCancel) {
        		// A cancel that arrives after this check is handled by cancelSync calling the
        		// group adapter's cancelSync directly.
        		syncresult = contactsGrpSync.performSync(account, extras, authority, syncresult);
        	}
            datasyncResult.setSyncResult(syncresult);
            return datasyncResult;
        }

        @Override
        public void cancelSync() {
        	isCancel = true;
        	contactsSync.cancelSync();
            contactsGrpSync.cancelSync();
        }
        
    };
    
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
 
	@Override
	public void onDestroy() {
		LOG.f(TAG, "SYNC SERVICE END");
	}
}
