/*
 * Bound service that exposes an IDataSync binder. performSync runs the memo category sync manager
 * and then the memo data sync manager against one shared SyncResult. cancelSync sets a volatile
 * flag and asks both managers to cancel. performSync reads that flag before each step, so a cancel
 * during the category step stops the data step from starting.
 */
package com.samsung.android.scloud.sync.oem.proxy;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.IBinder;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.model.ModelManager;
import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;

public class MemoSyncService extends Service {
    private static final String TAG = "MEMO-SYNC";

	/**
	 * Written by cancelSync and read by performSync, which may run on different threads; volatile
	 * makes the write visible between the two steps.
	 */
	private volatile boolean isCanceled;

    private final IDataSync.Stub mBinder = new IDataSync.Stub(){
        @Override
        public DataSyncResult performSync(String cid, String type, DataSyncResult result) {
			// Cleared first, so a cancel that came before this call does not block a new sync.
			isCanceled = false;
            result.getBundle();
			SyncResult syncResult = result.getSyncResult();
            // Categories are synced before the memo data
            if ( !isCanceled ) {
				ModelManager.getInstance().getSyncManager(MemoSyncService.this, "MEMO_CATE")
						.performSync(null, cid, syncResult);
            }

            if ( !isCanceled ) {
				ModelManager.getInstance().getSyncManager(MemoSyncService.this, "MEMO_DATA")
						.performSync(null, cid, syncResult);
            }
			// Both managers added to the same SyncResult; it is written back so the caller sees
			// the combined outcome.
			result.setSyncResult(syncResult);

            return result;
        }

		@Override
		public void cancelSync() {
			isCanceled = true;
			ModelManager.getInstance().getSyncManager(MemoSyncService.this, "MEMO_CATE")
					.requestCancel(ModelManager.getInstance().getModel("MEMO_CATE").getCid());
			ModelManager.getInstance().getSyncManager(MemoSyncService.this, "MEMO_DATA")
					.requestCancel(ModelManager.getInstance().getModel("MEMO_DATA").getCid());
		}
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
		LOG.f(TAG, "SYNC SERVICE END");
    }

}
