/*
 * Syncs raw contacts by giving AbstractSyncAdapter the ContactsContract.RawContacts URI, its
 * column names, a ContactsBuilder and the Contacts sync-state table. Deletion and update handling
 * are left to the base class. The cid is shared with ContactsGroupSyncAdapter, while the ctid key
 * "CT" tells this adapter apart.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.Contact.ContactsBuilder;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;

/**
 * Contact SyncAdapter to handle the records from the server
 */
public class ContactsSyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = "ContactsSyncAdapter";

    public ContactsSyncAdapter(final Context context) {
        // The cid here must match the one getCid returns and is shared with the groups adapter.
        super(context, new SCloudServiceManager(context,
                "YOUR_CONTACTS_CID", false));
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getSyncAdapterName() {
        return "CONTACT";
    }

    @Override
    public String getCallerSyncAdapter() {
        return ContactsContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public Uri getContentUri() {
        return ContactsContract.RawContacts.CONTENT_URI;
    }

    @Override
    public String getKeyColumnName() {
        // The server key is kept in SYNC1 and the timestamp in SYNC3 of each raw contact.
        return ContactsContract.RawContacts.SYNC1;
    }

    @Override
    public String getDeletedColumnName() {
        return ContactsContract.RawContacts.DELETED;
    }

    @Override
    public String getTimeStampColumnName() {
        return ContactsContract.RawContacts.SYNC3;
    }

    @Override
    public String getIdColumnName() {
        return ContactsContract.RawContacts._ID;
    }

    @Override
    public String getDirtyColumnName() {
        return ContactsContract.RawContacts.DIRTY;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // Builds a new builder on each call, using the current provider and account.
        return new ContactsBuilder(getProvider(), getAccount(), getContext());
    }

    @Override
    public String getAccountName() {
        return ContactsContract.RawContacts.ACCOUNT_NAME;
    }

    @Override
    public String getAccountType() {
        return ContactsContract.RawContacts.ACCOUNT_TYPE;
    }

    @Override
    public String getCid() {
        return "YOUR_CONTACTS_CID";
    }

    @Override
    protected String getCtidKey() {
        // Pairs with "GR" in ContactsGroupSyncAdapter, because both adapters share one cid and one
        // sync-state table.
        return "CT";
    }

    @Override
    protected String getSyncStateDataColumn() {
        return ContactsContract.SyncState.DATA;
    }

    @Override
    protected Uri getSyncStateURI() {
        return ContactsContract.SyncState.CONTENT_URI;
    }
}
