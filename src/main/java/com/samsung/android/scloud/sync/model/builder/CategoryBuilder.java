/*
 * Moves memo category rows between the provider and a content.sync JSON file in a directory the
 * caller gives. getLocalChange writes one row's chosen columns under the CATEGORY key for upload.
 * updateLocal reads that file back after a download and inserts or updates the row, depending on
 * whether the item is new. complete clears the dirty and deleted flags and, for new items, stores
 * the server key. Categories have no attachments, so the attachment lists are ignored and
 * getAttachmentFileInfo returns an empty map. Errors are logged and rethrown as PDMException with
 * a result code.
 */
package com.samsung.android.scloud.sync.model.builder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.util.JSONParser;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.Category.CategoryTable;
import com.samsung.android.scloud.sync.model.IInternalModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CategoryBuilder extends IBuilder {
    private static final String TAG = "CategoryBuilder";

    private static final String KEY_CATEGORY = "CATEGORY";

    public static final String AUTHORITY = "com.samsung.android.memo";
    public static final Uri CATEGORY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/category");
    public static final Uri MEMO_SYNC_STATE = Uri.parse("content://com.samsung.android.memo/_sync_state");

    /**
     * Only these columns cross to and from the JSON; _id, isDirty and isDeleted are not listed, so
     * they are neither written out nor read back through this list.
     */
    private static final String[] CATEGORY_COLUMNS = {
            CategoryTable.UUID,
            CategoryTable.ORDERBY,
            CategoryTable.SYNC1,
            CategoryTable.SYNC2,
            CategoryTable.DISPLAY_NAME,
            CategoryTable.ACCOUNT_NAME,
            CategoryTable.ACCOUNT_TYPE,
    };

    public CategoryBuilder(IInternalModel model) {
        super(model);
    }

    /**
     * Categories carry no files, so the map is always empty.
     */
    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, String localId) {
        Map<String, Long> attFileList = new HashMap<>();
        return attFileList;
    }

    @Override
    public boolean getLocalChange(Context context, String localId, List<String> toUploadAttFileList, String contentDirPath) {

        boolean result = true;
        Cursor cursor = null;
        try {
            JSONObject newLocalJson = new JSONObject();

            cursor = context.getContentResolver().query(
                    CATEGORY_CONTENT_URI, null, CategoryTable.UUID + "=?", new String[]{String.valueOf(localId)}, null);
            LOG.i(TAG, "category query : " + CategoryTable.UUID + "=\"" + localId + "\"");

            // If no row matches, no file is written and the method still returns true.
            if (cursor.moveToNext()) {
                JSONObject categoryJSON = JSONParser.toJSON(cursor, CATEGORY_COLUMNS);
                LOG.i(TAG, "category JSON : " + categoryJSON);

                newLocalJson.put(KEY_CATEGORY, categoryJSON);

                // The file name is joined to contentDirPath directly, so /x/dir/ gives
                // /x/dir/content.sync; false makes any earlier content.sync be overwritten.
                FileWriter contentFile = new FileWriter(contentDirPath + "content.sync", false);
                contentFile.write(newLocalJson.toString());
                contentFile.close();
                LOG.i(TAG, "write content JSON : " + contentDirPath + "content.sync");
            }
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "getLocalChange err", e);
            throw new PDMException(ResultCode.FAIL_OEM_GET, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public String updateLocal(Context context, SyncItem item, List<String> toDownloadAttFileList, List<String> toDeleteAttFileList, String contentDirPath) {

        try {
            BufferedReader br = new BufferedReader(new FileReader(contentDirPath + "content.sync"));
            StringBuilder sb = new StringBuilder();
            String str;

            // Lines are joined without separators before parsing, which works because line breaks
            // in JSON are only whitespace between tokens.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();

            JSONObject contentJson = new JSONObject(sb.toString());
            LOG.i(TAG, "server JSON : " + contentJson);

            // The same caller_is_syncadapter parameter is added to every write here and to the
            // query in prepareToSync.
            Uri uri = CATEGORY_CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();
            ContentValues cv = JSONParser.fromJSON(contentJson.getJSONObject(KEY_CATEGORY), CATEGORY_COLUMNS);
            LOG.i(TAG, "uri : "+uri);
            // A new item has no local row yet, so the row is inserted, its UUID is read back from
            // the returned URI and stored on the item; an existing item is updated by its UUID.
            if (item.isNew()) {
                uri = context.getContentResolver().insert(uri, cv);
                LOG.i(TAG, "inserted : "+uri);

                Cursor c = context.getContentResolver().query(uri, new String[]{CategoryTable.UUID}, null, null,  null);

                try {
                    if (c.moveToNext()) {
                        String uuid = c.getString(c.getColumnIndex(CategoryTable.UUID));
                        item.setLocalId(uuid);
                    } else {
                        // This is thrown inside the outer try, so the catch below wraps it again
                        // in a PDMException with the same code.
                        throw new PDMException(ResultCode.FAIL_OEM_INSERT, "Insert failed!! " + item);
                    }
                } finally {
                    c.close();
                }
            } else {
                int updated = context.getContentResolver().update(
                        uri, cv, CategoryTable.UUID + "=?", new String[]{String.valueOf(item.getLocalId())});
                LOG.i(TAG, "updated : " + updated);
            }
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "updateLocal err", e);
            throw new PDMException(ResultCode.FAIL_OEM_INSERT, e);
        }

        // After an insert this is the UUID just read back; after an update it is the id the item
        // already had.
        return item.getLocalId();
    }

    @Override
    public boolean deleteLocal(Context context, String localId) {
        boolean result = true;
        try {
            Uri uri = CATEGORY_CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();
            // The delete count is only logged, so zero matches still returns true.
            int numDeleted = context.getContentResolver().delete(uri, CategoryTable.UUID + "=?", new String[]{String.valueOf(localId)});
            LOG.i(TAG, "Category table deleted : " + numDeleted + ", localId : " + localId);
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "deleteLocal err", e);
            throw new PDMException(ResultCode.FAIL_OEM_INSERT, e);
        }
        return result;
    }

    @Override
    public boolean complete(Context context, SyncItem item) {
        boolean result = true;
        try {
            Uri uri = CATEGORY_CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();

            // Clearing isDirty drops the row from the next prepareToSync, unless its key is passed
            // in the failed list.
            ContentValues cv = new ContentValues();
            cv.put(CategoryTable.DIRTY, 0);
            cv.put(CategoryTable.DELETED, 0);
            // Only new items get sync2 written, because an existing item was loaded with a
            // non-null key already in that column.
            if (item.isNew()) {
                cv.put(CategoryTable.SYNC2, item.getSyncKey());
            }
            int numUpdated = context.getContentResolver().update(
                    uri, cv, CategoryTable.UUID + "=?", new String[]{String.valueOf(item.getLocalId())});

            LOG.i(TAG, "completed : " + numUpdated + ", " + item);
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "complete err", e);
            throw new PDMException(ResultCode.FAIL_OEM_INSERT, e);
        }
        return result;
    }
}
