/*
 * Syncs calendar events between the device's calendar provider and a cloud service, with the
 * adapter's column hooks mapped onto CalendarContract.Events columns. doInsert and doUpdateDelete
 * each handle one server record through the shared mBuilder. Records whose value refers to an
 * original event are not inserted right away: doInsert parks them in mDependentEvents.
 * updateLocalDb first runs the inherited update, then inserts the parked events, empties the map
 * and applies the builder's batch, so the parked inserts are issued after everything done before
 * it.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.content.SyncStats;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SPlanner.SPlannerEventBuilder;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.HashMap;
import java.util.Map;

public class SPlannerEventSyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = "CalendarSyncAdapter";

    public SPlannerEventSyncAdapter(Context context) {
        // Uses the same ID string that getCid returns; keep the two in step if either changes.
        super(context, new SCloudServiceManager(context, "8kLTKS0V1y", false));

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
        return "CALENDAR";
    }

    /**
     * Server records held back by doInsert, keyed by record key, so a later record with the same
     * key replaces an earlier one. The map is filled during doInsert and emptied in updateLocalDb.
     */
    private Map<String, KVSItem> mDependentEvents = new HashMap<String, KVSItem>();

    @Override
    public boolean doUpdateDelete(KVSItem item, RecordItem recordForUpdate, SyncStats syncStats) {
        String CalData = null;
        if (recordForUpdate.isDeleted()) {
            // Counted after the call, so a delete that throws RemoteException is not counted.
            try {
                mBuilder.delete(null, item.getID(), null, recordForUpdate.getKEY());
                syncStats.numDeletes++;
            } catch (RemoteException e) {
                e.printStackTrace();
                resetLastSyncTime();
                return false;
            }
        } else {
            CalData = recordForUpdate.getValue();
            try {
                // The null check runs first, so update is never called with null data. A null
                // value and a false result from update both end in the log branch below, and
                // neither is counted.
                if (CalData != null
                        && mBuilder.update(CalData, recordForUpdate.getTimeStamp(), item.getID(), recordForUpdate.getKEY())) {
                    syncStats.numUpdates++;
                } else {
                    LOG.i(TAG, "Unable to update record with key:" + recordForUpdate.getKEY());
                }
            } catch (IllegalArgumentException e) {
                LOG.f(TAG, "IllegalArgumentException while updating calendar ignoring this event :  " + e.getMessage());
            }
        }
        // Returns true even when the update was not applied; failures only show up in the log.
        // A failed delete returns false and resets the sync time, so the next sync lists it again.
        return true;
    }

    @Override
    public boolean doInsert(KVSItem item, RecordItem recordForInsert, SyncStats syncStats) {
        String CalData = null;
        try {
            // A record that is already deleted on the server is skipped, and the method returns
            // true without inserting anything.
            if (!recordForInsert.isDeleted()) {
                CalData = recordForInsert.getValue();
                if (CalData != null) {
                    // Events not referring to an original event are inserted now; the others wait until the end of the sync
                    if (!CalData.contains(Events.ORIGINAL_ID)
                            && !CalData.contains(Events.ORIGINAL_SYNC_ID)) {
                        mBuilder.insert(CalData, recordForInsert.getKEY(), recordForInsert.getTimeStamp());
                        syncStats.numInserts++;
                    } else {
                        // The test above is a plain substring search of the serialized value, so
                        // any occurrence of either column name routes the record here. The item is
                        // reused as a holder: it takes the record's time stamp and value so that
                        // updateLocalDb can insert it later.
                        item.setTimeStamp(recordForInsert.getTimeStamp());
                        item.setValue(CalData);
                        mDependentEvents.put(recordForInsert.getKEY(), item);
                    }
                } else {
                    return false;
                }
            }
        } catch (IllegalArgumentException e) {
            LOG.f(TAG, "IllegalArgumentException while inserting calendar ignoring this event :  " + e.getMessage());
        }
        return true;
    }

    @Override
    protected void updateLocalDb(SyncStats syncStats) throws SyncException {
        // The inherited pass runs first, so events that refer to an original event are inserted
        // after it.
        super.updateLocalDb(syncStats);
        // Resolve all the dependent entries
        for (Map.Entry<String, KVSItem> item : mDependentEvents.entrySet()) {
            String CalData = item.getValue().getValue();
            // Null or empty values are skipped. numInserts is not raised for these deferred
            // inserts, so syncStats counts only the direct inserts made in doInsert.
            if (CalData != null && !CalData.isEmpty()) {
                mBuilder.insert(CalData, item.getKey(), item.getValue().getTimeStamp());
            }
        }
        // Emptied once the parked inserts are issued, so they are not issued again on the next
        // pass.
        mDependentEvents.clear();
        mBuilder.doApplyBatch();
    }

    @Override
    public String getCallerSyncAdapter() {
        return CalendarContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public Uri getContentUri() {
        return Events.CONTENT_URI;
    }

    @Override
    public String getDeletedColumnName() {
        return Events.DELETED;
    }

    @Override
    public String getKeyColumnName() {
        return Events._SYNC_ID;
    }

    @Override
    public String getTimeStampColumnName() {
        // Server time stamps are stored in the SYNC_DATA5 column of each event row.
        return Events.SYNC_DATA5;
    }

    @Override
    public String getIdColumnName() {
        return Events._ID;
    }

    @Override
    public String getDirtyColumnName() {
        return Events.DIRTY;
    }

    @Override
    public AbstractBuilder getBuilder() {
        return new SPlannerEventBuilder(getProvider(), getAccount(), getContext());
    }

    @Override
    public String getAccountName() {
        return Events.ACCOUNT_NAME;
    }

    @Override
    public String getAccountType() {
        return Events.ACCOUNT_TYPE;
    }

    @Override
    protected String getCtidKey() {
        return "PE";
    }

    @Override
    protected String getSyncStateDataColumn() {
        return CalendarContract.SyncState.DATA;
    }

    @Override
    protected Uri getSyncStateURI() {
        // Sync-state rows are scoped to this account by appending its name and type as query
        // parameters, named by getAccountName and getAccountType.
        return CalendarContract.SyncState.CONTENT_URI.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type).build();
    }

}
