/*
 * Binds an SNoteSyncAdapter to the IDataSync interface. performSync unpacks the extras and the
 * SyncResult from the caller's DataSyncResult, hands them to the adapter and returns the same
 * DataSyncResult with the adapter's SyncResult set. cancelSync is passed straight through.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.SNoteSyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class SNoteSyncService extends Service {

	private static final String TAG = "SNOTE-SYNC";
	/**
	 * Created in onCreate, which the framework calls before onBind, so the stub never runs against
	 * a null adapter.
	 */
	private SNoteSyncAdapter sync = null;
	
    public void onCreate() {
        super.onCreate();
	    sync = new SNoteSyncAdapter (getApplicationContext());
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
