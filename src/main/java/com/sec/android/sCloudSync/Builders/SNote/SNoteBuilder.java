/*
 * Converts S Note records between a content provider and the JSON exchanged during sync. parse
 * reads one file-table row and its detail rows into a JSON object with FILES and FILEDETAIL keys.
 * Before reading the detail rows, it has the provider extract the note's SNB file, and it records
 * which attachments need uploading or deleting on the server. insert and update go the other way
 * and turn that JSON into ContentProviderOperations. insert applies its own batch at once, while
 * update queues into the shared mOperations list, which only runs when doApplyBatch() is called.
 * Both record, per sync key, the attachment paths to download and the raw JSON, and delete removes
 * detail rows before the file row.
 */
package com.sec.android.sCloudSync.Builders.SNote;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.SNoteContract;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps per-call results in fields, so callers read the getters after parse, insert or update to
 * learn which files to transfer.
 */
public class SNoteBuilder extends AbstractBuilder {

    static final String TAG = "SNoteBuilder";

    /* Query parameters for extracting the SNB file */
    private final static String FILENAME = "filename";
    /**
     * Carries the key passed to parse, insert or update; it is appended to the extraction URI and
     * to every file-table URI built for insert and update.
     */
    private final static String PRIVATEKEY = "privatekey";


    /**
     * FILES holds one object for the file-table row; FILEDETAIL holds an array with one object per
     * detail row.
     */
    private static final String FILES = "FILES";
    private static final String FILEDETAIL = "FILEDETAIL";

    /* Query Parameter Tags */
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";


    private SNoteContract mContract;

    /**
     * Replaced by a fresh map on each successful parse, so it maps attachment path to checksum for
     * the last parsed note only.
     */
    private Map<String, String> mFileUploadList = new HashMap<String, String>();

    /**
     * Written by parseFileTable and read right after by parse; it holds the syncpath column, or
     * path when syncpath is absent.
     */
    private String mSNBFilePath = null;

    /**
     * Filled by createFileTableValues, keyed by sync key, with the syncpath from the received
     * JSON; entries build up over many insert and update calls.
     */
    private final Map<String, String> mSNBFilePathDownloadList = new HashMap<String, String>();

    /**
     * Replaced on each successful parse with the paths of detail rows marked both dirty and
     * deleted.
     */
    private List<String> mServerFileDeleteList = new ArrayList<String>();

    /**
     * Maps a sync key to the non-empty attachment paths listed in that note's FILEDETAIL array,
     * for download after insert or update.
     */
    private final Map<String, List<String>> mFileDownloadList = new HashMap<String, List<String>>();

    /**
     * Holds the operations queued by update; they run only when doApplyBatch() is called, and
     * insert never adds to this list.
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    /**
     * Keeps the raw JSON text that insert or update accepted, keyed by sync key.
     */
    private final Map<String, String> mJsonString = new HashMap<String, String>();

    /**
     * Decides whether the content and Tag_Content columns are stripped before writing: they are
     * dropped when this equals "SNOTE", ignoring case.
     */
    private String mAdapterName;

    /**
     * Column whitelist given to mJsonParser for the file table, both when reading a cursor into
     * JSON and when turning JSON back into ContentValues.
     */
    private static final String[] FILE_COLUMNS_DOWN = {
        "path", "name",
        "syncpath", "syncname",
        "GoogleId", "EvernoteId",
        "ModifiedTime", "FileSize",
        "IsLocked", "HasFavorites",
        "HasVoiceRecord", "HasTag",
        "TemplateType", "CoverType",
        "FolderPath", "IsFolder",
        "ChildFolderCount", "InnerNoteCount",
        "account_name", "account_type",
        "content", "Tag_Content"
    };

    /**
     * Whitelist for detail rows; dirty and deleted are read straight from the cursor instead, so
     * they never enter the JSON.
     */
    private static final String[] DETAIL_COLUMNS = {
        "checksum", "path", "snb_id",
    };

    public Map<String, List<String>> getFileDownloadList() {
        return mFileDownloadList;
    }

    public ArrayList<ContentProviderOperation> getOperations() {
        return mOperations;
    }

    public Map<String, String> getFileUploadList() {
        return mFileUploadList;
    }

    private void setFileUploadList(Map<String, String> fileUploadList) {
        this.mFileUploadList = fileUploadList;
    }

    public List<String> getServerFileDeleteList() {
        return mServerFileDeleteList;
    }
    private void setServerFileDeleteList(List<String> serverFileDeleteList) {
        this.mServerFileDeleteList = serverFileDeleteList;
    }

    public String getSNBFilePath() {
        return mSNBFilePath;
    }

    private void setSNBFilePath(String snbFilePath) {
        this.mSNBFilePath = snbFilePath;
    }

    public Map<String, String> getSNBFilePathDownloadList() {
        return mSNBFilePathDownloadList;
    }

    public Map<String,String> getjsonString(){
        return mJsonString;
    }

    /**
     * mAdapterName starts as "SNOTE" and is replaced only if AppTool finds the application behind
     * APP_INFO_URI. On SyncException the default stays, so content columns are then stripped on
     * write.
     */
    public SNoteBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
        mContract = SNoteContract.getInstance(context);
        mAdapterName = "SNOTE";
        try {
            mAdapterName = AppTool.getSupportedApplication(provider,
                    mContract.APP_INFO_URI);
        } catch (SyncException e) {
            e.printStackTrace();
            LOG.f(TAG, "There is no SNote Provider INFO.");
        }
    }

    /*
     * PARSE
     */
    @Override
    public String parse(Cursor sNoteCursor, long rowId, String key) {
        HashMap<String, String> fileUploadList = new HashMap<String, String>();
        ArrayList<String> fileDeleteList = new ArrayList<String>();

        JSONObject sNoteJson = new JSONObject();

        /* Parse File Table and put the details to Json Object */
        if (!parseFileTable(sNoteCursor, sNoteJson, rowId)) {
            return null;
        } else {
            String snbFilePath = getSNBFilePath();
            if (snbFilePath != null) {
                // The extraction request is expressed as a URI carrying the SNB path and the key.
                // Opening it is what triggers the work, so the returned descriptor is closed at
                // once and never read.
                Uri extractSnbUri = mContract.EXTRACTSNB_CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter(FILENAME, snbFilePath)
                        .appendQueryParameter(PRIVATEKEY, key)
                        .build();

                try {
                    ParcelFileDescriptor extractSnb = mProvider.openFile(extractSnbUri, null);
                    if (extractSnb != null) {
                        extractSnb.close();
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    return null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            /* Parse File Detail Table and put into Json Object */
            if (!parseFileDetailsTable(rowId, sNoteJson, fileUploadList, fileDeleteList)) {
                return null;
            } else {
                setFileUploadList(fileUploadList);
                setServerFileDeleteList(fileDeleteList);
                return sNoteJson.toString();
            }
        }

    }

    /**
     * Converts the current cursor row, which the caller has already positioned, into the FILES
     * object. It also records the SNB path, preferring syncpath over path when both exist.
     * Example: syncpath "/a/x.snb" with path "/b/x.snb" yields "/a/x.snb".
     */
    private boolean parseFileTable(Cursor cursor, JSONObject sNoteJson, long rowId) {

        mJsonParser.setColumsList(FILE_COLUMNS_DOWN);
        try {
            JSONObject fileTableJson = mJsonParser.toJSON(cursor);
            String snbFilePath;
            if (fileTableJson.has("syncpath")) {
                snbFilePath = fileTableJson.getString("syncpath");
            } else {
                snbFilePath = fileTableJson.getString("path");
            }
            setSNBFilePath(snbFilePath);
            sNoteJson.put(FILES, fileTableJson);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse sNote Files Table:" + e.getMessage());
            return false;
        } finally {
            // The column list is shared parser state, so it is reset in finally so that a later
            // call does not inherit the file-table whitelist.
            mJsonParser.setColumsList(null);
        }
        return true;
    }

    private boolean parseFileDetailsTable(long rowId, JSONObject sNoteJson,
            HashMap<String, String> fileUploadList, ArrayList<String> fileDeleteList) {
        JSONArray fileDetailJsonArr = new JSONArray();
        Cursor cursor;
        try {
            // The selection is built by string concatenation of the numeric rowId, e.g. "snb_id =
            // 42", with no selection arguments.
            cursor = mProvider.query(
                    mContract.FILEDETAIL_CONTENT_URI,
                    null, "snb_id = " + rowId, null, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "Parse(): Remote Exception:" + e.getMessage());
            return false;
        }

        if (cursor != null) {
            mJsonParser.setColumsList(DETAIL_COLUMNS);
            try {
                while (cursor.moveToNext()) {
                    JSONObject fileDetailObject = mJsonParser.toJSON(cursor);
                    // Rows that yield no whitelisted columns are skipped entirely, so they are
                    // never queued for upload or delete.
                    if (fileDetailObject.length() == 0) {
                        LOG.i(TAG, "FileDetailsTable: Unable to parse ");
                        continue;
                    }
                    int dirtyBit = cursor.getInt(cursor.getColumnIndex("dirty"));
                    int deletedBit = cursor.getInt(cursor.getColumnIndex("deleted"));
                    // Only dirty rows touch the lists. Dirty with deleted=1 goes to the delete
                    // list and is left out of the JSON. Dirty alone maps path to checksum for
                    // upload. Clean rows only go into the JSON.
                    if (dirtyBit == 1) {
                        String filepath = cursor.getString(cursor.getColumnIndex("path"));
                        if (deletedBit == 1) {
                            fileDeleteList.add(filepath);
                            continue;
                        }
                        String checkSum = cursor.getString(cursor
                                .getColumnIndex("checksum"));
                        fileUploadList.put(filepath, checkSum);
                    }
                    fileDetailJsonArr.put(fileDetailObject);
                }
                // If a JSONException occurs, the FILEDETAIL key may be missing from the JSON, yet
                // the method still reaches its true return.
                sNoteJson.put(FILEDETAIL, fileDetailJsonArr);
            } catch (JSONException e) {
                LOG.e(TAG, "Unable to parse:" + e.getMessage());
            } finally {
                cursor.close();
            }
        }
        return true;
    }

    /*
     * INSERT
     */
    @Override
    public boolean insert(String jsonString, String Key, long modifiedTime) {
        // insert builds its own operation list rather than using mOperations, so the new row and
        // its details are applied together in one batch here.
        ArrayList<String> downloadFileList = new ArrayList<String>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        JSONObject sNoteJson;

        try {
            sNoteJson = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // The file-table insert must be added first: the detail inserts take their snb_id from the
        // result at index 0 of this list.
        if (!insertFileTable(sNoteJson, Key, modifiedTime, operations)) {
            return false;
        } else {
            // Short-circuit order means the batch is applied only after all detail operations are
            // built; download paths and JSON are recorded only when the batch succeeds.
            if (!insertFileDetailTable(sNoteJson, operations, downloadFileList) || !doApplyBatch(operations)) {
                return false;
            } else {
                mFileDownloadList.put(Key, downloadFileList);
                mJsonString.put(Key, jsonString);
                return true;
            }
        }

    }

    private boolean insertFileTable(JSONObject sNoteJson, String Key, long timestamp,
            ArrayList<ContentProviderOperation> operations) {
        // Marks the call as coming from the sync adapter and scopes the row to the sync account
        // and key through query parameters.
        Uri sNoteUri = UriTool.addCallerIsSyncAdapterParameter(mContract.FILE_CONTENT_URI,
                CALLER_IS_SYNCADAPTER).buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .appendQueryParameter(PRIVATEKEY, Key)
                .build();
        ContentValues sNoteValues = createFileTableValues(sNoteJson, Key, timestamp);
        if (sNoteValues == null) {
            return false;
        } else {
            if (mAdapterName.equalsIgnoreCase("SNOTE")) {
                sNoteValues.remove("content");
                sNoteValues.remove("Tag_Content");
            }
            sNoteValues.put("deleted", 1);
            ContentProviderOperation operation = ContentProviderOperation.newInsert(sNoteUri)
                    .withValues(sNoteValues).build();
            operations.add(operation);
            return true;
        }

    }

    private ContentValues createFileTableValues(JSONObject jsonObject, String syncKey,
            long timeStamp) {
        // Maps the FILES object back to ContentValues and stamps sync metadata: sync1 gets the
        // sync key, sync2 the timestamp, and dirty and deleted both start at 0. A missing FILES
        // key or a bad value returns null, and the caller then aborts.
        ContentValues sNoteValues = null;
        mJsonParser.setColumsList(FILE_COLUMNS_DOWN);
        try {
            JSONObject sNoteJson = jsonObject.getJSONObject(FILES);
            sNoteValues = mJsonParser.fromJSON(sNoteJson);
            // This must run before syncpath is read, so that older JSON carrying only name and
            // path still yields a syncpath to record.
            convertJsonOld2New(sNoteValues);
            String snbFilePath = sNoteValues.getAsString("syncpath");
            mSNBFilePathDownloadList.put(syncKey, snbFilePath);

        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
            return null;
        } finally {
            mJsonParser.setColumsList(null);
        }
        sNoteValues.put("sync1", syncKey);
        sNoteValues.put("sync2", timeStamp);
        sNoteValues.put("dirty", 0);
        sNoteValues.put("deleted", 0);
        return sNoteValues;
    }

    /**
     * Normalises file-table values so that only syncname and syncpath remain. Example: {name:"n",
     * path:"/p"} with no syncname becomes {syncname:"n", syncpath:"/p"}. When syncname is already
     * present, name and path are simply dropped and any existing syncpath is kept.
     */
    private void convertJsonOld2New(ContentValues sNoteValues) {
        if (!sNoteValues.containsKey("syncname")) {
            String syncName = sNoteValues.getAsString("name");
            String syncPath = sNoteValues.getAsString("path");
            sNoteValues.remove("name");
            sNoteValues.remove("path");
            sNoteValues.put("syncname", syncName);
            sNoteValues.put("syncpath", syncPath);
        } else {
            sNoteValues.remove("name");
            sNoteValues.remove("path");
        }
    }

    private boolean insertFileDetailTable(JSONObject jsonObject,
            final ArrayList<ContentProviderOperation> operations, ArrayList<String> downloadFileList) {
        createFileDetailValues(
                jsonObject, downloadFileList, new PostOperationListener() {

            @Override
            public void doPost(ContentValues values) {
                Uri fileDetailUri = UriTool
                        .addCallerIsSyncAdapterParameter(
                                mContract.FILEDETAIL_CONTENT_URI,
                                CALLER_IS_SYNCADAPTER).buildUpon()
                                .build();
                // Back reference 0 fills snb_id with the id returned by the first operation in the
                // batch, which is the file-table insert that insertFileTable added first.
                operations
                        .add(ContentProviderOperation
                                .newInsert(fileDetailUri)
                                .withValueBackReference("snb_id",
                                        0).withValues(values)
                                        .build()
                                );
            }
        });
        return true;
    }

    /**
     * Walks the FILEDETAIL array and hands each converted row to the listener, which decides how
     * it becomes an operation. It returns the last row's values, or null on a JSON error; rows
     * already passed to the listener stay queued. An empty array returns null without error.
     */
    private ContentValues createFileDetailValues(JSONObject jsonObject,
            ArrayList<String> downloadFileList, PostOperationListener postOperationListener) {
        ContentValues fileDetailValues = null;
        try {
            try {
                JSONArray fileDetailList = jsonObject.getJSONArray(FILEDETAIL);
                mJsonParser.setColumsList(DETAIL_COLUMNS);

                for (int i = 0; i < fileDetailList.length(); i++) {
                    JSONObject fileDetailObj = fileDetailList.getJSONObject(i);
                    fileDetailValues = mJsonParser.fromJSON(fileDetailObj);
                    String filePath = fileDetailObj.getString("path");
                    // Empty or missing paths are left out of the download list, but the row is
                    // still written.
                    if (filePath != null && !filePath.equals("")) {
                        downloadFileList.add(filePath);
                    }
                    /* Setting Meta Data Fields */
                    fileDetailValues.put("dirty", 0);
                    fileDetailValues.put("deleted", 0);

                    // The listener decides how snb_id is set. insert relies on a batch back
                    // reference, while update already knows the row id.
                    postOperationListener.doPost(fileDetailValues);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                LOG.e(TAG, "Unable to create File Detail Values");
                return null;
            }
        } finally {
            mJsonParser.setColumsList(null);
        }

        return fileDetailValues;
    }

    /*
     * UPDATE THIS CALLER IS SYNCADAPTER shall be added during update
     */

    @Override
    public boolean update(String jsonString, long timeStamp, long rowId, String syncKey) {
        // Unlike insert, nothing is written here. Operations are only queued on mOperations, and
        // they take effect when doApplyBatch() runs later.
        ArrayList<String> downloadFileList = new ArrayList<String>();
        JSONObject sNoteJson;
        try {
            sNoteJson = (JSONObject) new JSONTokener(jsonString).nextValue();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (!updateFileTable(sNoteJson, syncKey, timeStamp, rowId)) {
            return false;
        } else {
            if (!updateFileDetailTable(sNoteJson, rowId, downloadFileList)) {
                return false;
            } else {
                mFileDownloadList.put(syncKey, downloadFileList);
                mJsonString.put(syncKey, jsonString);
                return true;
            }
        }

    }

    private boolean updateFileTable(JSONObject jsonObject, String syncKey, long timeStamp,
            long rowId) {
        // Targets the existing row by id and adds the same sync-adapter, account and key
        // parameters as insert.
        Uri sNoteUri = ContentUris.withAppendedId(mContract.FILE_CONTENT_URI, rowId);
        sNoteUri = UriTool.addCallerIsSyncAdapterParameter(sNoteUri, CALLER_IS_SYNCADAPTER)
                .buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .appendQueryParameter(PRIVATEKEY, syncKey)
                .build();

        /* Step 1: Update File Table */
        ContentValues sNoteValues = createFileTableValues(jsonObject, syncKey, timeStamp);
        if (sNoteValues == null) {
            return false;
        } else {
            if (mAdapterName.equalsIgnoreCase("SNOTE")) {
                sNoteValues.remove("content");
                sNoteValues.remove("Tag_Content");
            }
            // For folders, the old syncpath is read from the provider before the update is queued.
            // A changed path is then renamed on disk, so the directory follows the new path.
            int isFolder = sNoteValues.getAsInteger("IsFolder");
            if (isFolder == 1) {
                Cursor cursor = null;
                try {
                    cursor = mProvider.query(sNoteUri, new String[] {
                        "syncpath",
                    }, null, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String oldFolderPath = cursor.getString(cursor
                                .getColumnIndex("syncpath"));
                        String newFolderPath = sNoteValues.getAsString("syncpath");
                        if (oldFolderPath.equals(newFolderPath) != true) {
                            File oldFolder = new File(oldFolderPath);
                            File newFolder = new File(newFolderPath);
                            // A failed rename is only logged. The row update is still queued, so
                            // the stored path and the disk can then differ.
                            boolean isRenameSuccess = oldFolder.renameTo(newFolder);
                            if (!isRenameSuccess) {
                                LOG.i(TAG, "Folder " + oldFolderPath + " could not be renamed");
                            }
                        }
                    }
                    cursor.close();
                }
            }
            ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(sNoteUri)
                    .withValues(sNoteValues).build();
            mOperations.add(updateOperation);

            Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                    mContract.FILEDETAIL_CONTENT_URI, CALLER_IS_SYNCADAPTER).buildUpon().build();

            // Every detail row of this note is deleted and then re-inserted from the JSON. Because
            // this delete is queued before updateFileDetailTable adds its inserts, the new rows
            // survive the batch.
            ContentProviderOperation deleteOperation = ContentProviderOperation.newDelete(fileDetailUri)
                    .withSelection("snb_id=" + rowId, null).build();

            mOperations.add(deleteOperation);
            return true;
        }

    }

    private boolean updateFileDetailTable(JSONObject jsonObject, final long rowId,
            ArrayList<String> downloadFileList) {
        createFileDetailValues(
                jsonObject, downloadFileList, new PostOperationListener() {

            @Override
            public void doPost(ContentValues values) {
                // The file row already exists, so its id is set directly and no back reference is
                // needed.
                values.put("snb_id", rowId);
                Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                        mContract.FILEDETAIL_CONTENT_URI, CALLER_IS_SYNCADAPTER)
                        .buildUpon().build();
                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(fileDetailUri).withValues(values).build();
                mOperations.add(operation);
            }
        });
        return true;
    }

    /*
     * DO APPLY BATCH
     */
    @Override
    public boolean doApplyBatch() {
        // Runs every operation queued by update calls on the shared list.
        return doApplyBatch(mOperations);
    }

    /*
     * DELETE
     */
    @Override
    public void delete(Uri uri, long rowId, String selection, String syncKey) throws RemoteException {
        // Adds the sync-adapter flag as a plain "true" query parameter rather than through
        // UriTool, and does not include the key parameter.
        Uri sNoteUri = ContentUris.withAppendedId(mContract.FILE_CONTENT_URI, rowId).buildUpon()
                .appendQueryParameter(CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();

        // Detail rows are removed first, while the file row they point to still exists. Both
        // deletes run straight away on the provider, not as a batch.
        Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                mContract.FILEDETAIL_CONTENT_URI, CALLER_IS_SYNCADAPTER).buildUpon().build();
        /* Step 1: delete from File Detail */
        mProvider.delete(fileDetailUri, "snb_id = " + rowId, null);
        /* Step 2: Delete from File */
        mProvider.delete(sNoteUri, null, null);
    }

    /* Interface */
    public interface PostOperationListener {
        /**
         * Receives each detail row's ContentValues from createFileDetailValues, so insert and
         * update can build different operations from the same parsing loop.
         */
        public void doPost(ContentValues values);
    }

}
