/*
 * Drives browser sync from per-feature switches stored in a content provider. Each performSync
 * reads SYNC_KEY/SYNC_VALUE rows and keeps the keys whose value is 1. It runs the other enabled
 * features only when sync_internet_data is among them: saved pages go through the ModelManager
 * sync manager for READINGLIST_DATA, and the rest go through ADAPTER_MAP, all sharing one
 * SyncResult.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.android.scloud.sync.model.ModelManager;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.AbstractSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.BrowserSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.SBrowserSavedPagesSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.SBrowserTabSyncAdapter;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SBrowserSyncService extends Service {

	private static final String TAG = "SBROWSER-SYNC";
	private static final String SYNC_BOOKMARKS = "sync_bookmarks";
	private static final String SYNC_SAVEDPAGES = "sync_saved_pages";
	private static final String SYNC_TABS = "sync_open_pages";
	private static final String SYNC_INTERNET_DATA = "sync_internet_data";

	/**
	 * Static, so every instance shares it; it is cleared after each non-null query and again after
	 * the feature loop.
	 */
	private static final HashSet<String> ENABLED_SYNC = new HashSet<String>();
	/**
	 * Keyed by the same strings as the provider's SYNC_KEY values, and onCreate puts fresh
	 * adapters under those keys.
	 */
	private static final Map<String, AbstractSyncAdapter> ADAPTER_MAP = new HashMap<String, AbstractSyncAdapter>();
	private boolean isCancel = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ADAPTER_MAP.put(SYNC_SAVEDPAGES, new SBrowserSavedPagesSyncAdapter(
				getApplicationContext()));
		ADAPTER_MAP.put(SYNC_TABS, new SBrowserTabSyncAdapter(
				getApplicationContext()));
		ADAPTER_MAP.put(SYNC_BOOKMARKS, new BrowserSyncAdapter(
				getApplicationContext()));
	}

	private final IDataSync.Stub mBinder = new IDataSync.Stub() {

		@Override
		public DataSyncResult performSync(String account, String authority,
				DataSyncResult datasyncResult) {
			isCancel = false;
			Bundle extras = datasyncResult.getBundle();
			SyncResult syncresult = datasyncResult.getSyncResult();
			Uri uri = UriTool.addCallerIsSyncAdapterParameter(
					SBrowserContract.SBrowser_INTERNETSYNC_URI, "caller_is_syncadapter").buildUpon().build();
			String[] PROJECTION = new String[] {
					"SYNC_KEY",
					"SYNC_VALUE" };
			Cursor cursor = getContentResolver().query(uri, PROJECTION, null,
					null, null);
			// With a null cursor nothing syncs, and the incoming SyncResult is returned unchanged.
			if (cursor != null) {
				ENABLED_SYNC.clear();
				int SyncKey_Column = 0;
				int SyncValue_Column = 0;
				String syncKey;
				int syncValue;
				while (cursor.moveToNext()) {
					SyncKey_Column = cursor
							.getColumnIndex("SYNC_KEY");
					syncKey = cursor.getString(SyncKey_Column);
					SyncValue_Column = cursor
							.getColumnIndex("SYNC_VALUE");
					syncValue = cursor.getInt(SyncValue_Column);
					LOG.f(TAG, "SyncKey is " + syncKey + " SyncValue is "
							+ syncValue);
					// Only exactly 1 enables a key. For rows sync_internet_data=1,
					// sync_bookmarks=1 and sync_open_pages=0, the set becomes {sync_internet_data,
					// sync_bookmarks}, so below only the bookmarks adapter runs.
					if (syncValue == 1) {
						ENABLED_SYNC.add(syncKey);
					}
				}
				cursor.close();
				// The internet data entry is the master switch; the remaining keys select what to sync
				if (ENABLED_SYNC.contains(SYNC_INTERNET_DATA)) {
					ENABLED_SYNC.remove(SYNC_INTERNET_DATA);
					// HashSet iteration has no defined order, so the features run in no fixed
					// sequence.
					for (String syncName : ENABLED_SYNC) {
						// The flag is checked before each feature starts; a feature that is
						// already running stops only through cancelSync's forwarding.
						if (!isCancel) {
							if (syncName.equals(SYNC_SAVEDPAGES)) {
								// Saved pages skip ADAPTER_MAP and run through the model manager
								// with a null first argument, getting the same SyncResult.
								ModelManager.getInstance()
										.getSyncManager(
												SBrowserSyncService.this,
												"READINGLIST_DATA")
										.performSync(null, account, syncresult);
							} else {
								AbstractSyncAdapter sync = ADAPTER_MAP
										.get(syncName);
								if (sync != null) {
									// The return value is dropped, so only changes the adapter
									// makes to the passed SyncResult reach the caller.
									sync.performSync(account,
											extras, authority, syncresult);
								}
							}
						}
					}
					ENABLED_SYNC.clear();
				}
			}
			datasyncResult.setSyncResult(syncresult);
			return datasyncResult;
		}

		@Override
		public void cancelSync() {
			isCancel = true;
			for (String syncName : ADAPTER_MAP.keySet()) {
				if (syncName.equals(SYNC_SAVEDPAGES)) {
					// The saved-pages key is cancelled through the model manager with the
					// READINGLIST_DATA model's cid, the same route performSync uses to run it.
					ModelManager
							.getInstance()
							.getSyncManager(SBrowserSyncService.this,
									"READINGLIST_DATA")
							.requestCancel(
									ModelManager.getInstance()
											.getModel(
													"READINGLIST_DATA")
											.getCid());
				} else {
					ADAPTER_MAP.get(syncName).cancelSync();
				}
			}
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		LOG.f(TAG, "SYNC SERVICE END");
		super.onDestroy();
	}
}
