/*
 * Syncs browser tab records with the cloud key-value service through the shared base adapter,
 * choosing provider URIs and column settings from the installed browser package's version. The
 * constructor picks the main tab URI, the sync-state URI and the data column for versionCode 15
 * and above, and the older tab URI and authority otherwise. The builder receives the chosen
 * authority. doUpdateDelete applies each server record to the local row by id.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.SyncStats;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SBrowser.SBrowserTabBuilder;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

public class SBrowserTabSyncAdapter extends AbstractSyncAdapter {

	private static final String TAG = "SBrowserTabSyncAdapter";

	private Uri mUri;
	private Uri mSyncStateUri = null;
	private String mDataColumn = null;
	private String mAuthority;
	
	public SBrowserTabSyncAdapter(Context context) {
		super(context,
				new SCloudServiceManager(context,
						"P56GWW8N4r", false));
		PackageManager pm = getContext().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo("com.sec.android.app.sbrowser",
					PackageManager.GET_META_DATA);
			// newer browser versions expose tabs and sync state through the main authority
			if (pi.versionCode >= 15) {
				mUri = SBrowserContract.SBROWSER_TAB_URI;
				mSyncStateUri = SBrowserContract.SBROWSER_SYNC_STATE_URI;
				mDataColumn = "data";
				mAuthority = "com.sec.android.app.sbrowser";
			} else {
				// Older versions leave mSyncStateUri and mDataColumn null, so getSyncStateURI and
				// getSyncStateDataColumn return null for them.
				mUri = SBrowserContract.SBROWSER_TAB_URI_OLD;
				mAuthority = "com.sec.android.app.sbrowser.tabs";
			}
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is missing, all four fields stay null, and getContentUri,
			// getSyncStateURI, getSyncStateDataColumn and the builder's authority are null too.
			LOG.f(getTag(), "Sbrowser package not found");
		}
	}

	@Override
	protected String getSyncStateDataColumn() {
		return mDataColumn;
	}

	@Override
	protected Uri getSyncStateURI() {
		return mSyncStateUri;
	}

	@Override
	protected String getTimeStampColumnName() {
		return "SYNC5" ;
	}

	@Override
	protected String getSyncAdapterName() {
		return "SBROWSER_TAB";
	}

	@Override
	protected Uri getContentUri() {
		return mUri;
	}

	@Override
	protected String getDeletedColumnName() {
		return "IS_DELETED";
	}

	@Override
	protected String getKeyColumnName() {
		return "SYNC1";
	}

	@Override
	protected String getIdColumnName() {
		return "_ID";
	}

	@Override
	protected String getDirtyColumnName() {
		return "DIRTY";
	}

	@Override
	protected AbstractBuilder getBuilder() {
		// mAuthority comes from the constructor, so the builder uses the authority that matches
		// the chosen tab URI.
		return new SBrowserTabBuilder(getProvider(), getAccount(), getContext(), mAuthority);
	}

	@Override
	protected String getCallerSyncAdapter() {
		return "caller_is_syncadapter";
	}

	@Override
	protected String getAccountName() {
		return "ACCOUNT_NAME";
	}

	@Override
	protected String getAccountType() {
		return "ACCOUNT_TYPE";
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getCid() {
		return "P56GWW8N4r";
	}

	/**
	 * A deleted record removes the local row by its id through an account-scoped sync-adapter URI,
	 * and any other record is rewritten by the builder. Failures are only logged, and true is
	 * returned either way.
	 */
	@Override
    protected boolean doUpdateDelete(KVSItem item, RecordItem record, SyncStats stats) {
    	if (record.isDeleted() == true) { 
    		// perform delete operation only when it is delete
    		Uri deleteUri = ContentUris.withAppendedId(getContentUri(), item.getID());
    		deleteUri = UriTool.addCallerIsSyncAdapterParameter(deleteUri, getCallerSyncAdapter());
    		deleteUri = deleteUri.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
    				.appendQueryParameter(getAccountType(), getAccount().type).build();
    		try {
	    		getProvider().delete(deleteUri, null, null);
    		} catch (RemoteException e) {
    			LOG.i(TAG, "Unable to delete record with key:" + record.getKEY() + "Error: " +e.getMessage());
    			e.printStackTrace();
    		}
    	} else { // if it is update to the provider
    		// A null value counts as a failed update and is never passed to the builder.
    		boolean updated = record.getValue() != null && mBuilder.update(record.getValue(), record.getTimeStamp(), item.getID(), record.getKEY());
    		if (updated == true) {
    			stats.numUpdates++;
    		} else {
    			LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
    		}
    	}
    	
    	return true;
    }

	@Override
	protected String getCtidKey() 
	{
		return "ST";
	}
}
