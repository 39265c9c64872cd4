/*
 * Wraps an SMemoSyncAdapter in an IDataSync binder so a remote caller can run or cancel it. The
 * DataSyncResult it receives carries both the input extras and the SyncResult. The same object is
 * returned with the adapter's SyncResult stored in it.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.SMemoSyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class SMemoSyncService extends Service {

	private static final String TAG = "SMEMO-SYNC";
	private SMemoSyncAdapter sync = null;
	
    public void onCreate() {
        super.onCreate();
	    sync = new SMemoSyncAdapter (getApplicationContext());
    }

	private final IDataSync.Stub mBinder = new IDataSync.Stub() {

        @Override
        public DataSyncResult performSync(String account, String authority, DataSyncResult datasyncResult) {
            Bundle extras = datasyncResult.getBundle();
            SyncResult syncresult = datasyncResult.getSyncResult();
            // The SyncResult the adapter returns, which may not be the one passed in, is what gets
            // stored back into the DataSyncResult.
            syncresult = sync.performSync(account, extras, authority, syncresult);
            datasyncResult.setSyncResult(syncresult);
            return datasyncResult;
        }

        @Override
        public void cancelSync() {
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
