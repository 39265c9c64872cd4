/*
 * Converts contact groups to and from JSON for cloud sync, using a fixed list of group columns.
 * parse serializes one group row. update overwrites a row by _id through the sync-adapter URI and
 * marks it clean. insert first looks for a local group with the same title, account name and
 * account type: one match just receives the server key and timestamp, several matches fail, and
 * none leads to inserting a new group.
 */
package com.sec.android.sCloudSync.Builders.Contact;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.Groups;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;

public class ContactsGroupBuilder extends AbstractBuilder {

    private static final String TAG = "ContactGroupBuilder";

    /**
     * Group columns carried in the sync JSON; the same list is used for both export and import.
     */
    private static final String[] GROUP_COLUMNS = {
            "account_name",
            "account_type",
            "title",
            "group_visible",
            "should_sync",
            "favorites",
            "group_is_read_only"
    };

    public ContactsGroupBuilder(ContentProviderClient provider, Account currentAccount, Context currentContext) {
        super(provider, currentAccount, currentContext);
    }

    @Override
    public String parse(Cursor cursor, long rowId, String syncKey) {
        String jsonString = null;
        if (cursor == null) {
            return null;
        }
        mJsonParser.setColumsList(GROUP_COLUMNS);
        try {
            // A JSONException is logged and null is returned, the same as for a null cursor.
            jsonString = mJsonParser.toJSON(cursor).toString();
        } catch (JSONException e) {
            LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }
        return jsonString;
    }

    /**
     * Marks the row clean and undeleted, with timeStamp stored in sync3.
     */
    @Override
    public boolean update(String jsonString, long timeStamp, long rId, String Key) {

        Uri uri = UriTool.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, "caller_is_syncadapter");
        ContentValues values;

        mJsonParser.setColumsList(GROUP_COLUMNS);

        try {
            values = mJsonParser.fromJSONString(jsonString);
            values.put("sync3", timeStamp);
            values.put("dirty", 0);
            values.put("deleted", 0);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        }
        try {
            // The row id is passed as a bound argument rather than concatenated into the
            // selection.
            mProvider.update(uri, values, "_id = ? ", new String[] {
                    Long.toString(rId)
            });
            return true;
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean insert(String jsonString, String syncKey, long timeStamp) {
        String grp_title;
        String grp_accntName;
        String grp_accntType;

        ContentValues values = null;
        Uri uri = UriTool.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, "caller_is_syncadapter");
        mJsonParser.setColumsList(GROUP_COLUMNS);

        try {
            values = mJsonParser.fromJSONString(jsonString);
            grp_title = (String) values.get(Groups.TITLE);
            grp_accntName = (String) values.get(Groups.ACCOUNT_NAME);
            grp_accntType = (String) values.get(Groups.ACCOUNT_TYPE);

            final String Selection = Groups.TITLE + " = ? AND "
                    + Groups.ACCOUNT_NAME + " = ? AND "
                    + Groups.ACCOUNT_TYPE + " =?";

            String[] whereargs = new String[] {
                    grp_title, grp_accntName, grp_accntType
            };
            int grpCount;
            // Matches on the same three fields that ContactsBuilder uses to resolve membership
            // groups, so a group created there is found here instead of being duplicated.
            Cursor grpCursor = mProvider.query(uri, null, Selection, whereargs, null);
            if (grpCursor != null) {
                grpCount = grpCursor.getCount();
                grpCursor.close();
                // Example: one existing "Friends" group for the same account only gets sync1 and
                // sync3 set, so its other local columns are not overwritten by the JSON.
                if (grpCount == 1) {
                    ContentValues groupValue = new ContentValues();
                    groupValue.put("sync1", syncKey);
                    groupValue.put("sync3", timeStamp);
                    mProvider.update(uri, groupValue, Selection, whereargs);
                    return true;
                } else if (grpCount > 1) {
                    return false;
                }
            }
            // Reached when there is no match or the cursor is null; the full JSON values are
            // inserted along with the server key and timestamp.
            values.put("sync1", syncKey);
            values.put("sync3", timeStamp);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        try {
            mProvider.insert(uri, values);
            return true;
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean doApplyBatch() {
        return false;
    }
}
