/*
 * Syncs browser bookmarks for the account by giving AbstractSyncAdapter the provider URI, column
 * names, builder and sync-state location of whichever browser is installed. The constructor
 * chooses these once from the installed sbrowser package's versionCode, and the getters below only
 * return the stored fields. Server records that are not deletions are written through
 * BookMarkBuilder. After the base local update, fixParentIds relinks each bookmark to its folder
 * using the sync3 and sync4 columns.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.Browser.BookMarkBuilder;
import com.sec.android.sCloudSync.Constants.BrowserContract;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

/**
 * Class for syncing the browser bookmarks
 * SBrowser uses a different authority from version 15 on, thus the Syncadapter
 * needs to know the authority used by SBrowser on the phone.
 */
public class BrowserSyncAdapter extends AbstractSyncAdapter {
    private static final String TAG = "BrowserSyncAdapter";
    /**
     * Set by the constructor on every branch; getContentUri, getLocalupdatesUri and fixParentIds
     * all depend on it.
     */
    private Uri mContentUri = null;
    private String mAuthority = null;
    /**
     * Stays null unless sbrowser with versionCode 15 or higher is installed; the same holds for
     * mDataColomn.
     */
    private Uri mSyncStateUri = null;
    private String mDataColomn = null;

    private static final String SBROWSERPACKAGE = "com.sec.android.app.sbrowser";

    public BrowserSyncAdapter(final Context c) {
        // The cid string here must match the one getCid returns.
        super(c, new SCloudServiceManager(c,
                "YOUR_BROWSER_CID", false));
        final PackageManager pm = getContext().getPackageManager();
        try {
            // Throws NameNotFoundException when sbrowser is absent, which selects the fallback in
            // the catch block.
            final PackageInfo info = pm.getPackageInfo(SBROWSERPACKAGE, PackageManager.GET_META_DATA);
            // Use the Sbrowser 15 authority if we can find it
            if (info.versionCode >= 15) {
                mAuthority = SBROWSERPACKAGE;
                mContentUri = Uri.withAppendedPath(
                        Uri.parse("content://" + mAuthority), "bookmarks");
                mSyncStateUri = SBrowserContract.SBROWSER_SYNC_STATE_URI;
                mDataColomn = "data";
            } else {
                // Older sbrowser uses a separate authority and a fixed content URI, and leaves the
                // sync-state URI and data column null.
                mAuthority = "com.sec.android.app.sbrowser.browser";
                mContentUri = BrowserContract.SBROWSER_CONTENT_URI;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Sbrowser not found? Use the AOSP browser instead
            mContentUri = BrowserContract.Bookmarks.CONTENT_URI;
            mAuthority = "com.android.browser";
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getCid() {
        return "YOUR_BROWSER_CID";
    }

    @Override
    public String getSyncAdapterName() {
        return "BROWSER";
    }

    @Override
    public Uri getLocalupdatesUri() {
        // Adds the caller flag "caller_is_syncadapter=true", the account name and type, and
        // show_deleted=true to the content URI; fixParentIds uses this URI for both its query and
        // its update.
        final Uri ret = getContentUri()
                .buildUpon()
                .appendQueryParameter(getCallerSyncAdapter(), "true")
                .appendQueryParameter("account_name",
                        getAccount().name)
                .appendQueryParameter("account_type",
                        getAccount().type)
                .appendQueryParameter("show_deleted",
                        "true").build();
        return ret;
    }

    /**
     * Deletions are left to super.doUpdateDelete, updates are written
     * through the builder.
     *
     * @return the result of super.doUpdateDelete for deleted records,
     *         false otherwise
     */
    @Override
    protected boolean doUpdateDelete(final KVSItem item,
            final RecordItem record, final SyncStats stats) {
        boolean ret = false;
        if (record.isDeleted()) {
            ret = super.doUpdateDelete(item, record, stats);
        } else if (record.getValue() != null) {
            if (mBuilder.update(record.getValue(), record.getTimeStamp(),
                    item.getID(), record.getKEY())) {
                // Only a successful builder update is counted; ret stays false even then.
                stats.numUpdates++;
            } else {
                LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
            }
        } else {
            LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
        }
        return ret;
    }

    @Override
    public void updateLocalDb(final SyncStats stats) throws SyncException {
        // The base update runs first, so folders written in this pass already carry their sync4
        // key when fixParentIds reads them.
        super.updateLocalDb(stats);
        fixParentIds(stats);
    }

    /**
     * Points the parent column of each bookmark at the local id of the folder
     * whose sync4 key matches the bookmark's sync3 value
     */
    private void fixParentIds(final SyncStats stats) {
        final Uri qUri = getLocalupdatesUri();
        Cursor c = null;
        final String[] qProjection = { getIdColumnName(),
                "sync4" };
        // Builds "account_name = ? AND account_type = ? AND folder = 1", so only this account's
        // folders are read.
        final String selection = getAccountName() + " = ? AND "
                + getAccountType() + " = ? AND " + "folder"
                + " = 1";
        final String[] selectionArgs = { getAccount().name,
                getAccount().type };
        try {
            c = getProvider().query(qUri, qProjection, selection,
                    selectionArgs, null);
            // A null cursor means there is nothing to relink, and the method returns without
            // changes.
            if (c == null) {
                return;
            }
        } catch (final RemoteException e) {
            LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
            return;
        }

        final int idIndex = c.getColumnIndex(getIdColumnName());
        final int syncIdIndex = c
                .getColumnIndex("sync4");
        final ContentValues cv = new ContentValues();
        while (c.moveToNext()) {
            // Cleared on every row so each update sets only the parent column.
            cv.clear();
            final long id = c.getLong(idIndex);
            final String syncId = c.getString(syncIdIndex);
            // Folders without a sync4 key cannot be matched to any bookmark and are skipped.
            if (syncId == null) {
                continue;
            }
            cv.put("parent", id);
            try {
                // Example: folder _id 12 with sync4 "abc" sets parent to 12 on every row whose
                // sync3 is "abc"; the provider's row count is added to numUpdates, including rows
                // that already had that parent.
                stats.numUpdates += getProvider().update(qUri, cv,
                        "sync3" + " = ?", new String[] { syncId });
            } catch (final RemoteException e) {
                LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
            } catch (final NullPointerException e) {
                LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
            }
        }
        // Reached only after the loop, since both early returns exit before a cursor is in use.
        c.close();
    }

    @Override
    protected String getLocalUpdatesSelection() {
        // Selects this account's rows with dirty = 1, for example "account_name = ? AND
        // account_type = ? AND dirty = 1".
        return getAccountName() + " = ? AND "
                + getAccountType() + " = ? AND "
                + getDirtyColumnName() + " = "
                + "1";
    }

    @Override
    protected String[] getLocalUpdatesSelectionArgs() {
        // Order matches the placeholders: the name first, then the type.
        return new String[] { getAccount().name, getAccount().type };
    }

    @Override
    public String getCallerSyncAdapter() {
        return "caller_is_syncadapter";
    }

    @Override
    public Uri getContentUri() {
        return mContentUri;
    }

    @Override
    public String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    public String getKeyColumnName() {
        // The server key is kept in sync1, the timestamp in sync5, and sync3 and sync4 hold the
        // parent link used by fixParentIds.
        return "sync1";
    }

    @Override
    public String getTimeStampColumnName() {
        return "sync5";
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public String getDirtyColumnName() {
        return "dirty";
    }

    @Override
    public AbstractBuilder getBuilder() {
        // Builds a new builder on each call, passing the authority chosen in the constructor.
        return new BookMarkBuilder(getProvider(), getAccount(), getContext(),
                mAuthority);
    }

    @Override
    public String getAccountName() {
        return "account_name";
    }

    @Override
    public String getAccountType() {
        return "account_type";
    }

    @Override
    protected String getCtidKey() {
        return "BR";
    }

    @Override
    protected String getSyncStateDataColumn() {
        // May return null; see mSyncStateUri.
        return mDataColomn;
    }

    @Override
    protected Uri getSyncStateURI() {
        return mSyncStateUri;
    }
}
