/*
 * Makes an SBrowserTabSyncAdapter available over the IDataSync binder. onCreate creates the
 * adapter and onBind returns the stub. performSync unwraps the extras and SyncResult from the
 * DataSyncResult, runs the adapter, puts the returned SyncResult back and returns the same
 * DataSyncResult.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.SBrowserTabSyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class SBrowserTabSyncService extends Service {

	private static final String TAG = "SBROWSERTAB-SYNC";
	/**
	 * Null until onCreate runs, and the framework runs onCreate before onBind, so binder calls
	 * always find an adapter.
	 */
	private SBrowserTabSyncAdapter sync = null;
	
    public void onCreate() {
        super.onCreate();
	    sync = new SBrowserTabSyncAdapter (getApplicationContext());
    }

	private final IDataSync.Stub mBinder = new IDataSync.Stub() {

        @Override
        public DataSyncResult performSync(String account, String authority, DataSyncResult datasyncResult) {
            Bundle extras = datasyncResult.getBundle();
            SyncResult syncresult = datasyncResult.getSyncResult();
            syncresult = sync.performSync(account, extras, authority, syncresult);
            datasyncResult.setSyncResult(syncresult);
            return datasyncResult;
        }

        @Override
        public void cancelSync() {
        	// Passed on with no local flag; how a running sync stops is left to the adapter.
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
