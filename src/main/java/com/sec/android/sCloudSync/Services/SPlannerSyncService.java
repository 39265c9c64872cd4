/*
 * Runs calendar sync over the IDataSync binder with two adapters in turn, events and then tasks,
 * passing the SyncResult from the first to the second. A cancel flag shared by performSync and
 * cancelSync skips the task run when cancellation arrives during the event run.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.SPlannerEventSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.SPlannerTaskSyncAdapter;
import com.sec.android.sCloudSync.Util.LOG;

public class SPlannerSyncService extends Service{

	private static final String TAG = "CALENDAR-SYNC";
	private SPlannerEventSyncAdapter eventSync = null;
	private SPlannerTaskSyncAdapter taskSync = null;
	/**
	 * Cleared at the start of each performSync, and set by cancelSync after both adapters have
	 * been told to cancel.
	 */
	private boolean mCancled = false;
	
    public void onCreate() {
        super.onCreate();
        eventSync = new SPlannerEventSyncAdapter (getApplicationContext());
        taskSync = new SPlannerTaskSyncAdapter (getApplicationContext());
    }

    private final IDataSync.Stub mBinder = new IDataSync.Stub() {

       @Override
       public DataSyncResult performSync(String account, String authority, DataSyncResult datasyncResult) {
          Bundle extras = datasyncResult.getBundle();
          SyncResult syncresult = datasyncResult.getSyncResult();
          // Reset before the run, so a cancel that arrived between runs does not skip task sync.
          mCancled = false;
          syncresult = eventSync.performSync(account, extras, authority, syncresult);
          // Checked only once, after the event run returns; a cancel that comes later reaches the
          // task adapter through its own cancelSync.
          if(!mCancled) syncresult = taskSync.performSync(account, extras, authority, syncresult);
          datasyncResult.setSyncResult(syncresult);
          return datasyncResult;
       }

       @Override
       public void cancelSync() {
    	   	// Both adapters are cancelled because nothing here records which stage is running.
    	   	eventSync.cancelSync();
    	    taskSync.cancelSync();
    	    mCancled = true;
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
