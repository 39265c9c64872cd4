/*
 * Base for per-source builders, which move one record between the local provider and the sync
 * files; subclasses supply attachment lookup, export, import, delete and completion. The shared
 * prepareToSync turns the model's column names into a query for one account's dirty rows plus rows
 * whose sync key is in a failed list, and returns them as SyncItems.
 */
package com.samsung.android.scloud.sync.model.builder;

import android.content.Context;
import android.database.Cursor;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IInternalModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class IBuilder {
    private static final String TAG = "IBuilder";

    /**
     * Set once by the constructor; subclasses use its source key as the log tag in their error
     * paths.
     */
    protected IInternalModel myModel = null;

    public abstract Map<String, Long> getAttachmentFileInfo(Context context, String localId);
    public abstract boolean getLocalChange(Context context, String localId, List<String> toUploadAttFileList, String contentDirPath);
    public abstract String updateLocal(Context context, SyncItem item, List<String> toDownloadAttFileList, List<String> toDeleteAttFileList, String contentDirPath);
    public abstract boolean deleteLocal(Context context, String localId);
    public abstract boolean complete(Context context, SyncItem item);

    public IBuilder(IInternalModel model) {
        myModel = model;
    }

    public List<SyncItem> prepareToSync(Context context, List<String> failedList, String accountType, String accountName) {
        List<SyncItem> list = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();

        // Account values are bound as placeholders through String.valueOf, so a null account
        // becomes the text null.
        String select = myModel.getAccountTypeFieldName() + " = ? and " + myModel.getAccountNameFieldName() + " = ?";
        selectionArgs.add(String.valueOf(accountType));
        selectionArgs.add(String.valueOf(accountName));

        // The dirty value is spliced in as a literal, e.g. isDirty = 1.
        String selection = myModel.getDirtyFieldName() + " = " + myModel.getDirtyValue();
        if (failedList != null && !failedList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String key : failedList) {
                // Each failed key adds ", ?" and substring(1) drops the first comma, so keys a and
                // b give in ( ?, ?).
                sb.append(", ?");
                selectionArgs.add(String.valueOf(key));
            }

            selection += " or " + myModel.getSyncKeyFieldName() + " in (" + sb.toString().substring(1) + ")";
        }

        select += " and (" + selection + ")";

        // The parentheses keep the or inside the account filter, e.g. accountType = ? and
        // accountName = ? and (isDirty = 1 or sync2 in ( ?, ?)).
        LOG.i(TAG, "prepareToSync - where : " + select);

        Cursor cursor = context.getContentResolver().query(
                myModel.getOemContentUri().buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true").build(),
                new String[]{myModel.getLocalIdFieldName(), myModel.getSyncKeyFieldName(), myModel.getDeletedFieldName(), myModel.getTimestampFieldName()},
                select, selectionArgs.toArray(new String[0]), null);

        // A null cursor gives an empty list.
        if (cursor != null) {
            int localIdCol = cursor.getColumnIndex(myModel.getLocalIdFieldName());
            int syncKeyCol = cursor.getColumnIndex(myModel.getSyncKeyFieldName());
            int deletedCol = cursor.getColumnIndex(myModel.getDeletedFieldName());
            // A null timestamp column name gives -1, and then each item gets the current time
            // instead.
            int timestampCol = (myModel.getTimestampFieldName() == null) ? -1 : cursor.getColumnIndex(myModel.getTimestampFieldName());

            while (cursor.moveToNext()) {
                String localId = cursor.getString(localIdCol);
                String syncKey = cursor.getString(syncKeyCol);
                // A row counts as deleted only when the column holds the integer 1, matching
                // getDeletedValue.
                int deleted = cursor.getInt(deletedCol);
                long timestamp = (-1 == timestampCol) ? System.currentTimeMillis() : cursor.getLong(timestampCol);

                LOG.i(TAG, "Local Item - localId : " + localId + ", key : " + syncKey + ", timestamp : " + timestamp + ", deleted : " + deleted);
                // A row whose sync key is null becomes a new item through the SyncItem
                // constructor.
                list.add(new SyncItem(localId, syncKey, timestamp, (deleted == 1 ? true : false)));
            }

            cursor.close();
        }
        return list;
    }
}
