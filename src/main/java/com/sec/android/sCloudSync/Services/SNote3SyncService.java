/*
 * Lets a remote caller run or cancel an SNote3SyncAdapter through the IDataSync binder. The
 * adapter is built in onCreate, and each performSync sends the caller's DataSyncResult back with
 * its SyncResult replaced by the adapter's.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.SNote3SyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class SNote3SyncService extends Service {

	private static final String TAG = "SNOTE3-SYNC";
	private SNote3SyncAdapter sync = null;
	
    public void onCreate() {
        super.onCreate();
	    sync = new SNote3SyncAdapter (getApplicationContext());
    }

	private final IDataSync.Stub mBinder = new IDataSync.Stub() {

		@Override
		public DataSyncResult performSync(String account, String authority, DataSyncResult datasyncResult) {
			Bundle extras = datasyncResult.getBundle();
			SyncResult syncresult = datasyncResult.getSyncResult();
			// The bundle carried in the DataSyncResult is what the adapter receives as its extras.
			syncresult = sync.performSync(account, extras, authority, syncresult);
			datasyncResult.setSyncResult(syncresult);
			return datasyncResult;
		}

		@Override
		public void cancelSync() {
			// No state is kept here, so whether a run in progress stops is up to the adapter.
			sync.cancelSync();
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
