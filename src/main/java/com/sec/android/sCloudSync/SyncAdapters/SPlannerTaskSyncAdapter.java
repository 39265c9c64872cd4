/*
 * Syncs tasks between a local task provider and the same cloud service the event adapter uses,
 * with the column hooks mapped onto the task table's literal column names. doUpdateDelete applies
 * server changes through mBuilder, and addToOperations turns local values into update operations
 * on single-row URIs. getLocalUpdatesSelection finds dirty tasks of the current account by first
 * looking up that account's key in the task-account table. Sync state is kept in the calendar
 * provider's SyncState table, scoped to the account.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SPlanner.SPlannerTaskBuilder;
import com.sec.android.sCloudSync.Constants.SPlannerTaskContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Util.LOG;

import java.util.List;

public class SPlannerTaskSyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = "SPlannerTaskSyncAdapter";
    public static final String SYNC_NAME = "SPLANNER_TASK";

    public SPlannerTaskSyncAdapter(Context context) {
        // Uses the same ID string that getCid returns.
        super(context, new SCloudServiceManager(context, "8kLTKS0V1y", false));
    }

    @Override
    public void addToOperations(List<ContentProviderOperation> operations, Uri uri, ContentValues values, long id) {
        // Each call appends an update of the one row at uri plus id, carrying all of values; for
        // example id 5 targets uri/5. Nothing is applied here.
        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, id)).withValues(values).build());
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getCid() {
        return "8kLTKS0V1y";
    }

    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }

    @Override
    public String getCallerSyncAdapter() {
        return CalendarContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public boolean doUpdateDelete(KVSItem item, RecordItem recordForUpdate, SyncStats syncStats) {
        if (recordForUpdate.isDeleted()) {
            try {
                mBuilder.delete(null, item.getID(), null, recordForUpdate.getKEY());
                syncStats.numDeletes++;
            } catch (RemoteException e) {
                e.printStackTrace();
                resetLastSyncTime();
                return false;
            }
        } else {
            String CalData = recordForUpdate.getValue();
            // There is no IllegalArgumentException handler here, unlike the event adapter, so one
            // thrown by update propagates out of this method.
            if (CalData != null && mBuilder.update(CalData, recordForUpdate.getTimeStamp(), item.getID(), recordForUpdate.getKEY())) {
                syncStats.numUpdates++;
            } else {
                // A null value and a false result from update both end up here.
                LOG.i(TAG, "Unable to update record with key:" + recordForUpdate.getKEY());
            }
        }
        // True but for a failed delete, which also resets the sync time so the next sync lists it
        // again; either way a failed record does not stop the sync.
        return true;
    }

    @Override
    public Uri getContentUri() {
        return SPlannerTaskContract.URI.TASK;
    }

    @Override
    public String getDeletedColumnName() {
        // The task table is not part of CalendarContract, so its column names are given as
        // literals.
        return "deleted";
    }

    @Override
    public String getKeyColumnName() {
        return "syncServerId";
    }

    @Override
    public String getTimeStampColumnName() {
        return "syncTime";
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public String getDirtyColumnName() {
        return "_sync_dirty";
    }

    @Override
    public AbstractBuilder getBuilder() {
        return new SPlannerTaskBuilder(getProvider(), getAccount(), getContext());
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
        return "PT";
    }

    @Override
    protected String getSyncStateDataColumn() {
        return CalendarContract.SyncState.DATA;
    }

    @Override
    protected Uri getSyncStateURI() {
        return CalendarContract.SyncState.CONTENT_URI.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type).build();
    }

    @Override
    protected String getLocalUpdatesSelection() {
        Cursor cursor = null;
        // Keeps -1 when the lookup fails or finds no row, which yields accountKey=-1 in the
        // selection.
        int accountKey = -1;
        String[] projection = new String[] { "_sync_account_key" };
        String selection = "_sync_account_type ='com.osp.app.signin' AND _sync_account=?";
        String[] selectionArgs = new String[] { getAccount().name };
        try {
            // A RemoteException is only logged. The cursor stays null and the default key of -1 is
            // used.
            cursor = getProvider().query(SPlannerTaskContract.URI.TASKACCOUNT, projection, selection, selectionArgs, null);
        } catch (RemoteException e) {
            LOG.f(TAG, "getOrCreateCalendarId(): caught remote exception " + e.getMessage());
        }
        if (null != cursor) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                accountKey = cursor.getInt(0);
            }
            cursor.close();
        }
        // For example, with account key 3 the result is "_sync_dirty = 1 AND accountKey=3".
        String localUpdatesSelection = getDirtyColumnName() + " = 1";
        String accountKeySelection = "accountKey=" + accountKey;
        localUpdatesSelection += " AND " + accountKeySelection;
        return localUpdatesSelection;
    }
}
