/*
 * Moves one memo and its attachment files between the memo content provider and a sync working
 * directory, in both directions. getLocalChange reads the memo row and its live file rows into one
 * JSON object under MEMO and FILE, copies each requested attachment out of the provider into the
 * directory, and writes that JSON as content.sync. updateLocal reads content.sync back, streams
 * downloaded attachments into the provider, upserts and deletes file rows, then inserts or updates
 * the memo row. getAttachmentFileInfo reports each live attachment's sync1 value, and complete
 * marks the memo clean afterwards; every failure is rethrown as a PDMException.
 */
package com.samsung.android.scloud.sync.model.builder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.network.NetworkUtil;
import com.samsung.android.scloud.framework.util.FileTool;
import com.samsung.android.scloud.framework.util.JSONParser;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IInternalModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemoBuilder extends IBuilder {
    private static final String TAG = "MemoBuilder";
    public static final String AUTHORITY = "com.samsung.android.memo";
    /**
     * Queries and writes through these URIs carry caller_is_syncadapter=true;
     * FILE_CONTENT_URI_OPEN_FILE has no such parameter and is only used with openFileDescriptor,
     * addressed by attachment UUID.
     */
    public static final Uri MEMO_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/memo").buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    public static final Uri FILE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/file").buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    public static final Uri FILE_CONTENT_URI_OPEN_FILE = Uri.parse("content://" + AUTHORITY + "/file");
    public static final Uri CATEGORY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/category");
    public static final Uri MEMO_SYNC_STATE = Uri.parse("content://" + AUTHORITY + "/_sync_state");
    /**
     * Columns copied between a memo row and its JSON object, by JSONParser.toJSON on upload and
     * fromJSON on download; a column left out here is neither sent nor restored.
     */
    private static final String[] MEMO_COLUMNS = {
            "UUID", "createdAt", "categoryUUID", "title", "content", "vrfileuuid", "strippedContent", "_data", "lastModifiedAt", "accountName", "accountType", "sync2", "sync1"
    };
    /**
     * Same for attachment rows; _data is also read in updateLocal as the source for newly inserted
     * file rows, and sync1 is the per-file value getAttachmentFileInfo reports.
     */
    private static final String[] FILE_COLUMNS = {
            "UUID", "memoUUID", "mime_type", "_display_name", "_size", "orientation", "_data", "sync1"
    };

    /**
     * Top-level keys of content.sync: MEMO holds one object and FILE an array of attachment
     * objects.
     */
    private static final String KEY_MEMO = "MEMO";
    private static final String KEY_FILE = "FILE";

    public MemoBuilder(IInternalModel model) {
        super(model);
    }

    /**
     * Checks that dir + fileName stays inside the directory dir names. dir is the prefix form
     * "<filesDir>/MEMO_DATA_<key>_": with no trailing separator its parent directory is the base.
     * An empty dir means ".".
     */
    private static void checkAttachmentPath(String dir, String fileName) throws IOException {
        // For a prefix such as /data/files/MEMO_DATA_42_ the base is /data/files; for a dir ending
        // in a separator the base is dir itself.
        File baseDir = (dir.isEmpty() || dir.endsWith(File.separator))
                ? new File(dir.isEmpty() ? "." : dir)
                : new File(dir).getAbsoluteFile().getParentFile();
        String base = baseDir.getCanonicalPath();
        // Canonical paths resolve .. segments and symlinks, so a name like ../x fails the test
        // below even though the raw string starts with dir.
        String target = new File(dir + fileName).getCanonicalPath();
        // Adding the trailing separator keeps a sibling such as /data/files2 from matching
        // /data/files; a name resolving exactly to the base also fails.
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid attachment file name : " + fileName);
        }
    }

    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, String localId) {
        // Maps attachment UUID to sync1 for every file row of this memo with isDeleted 0; a memo
        // with no attachments yields an empty map, and any failure, a null cursor included,
        // becomes FAIL_OEM_GET.
        Map<String, Long> result = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(FILE_CONTENT_URI, null,
                    "memoUUID=\"" + localId +"\" and isDeleted=0", null, null);
            while(cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                LOG.i(TAG, "Att file in File table : " + uuid);
                result.put(uuid, cursor.getLong(cursor.getColumnIndex("sync1")));
            }
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "getAttachmentFileInfo err", e);
            throw new PDMException(ResultCode.FAIL_OEM_GET, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public boolean getLocalChange(Context context, String localId, List<String> toUploadAttFileList, String filePath) {
        // result is never set to false, so failures show only as PDMException; if no memo row
        // matches localId nothing is written, not even content.sync, and true is still returned.
        boolean result = true;
        Cursor cursor = null;
        try {
            JSONObject json = new JSONObject();
            cursor = context.getContentResolver().query(MEMO_CONTENT_URI, null, "UUID=\"" + localId + "\"", null, null);
            if (cursor.moveToNext()) {
                JSONObject memo = JSONParser.toJSON(cursor, MEMO_COLUMNS);
                LOG.i(TAG, "memo JSON : " + memo);
                json.put(KEY_MEMO, memo);
                JSONArray fileJsonArr = new JSONArray();
                // Only rows with isDeleted 0 go into FILE, so the array lists the memo's current
                // attachments.
                Cursor fileCursor = context.getContentResolver().query(FILE_CONTENT_URI, null, "memoUUID=\"" + localId +"\" and isDeleted=0", null, null);
                try {
                    while(fileCursor.moveToNext()) {
                        JSONObject fileDetailObject = JSONParser.toJSON(fileCursor, FILE_COLUMNS);
                        fileJsonArr.put(fileDetailObject);
                    }
                } finally {
                    fileCursor.close();
                }
                LOG.i(TAG, "attfile JSON : " + fileJsonArr);
                json.put(KEY_FILE, fileJsonArr);

                // Each name is an attachment UUID, opened read-only through the provider and
                // copied to filePath + name.
                for (String fileName:toUploadAttFileList) {
                    // The check runs before the descriptor is opened, so a rejected name stops the
                    // upload before any copy starts.
                    checkAttachmentPath(filePath, fileName);
                    ParcelFileDescriptor fileDesc = context.getContentResolver().openFileDescriptor(Uri.withAppendedPath(FILE_CONTENT_URI_OPEN_FILE, fileName), "r");
                    FileInputStream fis = new FileInputStream(fileDesc.getFileDescriptor());
                    try {
                        // The size handed to FileTool is File.length() of the destination, which
                        // is 0 when that file does not exist yet.
                        FileTool.writeToFile(fis, new File(filePath + fileName).length(), filePath + fileName, new NetworkUtil.PDMProgressListener() {
                            @Override
                            public void transferred(long now, long total) {
                                LOG.i(TAG, "transferred : " + now + "/" + total);
                            }
                        });
                    } finally {
                        // Stream and descriptor are closed even when the copy throws.
                        fis.close();
                        fileDesc.close();
                    }
                    LOG.i(TAG, "copy att file to files dir : " + filePath + fileName);
                }
                // content.sync is written only after every attachment copy has succeeded, and
                // replaces any earlier file (append is false).
                FileWriter fw = new FileWriter(filePath + "content.sync", false);
                try {
                    fw.write(json.toString());
                } finally {
                    fw.close();
                }
                LOG.i(TAG, "write content JSON : " + filePath + "content.sync");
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
    public String updateLocal(Context context, SyncItem item, List<String> toDownloadAttFileList,
            List<String> toDeleteAttFileList, String filePath) {
        // Expects content.sync under filePath and the downloaded attachments at filePath + UUID.
        // Attachment bytes go into the provider before file rows are upserted, removed rows are
        // deleted next, and the memo row is written last; a failure at any step is rethrown as
        // FAIL_OEM_INSERT with the earlier steps already applied.
        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath + "content.sync"));
            StringBuilder sb = new StringBuilder();
            String str = null;
            try {
                while((str = br.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing does not need.
                    sb.append(str);
                }
            } finally {
                br.close();
            }

            JSONObject memo = new JSONObject(sb.toString());
            LOG.i(TAG, "server JSON : " + memo);

            for (String fileName:toDownloadAttFileList) {
                checkAttachmentPath(filePath, fileName);
                // The local copy at filePath + UUID is streamed into the descriptor the provider
                // returns for that UUID in mode w.
                ParcelFileDescriptor fileDesc = context.getContentResolver().openFileDescriptor(Uri.withAppendedPath(FILE_CONTENT_URI_OPEN_FILE, fileName), "w");
                FileOutputStream fos = new FileOutputStream(fileDesc.getFileDescriptor());
                try {
                    FileTool.writeToFile(filePath + fileName, 0, fos, new NetworkUtil.PDMProgressListener() {
                        @Override
                        public void transferred(long now, long total) {
                            LOG.i(TAG, "transferred : " + now + "/" + total);
                        }
                    });
                } finally {
                    fos.close();
                    fileDesc.close();
                }
            }

            // Each FILE entry is upserted by UUID with isDirty 0: an existing row is updated, a
            // missing one inserted with _srcUri taken from the entry's _data.
            JSONArray fileDetailList  = memo.getJSONArray(KEY_FILE);
            for (int i = 0; i < fileDetailList.length(); i++) {
                JSONObject fileDetailObj = fileDetailList.getJSONObject(i);
                String filePathVal = fileDetailObj.getString("_data");
                ContentValues cv = JSONParser.fromJSON(fileDetailObj, FILE_COLUMNS);
                cv.put("isDirty", 0);
                // This cursor only tests whether the UUID exists; its columns are not read.
                Cursor cs = context.getContentResolver().query(FILE_CONTENT_URI, FILE_COLUMNS, "UUID=?", new String[]{fileDetailObj.getString("UUID")}, null);
                try {
                    if (cs.moveToNext()) {
                        context.getContentResolver().update(FILE_CONTENT_URI, cv, "UUID=?", new String[]{fileDetailObj.getString("UUID")});
                    } else {
                        cv.put("_srcUri", filePathVal);
                        context.getContentResolver().insert(FILE_CONTENT_URI, cv);
                    }
                } finally {
                    cs.close();
                }
            }

            if (toDeleteAttFileList != null && !toDeleteAttFileList.isEmpty()) {
                // sb still holds the text of content.sync, so it is cleared before reuse.
                sb.setLength(0);
                sb.append("UUID IN (");
                // one placeholder per attachment to delete
                for (int j = 0; j < toDeleteAttFileList.size(); j++) {
                    // For three UUIDs this gives "UUID IN (?,?,?,", and the trailing comma is cut
                    // below; the emptiness check above is needed because an empty list would leave
                    // "UUID IN )".
                    sb.append('?').append(',');
                }
                sb.setLength(sb.length() - 1);
                sb.append(")");
                context.getContentResolver().delete(FILE_CONTENT_URI, sb.toString(),
                        toDeleteAttFileList.toArray(new String[toDeleteAttFileList.size()]));
            }

            // A new item is inserted and its localId read from the UUID column of the inserted
            // row; an existing one is updated through the memo path with localId appended.
            ContentValues cv = JSONParser.fromJSON(memo.getJSONObject(KEY_MEMO), MEMO_COLUMNS);
            if (item.isNew()) {
                Uri inserted = context.getContentResolver().insert(MEMO_CONTENT_URI, cv);
                LOG.i(TAG, "inserted : " + inserted);
                // No row behind the inserted URI fails the sync with FAIL_OEM_INSERT, which the
                // catch below wraps again.
                Cursor cs = context.getContentResolver().query(inserted, new String[]{"UUID"}, null, null, null);
                try {
                    if (cs.moveToNext()) {
                        String uuid = cs.getString(cs.getColumnIndex("UUID"));
                        item.setLocalId(uuid);
                    } else {
                        throw new PDMException(ResultCode.FAIL_OEM_INSERT, "Insert failed!! " + item);
                    }
                } finally {
                    cs.close();
                }
            } else {
                Uri updateUri = Uri.parse("content://" + AUTHORITY + "/memo" + "/" + item.getLocalId()).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                int cnt = context.getContentResolver().update(updateUri, cv, null, null);
                LOG.i(TAG, "updated : " + cnt);
            }
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "updateLocal err", e);
            throw new PDMException(ResultCode.FAIL_OEM_INSERT, e);
        }
        // For a new item this is the UUID set above; otherwise the unchanged localId.
        return item.getLocalId();
    }

    @Override
    public boolean deleteLocal(Context context, String localId) {
        // File rows of the memo are deleted before the memo row, both matched by localId; zero
        // matches is not an error and true is always returned.
        boolean result = true;
        try {
            Uri fileUri = FILE_CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            int fileCnt = context.getContentResolver().delete(fileUri, "memoUUID=\"" + localId + "\"", null);
            LOG.i(TAG, "File table deleted : " + fileCnt + ", localId : " + localId);

            int cnt = context.getContentResolver().delete(MEMO_CONTENT_URI, "UUID=\"" + localId + "\"", null);
            LOG.i(TAG, "Memo table deleted : " + cnt + ", localId : " + localId);
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "deleteLocal err", e);
            throw new PDMException(ResultCode.FAIL_OEM_INSERT, e);
        }

        return result;
    }

    @Override
    public boolean complete(Context context, SyncItem item) {
        // Clears isDirty and isDeleted on the memo row; sync2 is set to the server sync key only
        // for a new item, so an existing item keeps its stored key. File rows are not touched
        // here.
        boolean result = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("isDirty", 0);
            cv.put("isDeleted", 0);
            if (item.isNew()) {
                cv.put("sync2", item.getSyncKey());
            }

            int cnt = context.getContentResolver().update(MEMO_CONTENT_URI, cv, "UUID=\"" + item.getLocalId() + "\"", null);
            LOG.i(TAG, "completed : " + cnt + ", " + item);
        } catch (Exception e) {
            LOG.e(myModel.getSourceKey(), "complete err", e);
            throw new PDMException(ResultCode.FAIL_OEM_INSERT, e);
        }
        return result;
    }
}
