/*
 * Converts memo rows and their extra-data rows from a content provider into a JSON string for
 * upload, and turns downloaded JSON back into provider operations, while tracking which attachment
 * files must be uploaded, downloaded or deleted. parse reads the memo row, queries its extra rows
 * by MemoID, then checks the file tracker to split files into upload and server-delete lists keyed
 * by row id. insert builds its own batch and applies it at once, while update only appends to the
 * shared mOperations list, which is applied when doApplyBatch() is called. delete gathers
 * attachment paths before removing local files, rows and tracker entries. The folder map loaded at
 * construction turns a ParentID into the folder's sync4 value, and the parser's column list is set
 * before each conversion and cleared after it.
 */
package com.sec.android.sCloudSync.Builders.SMemo;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.SparseArray;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.SMemoContract;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SMemoBuilder extends AbstractBuilder {

    /**
     * Callback that receives each extra-data ContentValues built by createExtData, so insert and
     * update can attach MemoID in different ways.
     */
    public interface PostOperationListener {
        void doPost(ContentValues values);
    }

    /**
     * Columns handed to mJsonParser for the main memo row; Thumb, sync1, sync2, dirty and deleted
     * are not listed and are handled by hand in parsePenMemo and createMemoValues.
     */
    private static final String[] SMEMO_COLUMNS = {
        "Title",
        "Date",
        "Tehme",
        "IsLock",
        "IsFavorite",
        "Drawing",
        "Tag",
        "HasVoice",
        "Dummy",
        "Sync",
        "Text",
        "LastMode",
        "Content",
        "PhoneNum",
        "SwitcherImage",
        "SwitcherTitleImage",
        "LinkedMemo",
        "IsFolder",
        "ParentID",
        "CreateDate",
        "PileOrder",
        "UserThemePath",
        "PenMemo_Type",
        "PenMemo_ComponentName",
        "PenMemo_isTemp",
        "PenMemo_isMiniTemp",
        "sync3",
        "sync4",
        "account_name",
        "account_type",
    };

    /**
     * Columns for extra-data rows; Data and MemoID are absent because Data is carried as a path
     * and MemoID is set per operation.
     */
    private static final String[] SMEMO_EXT_DATA_COLUMNS = {
        "Dummy",
        "ExtraInfo",
        "Keynum",
        "Position",
        "ScaleXY",
        "Sequence",
        "Size",
        "TextInfo",
        "Type",
    };

    /**
     * Key of the memo object in the top-level JSON payload.
     */
    private static final String PENMEMO = "PENMEMO";

    /**
     * Key of the array of extra-data objects in the top-level JSON payload.
     */
    private static final String EXTDATA = "EXTDATA";

    private static final String TAG = "SMemoBuilder";

    /**
     * Query parameter name passed to UriTool on insert and update, and appended with the value
     * "true" on delete.
     */
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Pending operations filled by updatePenMemo and updateExtData; they reach the provider only
     * through doApplyBatch().
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    /**
     * Folder row id mapped to its sync4 value, read once in the constructor, so folders added
     * later are not in it.
     */
    private final HashMap<Long, String> mFolderMap = new HashMap<Long, String>();

    /**
     * Paths to download, keyed by the sync key of the inserted or updated memo; a later call with
     * the same key replaces the earlier list.
     */
    private final HashMap<String, List<String>> mFileDownloadList = new HashMap<String, List<String>>();

    /**
     * Paths to upload, keyed by local row id narrowed to int.
     */
    private final SparseArray<List<String>> mFileUploadList = new SparseArray<List<String>>();

    /**
     * Tracked paths that the memo no longer references, keyed like mFileUploadList.
     */
    private final SparseArray<List<String>> mServerFileDeleteList = new SparseArray<List<String>>();

    /**
     * The folder map is filled here, so the provider must already answer queries when the builder
     * is created.
     */
    public SMemoBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
        createFolderList();
    }

    public HashMap<String, List<String>> getFileDownloadList() {
        return mFileDownloadList;
    }

    public ArrayList<ContentProviderOperation> getOperations() {
        return mOperations;
    }

    public SparseArray<List<String>> getFileUploadList() {
        return mFileUploadList;
    }

    public SparseArray<List<String>> getServerFileDeleteList() {
        return mServerFileDeleteList;
    }

    /**
     * Reads folders (IsFolder 1 or 2) of the signed-in account type; on RemoteException or a null
     * cursor the map stays empty, and parsePenMemo then finds no value for any parent.
     */
    private void createFolderList() {

        Cursor cursor;
        try {
            cursor = mProvider.query(SMemoContract.SMEMO_URI, new String[] {
                    "sync4", "_id"
            }, "(IsFolder= 1 OR IsFolder= 2 ) AND account_type= 'com.osp.app.signin'", null, null);

            if (cursor == null) {
                return;
            }
        } catch (RemoteException e) {
            LOG.e(TAG, "getFolderList() :RemoteException" + e.getMessage());
            return;
        }

        int idIndex = cursor.getColumnIndex("_id");
        int syncidIndex = cursor.getColumnIndex("sync4");

        while (cursor.moveToNext()) {
            mFolderMap.put(
                    cursor.getLong(idIndex),
                    cursor.getString(syncidIndex));
        }
        cursor.close();
    }

    /**
     * Converts the current memo row into the PENMEMO object and collects its attachment paths into
     * uploadFileList. Returns false only on JSONException, which makes parse return null; the
     * finally block clears the column list either way.
     */
    private boolean parsePenMemo(
            Cursor cursor, long rowid, JSONObject parsedJson,
            ArrayList<String> uploadFileList) {

        mJsonParser.setColumsList(SMEMO_COLUMNS);

        try {
            JSONObject penMemoJson = mJsonParser.toJSON(cursor);
            // Both reads throw JSONException if the parser did not emit the field, which fails the
            // whole parse.
            long parentId = penMemoJson.getLong("ParentID");
            int isFolder = penMemoJson.getInt("IsFolder");

            // Example: ParentID 12 with map entry 12 to "abc" gives sync3 "abc"; if 12 is not in
            // the map, a null is put, which in org.json removes sync3.
            if (parentId != 0) {
                penMemoJson.put("sync3", mFolderMap.get(parentId));
            }

            // Only ordinary memos (IsFolder 0) carry a switcher image and thumbnail.
            if (isFolder == 0) {
                String switcherFile =
                        penMemoJson.getString("SwitcherImage");
                if (switcherFile != null && !switcherFile.equals("")) {
                    uploadFileList.add(switcherFile);
                }

                // Thumb holds a file path stored as bytes; it is turned back into a String with
                // the default charset and put into the JSON so createMemoValues can restore it.
                byte[] buff =
                        cursor.getBlob(cursor.getColumnIndex("Thumb"));

                if (buff != null) {
                    String thumbFile = new String(buff);

                    if (thumbFile != null && !thumbFile.equals("")) {
                        penMemoJson.put("Thumb", thumbFile);
                        uploadFileList.add(thumbFile);
                    }
                }
            }
            parsedJson.put(PENMEMO, penMemoJson);
        } catch (JSONException e) {
            LOG.f(TAG, "parsePenMemo:" + e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        return true;
    }

    /**
     * Adds an EXTDATA array built from the extra rows whose MemoID equals rowid, and adds each
     * row's Data path to uploadFileList. Returns false only when the query throws; if the cursor
     * is null or the array cannot be stored, EXTDATA is left out and true is still returned.
     */
    private boolean parseExtData(
            Cursor cursor, long rowid, JSONObject parsedJson,
            ArrayList<String> uploadFileList) {

        JSONArray extDataArray = new JSONArray();

        final Cursor extCursor;
        try {
            extCursor = mProvider.query(SMemoContract.SMEMO_EXTDATA_URI, null,
                               "MemoID = " + rowid, null, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "Parse(): Remote Exception:" + e.getMessage());
            return false;
        }
        if (extCursor != null) {

           mJsonParser.setColumsList(SMEMO_EXT_DATA_COLUMNS);

           try {
                while (extCursor.moveToNext()) {
                    JSONObject extDataObject = mJsonParser.toJSON(extCursor);

                    // Rows that convert to an empty object are dropped rather than sent.
                    if (extDataObject.length() == 0) {
                        LOG.i(TAG, "ExtData: Unable to parse ");
                        continue;
                    }
                    // A failure storing Data only loses that path; the object is still added to
                    // the array below.
                    try {
                        byte[] buff = extCursor.getBlob(
                                extCursor.getColumnIndex("Data"));
                        String filepath = buff == null ? null : new String(buff);

                        if (filepath != null && !filepath.equals("")) {

                            extDataObject.put("Data", filepath);
                            uploadFileList.add(filepath);
                        }

                    } catch (JSONException e1) {
                        LOG.e(TAG, "unable to Parse" + e1.getMessage());
                    }
                    extDataArray.put(extDataObject);
                }

                parsedJson.put(EXTDATA, extDataArray);

            } catch (JSONException e) {
                LOG.e(TAG, "Unable to parse:" + e.getMessage());
            } finally {
                extCursor.close();
            }
        }
        return true;
    }

    /**
     * Looks up tracker rows for this memo's sync1 key and reconciles them with uploadFileList.
     * Example: upload list [a, b], tracker holds a with a matching checksum and c: a is removed
     * from uploads, b stays, and c is returned for server deletion. If a's checksum differs, a
     * stays for upload. With no sync1 key, nothing is tracked and every file is uploaded.
     */
    private ArrayList<String> fileTracking(Cursor cursor, ArrayList<String> uploadFileList) {

        ArrayList<String> deleteFileList = new ArrayList<String>();

        String syncKey = cursor.getString(cursor.getColumnIndex("sync1"));

        if (syncKey != null && !syncKey.isEmpty()) {

            // Queries through the context's resolver rather than mProvider, with the key bound as
            // a selection argument.
            Cursor fileTrackingCursor = mContext.getContentResolver().query(
                    SMemoContract.FILETRACKER_URI,
                    new String[] {
                        "FilePath",
                        "Checksum"
                        },
                    "sMemoId=?",
                    new String[] {syncKey}, null);

            if (fileTrackingCursor != null) {

                int filePathIndex =
                        fileTrackingCursor.getColumnIndex("FilePath");
                int fileCheckSumIndex =
                        fileTrackingCursor.getColumnIndex("Checksum");

                while (fileTrackingCursor.moveToNext()) {

                    String filePath = fileTrackingCursor.getString(filePathIndex);
                    String fileCheckSum = fileTrackingCursor.getString(fileCheckSumIndex);

                    if (uploadFileList.contains(filePath)) {
                        if (FileTool.isSameFile(filePath, fileCheckSum)) {
                            uploadFileList.remove(filePath);
                       }
                    } else {
                        deleteFileList.add(filePath);
                    }
                }

                fileTrackingCursor.close();
            }
        }
        return deleteFileList;
    }

    /**
     * The order matters: memo first, extra rows second, then file tracking, which needs the full
     * upload list. A failure in either parse step returns null and records no file lists.
     */
    @Override
    public String parse(Cursor cursor,long rowid,String key) {

        ArrayList<String> uploadFileList = new ArrayList<String> ();

        JSONObject parsedJson = new JSONObject();

        if (!parsePenMemo(cursor, rowid, parsedJson, uploadFileList)) {
            return null;
        }

        if (!parseExtData(cursor, rowid, parsedJson, uploadFileList)) {
           return null;
        }

        ArrayList<String> deleteFileList = fileTracking(cursor, uploadFileList);

        // Both lists are keyed by rowid cast to int, so a row id beyond int range wraps to a
        // different key.
        mServerFileDeleteList.put((int) rowid, deleteFileList);

        mFileUploadList.put((int) rowid, uploadFileList);

        return parsedJson.toString();
    }

    /**
     * Inverse of parsePenMemo: builds values for the memo row from PENMEMO, adds SwitcherImage and
     * Thumb to downloadFileList, and sets sync1 to the sync key, sync2 to the timestamp, and dirty
     * and deleted to 0. Returns null when PENMEMO is missing or Drawing is not valid Base64, which
     * aborts insert or update.
     */
    private ContentValues createMemoValues(
                JSONObject jsonObject, String syncKey,
                long timeStamp, ArrayList<String> downloadFileList) {

        ContentValues smemoValues = null;

        mJsonParser.setColumsList(SMEMO_COLUMNS);

        try {
            JSONObject penJson = jsonObject.getJSONObject(PENMEMO);

            smemoValues = mJsonParser.fromJSON(penJson);

            String filePath =
                    smemoValues.getAsString("SwitcherImage");

            if (filePath != null && !filePath.equals("")) {
                downloadFileList.add(filePath);
            }

            filePath = null;

            // Thumb is optional in the payload; when absent, getString throws and filePath stays
            // null, so nothing is added.
            try {
                filePath = penJson.getString("Thumb");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (filePath != null && !filePath.equals("")) {
                downloadFileList.add(filePath);
                // Stored back as bytes, the form parsePenMemo and deletePenMemo read it in.
                smemoValues.put("Thumb", filePath.getBytes());
            }

            smemoValues.put("sync1", syncKey);

            smemoValues.put("sync2", timeStamp);

            smemoValues.put("dirty", 0);

            smemoValues.put("deleted", 0);

            // Drawing travels as Base64 text and is stored as decoded bytes; a decode failure
            // rejects the whole memo.
            String drawing = smemoValues.getAsString("Drawing");

            if (drawing != null) {
                try {
                    byte[] image = Base64.decode(drawing, Base64.DEFAULT);
                    smemoValues.put("Drawing", image);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    LOG.e(TAG, "Base64 Decoding Failed when decoding SMemo drawing");
                    return null;
                }
            }
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }

        return smemoValues;
    }

    /**
     * Adds the memo insert to operations; it must be the first entry, because insertExtData's back
     * reference to index 0 takes the new row id from this result.
     */
    private boolean insertPenMemo(
            JSONObject jsonObject, String syncKey, long timeStamp,
            ArrayList<ContentProviderOperation> operations,
            ArrayList<String> downloadFileList) {

        Uri memoUri = SMemoContract.SMEMO_URI;
        ContentValues smemoValues =
                createMemoValues(jsonObject, syncKey, timeStamp, downloadFileList);

        if (smemoValues == null) {
            return false;
        }

        // For ordinary memos, deleted is set to 1 here, replacing the 0 set by createMemoValues;
        // folders keep 0.
        int isFolder = smemoValues.getAsInteger("IsFolder");

        if (isFolder == 0) {
            smemoValues.put("deleted", 1);
        }

        // The insert URI carries the sync-adapter flag and the account name and type.
        operations.add(ContentProviderOperation.newInsert(
                UriTool.addCallerIsSyncAdapterParameter(memoUri,
                        CALLER_IS_SYNCADAPTER)
                .buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build())
                .withValues(smemoValues)
                .build());

        return true;
    }

    /**
     * Queues an update of the row by id, then a delete of all its extra rows, so the inserts
     * queued next by updateExtData replace them rather than adding to them. Nothing is applied
     * here.
     */
    private boolean updatePenMemo(
            JSONObject jsonObject, String syncKey, long timeStamp,
            long rowId, ArrayList<String> downloadFileList) {

        Uri memoUri = SMemoContract.SMEMO_URI;
        memoUri = ContentUris.withAppendedId(memoUri, rowId);
        ContentValues smemoValues =
                createMemoValues(jsonObject, syncKey, timeStamp, downloadFileList);

        if (smemoValues == null) {
            return false;
        }

        memoUri = UriTool.addCallerIsSyncAdapterParameter(memoUri,
                CALLER_IS_SYNCADAPTER).buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();

        mOperations.add(ContentProviderOperation.newUpdate(memoUri)
                .withValues(smemoValues)
                .build());

        mOperations.add(ContentProviderOperation.newDelete(SMemoContract.SMEMO_EXTDATA_URI)
                .withSelection("MemoID" + '=' + rowId, null)
                .build());

        return true;
    }

    /**
     * Turns each EXTDATA entry into ContentValues, adds its Data path to downloadFileList (stored
     * back as bytes), and hands the values to the listener. If EXTDATA is missing, no extra rows
     * are produced; a bad entry stops the loop and keeps the ones already posted.
     */
    private void createExtData(
            JSONObject jsonObject, ArrayList<String> downloadFileList,
            PostOperationListener postOperationListener) {

        try {
            JSONArray extDataList = jsonObject.getJSONArray(EXTDATA);

            mJsonParser.setColumsList(SMEMO_EXT_DATA_COLUMNS);

            for (int i = 0; i < extDataList.length(); i++) {

                JSONObject extDataObj = extDataList.getJSONObject(i);
                ContentValues extValues = mJsonParser.fromJSON(extDataObj);

                String filePath = extDataObj.optString("Data");

                if (filePath != null && !filePath.equals("")) {
                    downloadFileList.add(filePath);
                    extValues.put("Data", filePath.getBytes());
                }

                postOperationListener.doPost(extValues);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "Unable to Parse");
        } finally {
            mJsonParser.setColumsList(null);
        }
    }

    /**
     * Each extra row takes MemoID from the result of operation 0 in the same batch, the memo
     * insert added by insertPenMemo. Always returns true.
     */
    private boolean insertExtData(
            JSONObject jsonObject,
            final ArrayList<ContentProviderOperation> operations,
            ArrayList<String> downloadFileList) {

        createExtData(jsonObject, downloadFileList, new PostOperationListener() {
            @Override
            public void doPost(ContentValues values) {
               operations.add(ContentProviderOperation.newInsert(
                       SMemoContract.SMEMO_EXTDATA_URI)
                       .withValueBackReference("MemoID", 0)
                       .withValues(values)
                       .build()
                       );
            }
        });
        return true;
    }

    /**
     * The row id is already known, so MemoID is set directly; the inserts land in mOperations
     * after the delete queued by updatePenMemo. Always returns true.
     */
    private boolean updateExtData(
            JSONObject jsonObject, final long rowId,
            ArrayList<String> downloadFileList) {

        createExtData(jsonObject, downloadFileList, new PostOperationListener() {
            @Override
            public void doPost(ContentValues values) {
               values.put("MemoID", rowId);
               mOperations.add(ContentProviderOperation.newInsert(
                       SMemoContract.SMEMO_EXTDATA_URI)
                       .withValues(values)
                       .build()
                       );
            }
        });
        return true;
    }

    /**
     * Parses the payload, builds the memo insert and its extra inserts into a local list, and
     * applies them as one batch right away.
     */
    @Override
    public boolean insert(String jsonString, String syncKey,long timeStamp)  {

        ArrayList <String> downloadFileList = new ArrayList<String> ();

        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        JSONObject jsonObject;

        try {
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }

        if (!insertPenMemo(jsonObject, syncKey, timeStamp, operations, downloadFileList)) {
            return false;
        }

        if (!insertExtData(jsonObject, operations, downloadFileList)) {
            return false;
        }


        if (!doApplyBatch(operations)) {
            return false;
        }

        // The download list is recorded only after the batch succeeds.
        mFileDownloadList.put(syncKey, downloadFileList);

        return true;
    }

    /**
     * Only queues operations in mOperations; the caller must call doApplyBatch() for them to take
     * effect. The download list is recorded before anything is applied.
     */
    @Override
    public boolean update(
            String jsonString, long timeStamp, long rowId, String syncKey) {

        ArrayList <String> downloadFileList = new ArrayList<String> ();

        JSONObject jsonObject;

        try {
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }

        if (!updatePenMemo(jsonObject, syncKey, timeStamp, rowId, downloadFileList)) {
            return false;
        }

        if (!updateExtData(jsonObject, rowId, downloadFileList)) {
            return false;
        }

        mFileDownloadList.put(syncKey, downloadFileList);

        return true;
    }

    /**
     * Applies the operations accumulated by update calls.
     */
    @Override
    public boolean doApplyBatch() {
        return doApplyBatch(mOperations);
    }

    /**
     * Reads the memo row through the account-scoped URI and adds its attachment paths to
     * deleteList. Example: Thumb "/x/thumb.png" with _id "5" adds "/x/thumb.png" and the derived
     * stroke file "/x/stroke5.sfm". Returns false only when the first query throws; when no row is
     * found it returns true with nothing added.
     */
    private boolean deletePenMemo(Uri memoUri, ArrayList<String> deleteList) {

        Cursor cursor = null, penMemoCursor = null;

        try {
            cursor = mProvider.query(
                    memoUri,
                    new String[] {
                            "SwitcherImage",
                            "Thumb",
                            "_id",
                            "IsFolder"
                    }, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                int switcherImageIndex = cursor.getColumnIndex("SwitcherImage");
                int thumbIndex = cursor.getColumnIndex("Thumb");
                int idIndex = cursor.getColumnIndex("_id");
                int isFolderIndex = cursor.getColumnIndex("IsFolder");

                // case of FOLDER: also remove its memos that belong to no sync account
                if (cursor.getInt(isFolderIndex) == 1) {
                    Uri memoUriWithoutAccount = SMemoContract.SMEMO_URI
                            .buildUpon()
                            .appendQueryParameter(CALLER_IS_SYNCADAPTER, "true").build();
                    try {
                        penMemoCursor = mProvider.query(
                                memoUriWithoutAccount,
                                new String[] {
                                    "_id"
                                }, "ParentID= " +
                                cursor.getInt(idIndex) + " AND (" +
                                "account_type!= 'com.osp.app.signin' OR " +
                                "account_type IS NULL )", null, null);

                        StringBuilder where = new StringBuilder();

                        // Builds a selection such as "_id IN (3,7,9)"; setLength drops the
                        // trailing comma, and the check on getCount avoids an empty "IN ()".
                        if (penMemoCursor != null && penMemoCursor.getCount() > 0) {
                            where.append("_id");
                            where.append(" IN (");
                            while (penMemoCursor.moveToNext()) {
                                where.append(penMemoCursor.getInt(
                                        penMemoCursor.getColumnIndex("_id")))
                                        .append(',');
                            }
                            where.setLength(where.length() - 1);
                            where.append(')');

                            mProvider.delete(memoUriWithoutAccount,
                                    where.toString(), null);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // An empty path is still added; deleteLocalFiles skips it because no such file
                // exists.
                if (cursor.getString(switcherImageIndex) != null) {
                    deleteList.add(cursor.getString(switcherImageIndex));
                }

                byte[] buff = cursor.getBlob(thumbIndex);

                if (buff != null) {

                    String filepath = new String(buff);

                    deleteList.add(filepath);

                    // The file name is cut off the end of the path so the stroke file is looked
                    // for in the same folder.
                    String[] split = filepath.split("/");
                    String fileName = split[split.length - 1];

                    String strokeFilePath = new StringBuilder(
                            filepath.substring(0, filepath.length() - fileName.length()))
                            .append("stroke")
                            .append(cursor.getString(idIndex))
                            .append(".sfm").toString();
                    deleteList.add(strokeFilePath);
                }
            }
            if (penMemoCursor != null) {
                penMemoCursor.close();
            }
            cursor.close();
        }
        return true;
    }

    /**
     * Adds the Data path of every extra row of the memo to deleteList; returns false only when the
     * query throws.
     */
    private boolean deleteExtData(long rowId, ArrayList<String> deleteList) {

        Cursor extCursor;

        try {
            extCursor = mProvider.query(SMemoContract.SMEMO_EXTDATA_URI,
                               new String[] {"Data"},
                               "MemoID = " + rowId, null, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "Delete(): Remote Exception:" + e.getMessage());
            return false;
        }

        if (extCursor != null) {
            while (extCursor.moveToNext()) {

                int dataIndex =
                        extCursor.getColumnIndex("Data");
                byte[] buff = extCursor.getBlob(dataIndex);
                if (buff != null) {
                    deleteList.add(new String(buff));
                }
            }
            extCursor.close();
        }
        return true;
    }

    /**
     * Collects paths while the rows still exist, then deletes the files, then the memo row, its
     * extra rows and its tracker entries. If either collection step fails, it returns without
     * deleting anything.
     */
    @Override
    public void delete(Uri uri, long rowId, String selection, String syncKey)
            throws RemoteException {

        ArrayList<String> deleteList = new ArrayList<String>();

        Uri memoUri = SMemoContract.SMEMO_URI;
        // The row URI carries the sync-adapter flag and the account, so only this account's row is
        // read and deleted.
        memoUri = ContentUris.withAppendedId(memoUri, rowId)
                .buildUpon()
                .appendQueryParameter(CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();

        if (!deletePenMemo(memoUri, deleteList)) {
            return;
        }

        if (!deleteExtData(rowId, deleteList)) {
           return;
        }

        // deleteList is created above and never null; only the empty check decides this.
        if (deleteList != null && !deleteList.isEmpty()) {
            deleteLocalFiles(deleteList);
        }

        mProvider.delete(memoUri, null, null);
        mProvider.delete(SMemoContract.SMEMO_EXTDATA_URI,
                "MemoID = " + rowId, null);

        // Tracker rows are keyed by the server sync key, the same key fileTracking reads, so a
        // null key leaves them in place.
        if (syncKey != null) {

            // Also Delete File tracking Table
            mContext.getContentResolver().delete(
                    SMemoContract.FILETRACKER_URI,
                    "sMemoId=?",
                    new String[] {syncKey});
        }
    }

    /**
     * Missing files are skipped and failed deletes are only logged, so one bad path does not stop
     * the rest.
     */
    private void deleteLocalFiles(ArrayList<String> deleteFileList) {

        for (String path : deleteFileList) {

            File filetoDelete = new File(path);

            if (filetoDelete.exists()) {
                boolean isDeleteSuccess = filetoDelete.delete();

                if (!isDeleteSuccess) {
                    LOG.i(TAG, "File " + path + " could not be deleted");
                }
            }
        }
    }
}
