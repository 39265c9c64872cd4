/*
 * Converts a contact between the local contacts provider and one JSON document for cloud sync.
 * parse combines the raw contact columns under RAWCONTACT with every data row of that contact
 * under DATALIST. In DATALIST, a group membership row carries its group's title and account
 * details instead of the local group id. insert rebuilds the contact as one batch of provider
 * operations: the raw contact insert first, then one insert per data row that refers back to it.
 * Each group reference is resolved to a local group id, and a missing group is created. update is
 * not supported and always returns false.
 */
package com.sec.android.sCloudSync.Builders.Contact;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactsBuilder extends AbstractBuilder {

    private static final String TAG = "ContactsBuilder";

    /**
     * Raw contact columns placed under RAWCONTACT on export and read back from it on import.
     */
    private static final String[] RAW_CONTACTS_COLUMNS = {
        "account_name",
        "account_type",
        "contact_id",
        "aggregation_mode",
        "starred",
        "display_name",
        "display_name_alt",
        "display_name_source",
        "phonetic_name",
        "phonetic_name_style"
    };

    /**
     * Generic data-table columns: mimetype plus data1 through data15, enough for any data kind.
     */
    private static final String[] DATA_COLUMNS = {
        "mimetype",
        "data1",
        "data2",
        "data3",
        "data4",
        "data5",
        "data6",
        "data7",
        "data8",
        "data9",
        "data10",
        "data11",
        "data12",
        "data13",
        "data14",
        "data15"
    };

    /**
     * Group columns exported in place of a membership row's group id and used again on import to
     * look the group up or create it.
     */
    private static final String[] GROUP_COLUMNS = {
            "account_name",
            "account_type",
            "data_set",
            "title",
            "title_res",
            "notes",
            "system_id",
    };

    /**
     * Top-level JSON keys of the contact document: an object for the raw contact and an array for
     * its data rows.
     */
    private static final String RAWCONTACT = "RAWCONTACT";
    private static final String DATALIST = "DATALIST";

    public ContactsBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
    }

    /**
     * rawCursor must sit on the row of rId. Parse failures drop RAWCONTACT or cut DATALIST short
     * instead of failing; only a failed data query returns null.
     */
    @Override
    public String parse(Cursor rawCursor, long rId, String key) {

        JSONObject parsedContactJson = new JSONObject();
        mJsonParser.setColumsList(RAW_CONTACTS_COLUMNS);
        try {
            // A JSONException here leaves RAWCONTACT out of the result instead of failing the
            // whole parse.
            JSONObject jsonObj = mJsonParser.toJSON(rawCursor);
            parsedContactJson.put(RAWCONTACT, jsonObj);
        } catch (JSONException e) {
            LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }

        JSONArray dataList = new JSONArray();
        Uri dataUri = RawContacts.CONTENT_URI.buildUpon().
                appendPath(String.valueOf(rId)).appendPath(RawContacts.Data.CONTENT_DIRECTORY).build();
        Cursor dataCursor = null;
        try {
            dataCursor = mProvider.query(dataUri, DATA_COLUMNS, null, null, null);
        } catch (RemoteException e1) {
            e1.printStackTrace();
            return null;
        }

        JSONObject dataObj = null;
        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {

                    // Group membership rows become a nested group object; any other row, or a
                    // membership row whose group can't be read, falls back to the plain data
                    // columns.
                    dataObj = checkGroupInformation(dataCursor);
                    if (dataObj == null) {
                        // Set on every row because checkGroupInformation switches the shared
                        // parser to GROUP_COLUMNS and does not switch it back.
                        mJsonParser.setColumsList(DATA_COLUMNS);
                        dataObj = mJsonParser.toJSON(dataCursor);
                    }
                    dataList.put(dataObj);
                }

            } catch (JSONException e) {
                LOG.e(TAG, "unable to parse" + e.getMessage());
            } finally {
                dataCursor.close();
                mJsonParser.setColumsList(null);
            }
        }

        if (dataList != null) {
            try {
                parsedContactJson.put(DATALIST, dataList);
            } catch (JSONException e) {
                LOG.e(TAG, "unable to parse" + e.getMessage());
            }

        }
        return parsedContactJson.toString();
    }

    /**
     * Returns null when the row is not a group membership or the group can't be read, which tells
     * parse to export the row as plain data.
     */
    private JSONObject checkGroupInformation(Cursor dataCursor) {

        String Mimetype = dataCursor.getString(dataCursor
                .getColumnIndex(GroupMembership.MIMETYPE));
        JSONObject object = null;

        // The mimetype is matched by substring, so any mimetype containing "group_membership"
        // counts as a membership.
        if (Mimetype.contains("group_membership")) {

            long groupId = dataCursor.getLong(dataCursor
                    .getColumnIndex(GroupMembership.GROUP_ROW_ID));
            // Group row ids start at 1, so a zero or negative id means there is no group to
            // resolve.
            if (groupId < 1) {
                return null;
            }
            Cursor groupCursor = null;
            try {
                groupCursor = mProvider.query(
                        ContentUris.withAppendedId(Groups.CONTENT_URI, groupId),
                        GROUP_COLUMNS,
                        null, null, null);
            } catch (RemoteException e1) {
                LOG.e(TAG, "unable to query" + e1.getMessage());
            }
            if (groupCursor == null) {
                return null;
            }
            // A group id with no matching group row is handled like a plain data row.
            if (groupCursor.moveToFirst() == false) {
                groupCursor.close();
                return null;
            }

            try {
                mJsonParser.setColumsList(GROUP_COLUMNS);
                JSONObject dataObj = mJsonParser.toJSON(groupCursor);

                object = new JSONObject();
                object.put(GroupMembership.MIMETYPE, Mimetype);
                // Example: a membership of group 12 titled "Friends" is exported as
                // {"mimetype":…,"data1":{"title":"Friends","account_name":…,…}}, so the receiver
                // can match the group by name instead of by the local id 12.
                object.put(GroupMembership.DATA1, dataObj);

            } catch (JSONException e) {
                LOG.e(TAG, "unable to parse" + e.getMessage());

            } finally {
                groupCursor.close();
            }
        }
        return object;
    }

    @Override
    public boolean update(String jsonString, long timeStamp, long rId, String Key) {
        return false;
    }

    /**
     * Adds the raw contact insert as the first operation of the batch; insertData's
     * back-references depend on it being at index 0.
     */
    private boolean insertRawContact(JSONObject jsonObject, String synckey, long timeStamp,
            ArrayList<ContentProviderOperation> operations) {

        ContentValues rawContactValue = new ContentValues();
        mJsonParser.setColumsList(RAW_CONTACTS_COLUMNS);

        try {
            rawContactValue = mJsonParser.fromJSON(jsonObject.getJSONObject(RAWCONTACT));
            rawContactValue.put("sync1", synckey);
            // On contacts, the import timestamp goes in sync3, and sync1 holds the server key.
            rawContactValue.put("sync3", timeStamp);

        } catch (JSONException e) {
            LOG.e(TAG, "unable to insert:" + e.getMessage());
            rawContactValue.clear();
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        Uri rawUri = UriTool.addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI, "caller_is_syncadapter");
        operations.add(ContentProviderOperation.newInsert(rawUri).withValues(rawContactValue).build());
        return true;
    }

    private boolean insertData(JSONObject jsonObject, String synckey, long timeStamp,
            ArrayList<ContentProviderOperation> operations) {
        // Data rows are inserted as the sync adapter, like the raw contact.
        Uri dataUri = UriTool.addCallerIsSyncAdapterParameter(
                ContactsContract.Data.CONTENT_URI, "caller_is_syncadapter");
        ContentValues values;
        try {
            JSONArray dataList = jsonObject.getJSONArray(DATALIST);

            for (int i = 0; i < dataList.length(); i++) {
                // Reset for each row because getGroupId switches the shared parser to
                // GROUP_COLUMNS.
                mJsonParser.setColumsList(DATA_COLUMNS);
                JSONObject dataObj = dataList.getJSONObject(i);
                values = mJsonParser.fromJSON(dataObj);

                String Mimetype = (String) values.get(Data.MIMETYPE);

                if (Mimetype != null && Mimetype.contains("group_membership")) {
                    long groupId = -1;

                    try {
                        // Turns the nested group JSON back into a local group id, finding or
                        // creating the group.
                        groupId = getGroupId((String) values.get(GroupMembership.DATA1));
                    } catch (SyncException e) {
                        e.printStackTrace();
                        // If the group can't be resolved, only this membership row is skipped and
                        // the rest of the contact is still inserted.
                        continue;
                    }
                    // The group JSON in data1 is replaced by the local id, which is -1 when
                    // getGroupId could not match or create a group.
                    values.put(GroupMembership.DATA1, groupId);

                } else if (Mimetype != null && Mimetype.contains("photo")) {

                    String encodedPhoto = values.getAsString(Photo.PHOTO);
                    byte[] image = null;
                    if (encodedPhoto != null) {
                        // Photo bytes travel as Base64; a missing photo is written as null.
                        image = Base64.decode(encodedPhoto, Base64.DEFAULT);
                    }
                    values.put(Photo.PHOTO, image);
                    // The photo file id is removed so only the decoded bytes are written with this
                    // row.
                    values.remove(Photo.PHOTO_FILE_ID);
                }
                operations.add(ContentProviderOperation.newInsert(dataUri)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValues(values)
                        .build());
            }
        } catch (JSONException e) {
            // A missing DATALIST or a bad entry fails the whole insert; nothing is applied because
            // insert returns before the batch runs.
            LOG.e(TAG, "unable to insert:" + e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        return true;
    }

    @Override
    public boolean insert(String jsonString, String synckey, long timeStamp) {

        JSONObject jsonObject;
        try {
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // The raw contact operation must be added before the data operations, or the
        // back-reference index 0 would point to the wrong insert.
        if (!insertRawContact(jsonObject, synckey, timeStamp, operations)) {
            return false;
        }
        if (!insertData(jsonObject, synckey, timeStamp, operations)) {
            return false;
        }
        // Both the raw contact and its data go to the provider in one batch through the base class
        // method with the operation list.
        return doApplyBatch(operations);
    }

    /**
     * Returns the local group id matching the group JSON by title, account name and account type,
     * creating the group when no row matches. It returns -1 when the JSON lacks one of those
     * fields or creation fails, and throws SyncException for empty or unreadable JSON and provider
     * errors.
     */
    private long getGroupId(String GroupInfo) throws SyncException {
        ContentValues groupValue;

        mJsonParser.setColumsList(GROUP_COLUMNS);

        try {
            if (GroupInfo == null || GroupInfo.isEmpty()) {
                // Empty input is thrown as a JSON error rather than returned as -1, so insertData
                // skips the membership row.
                throw new SyncException(Exceptions.CODE.JSON);
            }

            groupValue = mJsonParser.fromJSONString(GroupInfo);
            if (groupValue == null) {
                return -1;
            }

            String grp_title = (String) groupValue.get(Groups.TITLE);
            String grp_accntName = (String) groupValue.get(Groups.ACCOUNT_NAME);
            String grp_accntType = (String) groupValue.get(Groups.ACCOUNT_TYPE);

            // All three identifying fields must be present and non-empty for a lookup; otherwise
            // -1 is returned without creating a group.
            if (grp_title == null || grp_title.isEmpty()
                    || grp_accntName == null || grp_accntName.isEmpty()
                    || grp_accntType == null || grp_accntType.isEmpty()) {
                return -1;
            }

            final String Selection = Groups.TITLE + " = ? AND "
                    + Groups.ACCOUNT_NAME + " = ? AND "
                    + Groups.ACCOUNT_TYPE + " =?";

            String[] whereargs = new String[] {
                    grp_title, grp_accntName, grp_accntType
            };

            Cursor grpCursor = null;
            try {
                grpCursor = mProvider.query(Groups.CONTENT_URI,
                        new String[] {
                                Groups._ID
                        },
                        Selection, whereargs, null);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new SyncException(Exceptions.CODE.DATABASE_ERROR);
            }

            // With several matching groups, the first row the provider returns is used.
            if (grpCursor != null && grpCursor.getCount() >= 1) {
                grpCursor.moveToFirst();
                long groupId = grpCursor.getLong(grpCursor.getColumnIndex(Groups._ID));
                grpCursor.close();
                return groupId;

            } else {

                if (grpCursor != null) {
                    grpCursor.close();
                }
                // A null cursor also leads here and creates a group.
                return createGroup(groupValue);
            }

        } catch (JSONException e) {
            // Parse errors and type mismatches both surface as the JSON error code; provider state
            // errors use the database code.
            throw new SyncException(Exceptions.CODE.JSON);
        } catch (ClassCastException e) {
            e.printStackTrace();
            LOG.f(TAG, "ClassCastException while getting group ID for contact");
            throw new SyncException(Exceptions.CODE.JSON);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            LOG.f(TAG, "Illegal State Exception from Provider");
            throw new SyncException(Exceptions.CODE.DATABASE_ERROR);
        }

    }

    /**
     * Returns -1 when the insert fails or yields no URI. It inserts through the sync-adapter URI, so
     * the group is not uploaded as a new one; the group sync gives it the downloaded key.
     */
    private long createGroup(final ContentValues groupValue) {

        long groupID = -1;
        Uri uri = null;
        try {
            uri = mProvider.insert(UriTool.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI,
                    "caller_is_syncadapter"), groupValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (uri != null) {
            // parseId reads the trailing numeric segment of the returned URI as the new group's
            // row id.
            groupID = ContentUris.parseId(uri);
        }
        return groupID;
    }

    @Override
    public boolean doApplyBatch() {
        // The no-argument batch hook is not used here; insert passes its own operation list
        // instead.
        return false;
    }
}
