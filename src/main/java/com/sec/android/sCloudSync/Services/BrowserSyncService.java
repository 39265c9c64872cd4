/*
 * Makes a BrowserSyncAdapter available to other processes through the IDataSync binder. onCreate
 * builds the adapter before onBind can hand out the stub. Each performSync call takes the extras
 * and SyncResult out of the incoming DataSyncResult, runs the adapter, stores its returned
 * SyncResult back and returns the same object.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.BrowserSyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class BrowserSyncService extends Service {

	private static final String TAG = "BROWSER-SYNC";
	private BrowserSyncAdapter sync = null;
	
    public void onCreate() {
        super.onCreate();
	    sync = new BrowserSyncAdapter (getApplicationContext());
    }

	private final IDataSync.Stub mBinder = new IDataSync.Stub() {

        @Override
        public DataSyncResult performSync(String account, String authority, DataSyncResult datasyncResult) {
            Bundle extras = datasyncResult.getBundle();
            SyncResult syncresult = datasyncResult.getSyncResult();
            // The adapter's returned SyncResult replaces the local one, so the caller gets
            // whatever object the adapter gives back.
            syncresult = sync.performSync(account, extras, authority, syncresult);
            datasyncResult.setSyncResult(syncresult);
            return datasyncResult;
        }

        @Override
        public void cancelSync() {
            // Cancellation goes straight to the adapter, and this service keeps no record of it.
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
