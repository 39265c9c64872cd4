/*
 * Syncs contact groups by giving AbstractSyncAdapter the ContactsContract.Groups URI, columns and
 * builder, along with the Contacts sync-state table. It uses the same cid as ContactsSyncAdapter,
 * with the ctid key "GR" to tell the two apart. Unlike the base class, doUpdateDelete removes
 * deleted groups itself through the provider, and it sends other records to ContactsGroupBuilder.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.SyncStats;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.Contact.ContactsGroupBuilder;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

/**
 * Contact Groups SyncAdapter
 */
public class ContactsGroupSyncAdapter extends AbstractSyncAdapter {
    private static final String TAG = "ContactsGroupSyncAdapter";

    public ContactsGroupSyncAdapter(final Context context) {
        // The cid here must match the one getCid returns.
        super(context, new SCloudServiceManager(context,
                "YOUR_CONTACTS_CID", false));
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getSyncAdapterName() {
        return "GROUPS";
    }

    @Override
    public String getCallerSyncAdapter() {
        return ContactsContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public Uri getContentUri() {
        return ContactsContract.Groups.CONTENT_URI;
    }

    @Override
    public String getKeyColumnName() {
        // The server key is stored in SYNC1 and the timestamp in SYNC3 of the group row.
        return ContactsContract.Groups.SYNC1;
    }

    @Override
    public String getDeletedColumnName() {
        return ContactsContract.Groups.DELETED;
    }

    @Override
    public String getTimeStampColumnName() {
        return ContactsContract.Groups.SYNC3;
    }

    @Override
    public String getIdColumnName() {
        return ContactsContract.Groups._ID;
    }

    @Override
    public String getDirtyColumnName() {
        return ContactsContract.Groups.DIRTY;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // Builds a new builder on each call, using the current provider and account.
        return new ContactsGroupBuilder(getProvider(), getAccount(),
                getContext());
    }

    @Override
    public String getAccountName() {
        return ContactsContract.Groups.ACCOUNT_NAME;
    }

    @Override
    public String getAccountType() {
        return ContactsContract.Groups.ACCOUNT_TYPE;
    }

    @Override
    public String getCid() {
        return "YOUR_CONTACTS_CID";
    }

    /**
     * Deletes the group directly through the provider, with the sync adapter
     * and account parameters added to the uri
     *
     * @return always true
     */
    @Override
    protected boolean doUpdateDelete(final KVSItem item,
            final RecordItem record, final SyncStats stats) {
        if (record.isDeleted()) {
            Uri uri = ContentUris.withAppendedId(getContentUri(), item.getID());
            // With the caller flag set, the contacts provider removes the row outright instead of
            // marking it deleted and dirty for upload; the account parameters scope the delete to
            // this account.
            uri = UriTool.addCallerIsSyncAdapterParameter(uri,
                    getCallerSyncAdapter())
                    .buildUpon()
                    .appendQueryParameter(getAccountName(),
                            getAccount().name)
                    .appendQueryParameter(getAccountType(),
                            getAccount().type).build();
            try {
                // A RemoteException is logged, and the method still returns true.
                getProvider().delete(uri, null, null);
            } catch (final RemoteException e) {
                LOG.i(TAG,
                        "Unable to delete record with key:" + record.getKEY()
                                + "Error: " + e.getMessage());
                e.printStackTrace();
            }
        } else if (record.getValue() != null) {
            // For non-deleted records with a value, the group builder writes the record and each
            // success is counted.
            if (mBuilder.update(record.getValue(), record.getTimeStamp(),
                    item.getID(), record.getKEY())) {
                stats.numUpdates++;
            } else {
                LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
            }
        } else {
            // A non-deleted record with no value is only logged.
            LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
        }
        // The caller cannot tell a failed delete or update from a successful one.
        return true;
    }

    @Override
    protected String getCtidKey() {
        return "GR";
    }

    @Override
    protected String getSyncStateDataColumn() {
        // Uses the same sync-state table and column as ContactsSyncAdapter; the ctid key "GR"
        // separates the two entries.
        return ContactsContract.SyncState.DATA;
    }

    @Override
    protected Uri getSyncStateURI() {
        return ContactsContract.SyncState.CONTENT_URI;
    }
}
