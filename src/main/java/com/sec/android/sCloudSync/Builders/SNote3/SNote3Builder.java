/*
 * Converts note entries between the local content provider and a JSON document with a FILES object
 * and a FILEDETAIL array, in both directions. parse reads a file-table row and its detail rows
 * into JSON for upload, and collects the files to upload and to delete on the server. insert turns
 * server JSON into a file insert plus detail inserts and hands them to doApplyBatch at once;
 * update instead queues its operations in mOperations until doApplyBatch() is called. Each call
 * leaves its results in fields, mostly keyed by permakey, for the caller to read afterwards.
 * Before each conversion mJsonParser gets the column list it needs, and a finally block always
 * resets it to null.
 */
package com.sec.android.sCloudSync.Builders.SNote3;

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
import com.sec.android.sCloudSync.Constants.SNote3Contract;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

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

public class SNote3Builder extends AbstractBuilder {

    static final String TAG = "SNoteBuilder";

    /**
     * Columns copied between a file-table row and the FILES object in both directions; syncpath is
     * read back from the result on both paths.
     */
    private static final String[] FILE_COLUMNS_DOWN = {
            "syncpath",
            "syncname",
            "ModifiedTime",
            "FileSize",
            "HasFavorites",
            "HasVoiceRecord",
            "HasTag",
            "TemplateType",
            "CoverType",
            "IsFolder",
            "InnerNoteCount",
            "account_name",
            "account_type"
    };

    /**
     * Only these two columns go into each FILEDETAIL entry; dirty and deleted are read straight
     * from the cursor, and spd_id is set when each operation is built.
     */
    private static final String[] DETAIL_COLUMNS = {
            "checksum",
            "path"
    };

    private static final String FILES = "FILES";
    private static final String FILEDETAIL = "FILEDETAIL";
    private static final String PRIVATEKEY = "privatekey";
    private static final String FILENAME = "filename";
    /**
     * Query parameter name passed to UriTool when building sync-adapter URIs; deleteByRowId
     * appends it itself with the value "true".
     */
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Maps a detail path to its checksum for dirty, not-deleted detail rows; parse replaces it
     * only after both tables parsed.
     */
    private Map<String, String> mFileUploadList = new HashMap<String, String>();
    /**
     * Holds the syncpath of the last row parseFileTable converted; a later failure in parse does
     * not clear it.
     */
    private String mSNBFilePath = null;
    /**
     * Maps permakey to the syncpath from server JSON; filled in createFileTableValues, before any
     * operation is applied, so an entry stays even if the insert or update then fails.
     */
    private final Map<String, String> mSNBFilePathDownloadList = new HashMap<String, String>();
    /**
     * Paths of detail rows that are both dirty and deleted; parse replaces it only on success.
     */
    private List<String> mServerFileDeleteList = new ArrayList<String>();
    private final Map<String, List<String>> mFileDownloadList = new HashMap<String, List<String>>();
    /**
     * Operations queued by update across calls and applied by doApplyBatch(); getOperations
     * returns this same list, not a copy.
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
    /**
     * Raw server JSON for each permakey whose insert or update got through.
     */
    private final Map<String, String> mJsonString = new HashMap<String, String>();

    public SNote3Builder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
    }

    
    /**
     * Returns the live map, so entries from earlier insert and update calls stay visible until the
     * caller removes them.
     */
    public Map<String, List<String>> getFileDownloadList() {
        return this.mFileDownloadList;
    }
    
    public ArrayList<ContentProviderOperation> getOperations() {
        return mOperations;
    }
    
    public Map<String, String> getFileUploadList() {
        return mFileUploadList;
    }
    
    /**
     * Private because only parse replaces the upload list, and only after both tables parsed.
     */
    private void setFileUploadList(Map<String, String> value) {
        this.mFileUploadList = value;
    }
    
    public List<String> getServerFileDeleteList() {
        return mServerFileDeleteList;
    }
    
    private void setServerFileDeleteList(List<String> value) {
        this.mServerFileDeleteList = value;
    }
    
    public String getSNBFilePath() {
        return mSNBFilePath;
    }
    
    private void setSNBFilePath(String value) {
        this.mSNBFilePath = value;
    }
    
    public Map<String, String> getSNBFilePathDownloadList() {
        return mSNBFilePathDownloadList;
    }

    public Map<String, String> getjsonString() {
        return mJsonString;
    }

    /**
     * Returns the JSON text for one local row, or null when the file row cannot be converted,
     * opening the extract URI fails, or the detail query throws.
     */
    @Override
    public String parse(Cursor cursor, long rowid, String syncKey) {
        HashMap<String, String> fileUploadListMap = new HashMap<String, String>();
        ArrayList<String> serverFileDeleteList = new ArrayList<String>();
        JSONObject json = new JSONObject();

        if (!parseFileTable(cursor, json, rowid)) {
            return null;
        }

        String snbFilePath = getSNBFilePath();

        if (snbFilePath != null) {
            // The URI carries the sync path and the sync key as query parameters; the descriptor
            // is opened and closed without being read, so only the open and its failure matter.
            Uri SNBFileUri = SNote3Contract.EXTRACTSNB_CONTENT_URI.buildUpon()
                    .appendQueryParameter(FILENAME, snbFilePath)
                    .appendQueryParameter(PRIVATEKEY, syncKey)
                    .build();
            try {
                ParcelFileDescriptor SNBFile = mProvider.openFile(SNBFileUri, null);
                if (SNBFile != null) {
                    SNBFile.close();
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException and RemoteException abort parse with null, while an
                // IOException from close is only printed and parsing continues.
                LOG.e(TAG, "FileNotFoundException occurs from provider : " + syncKey);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Upload and delete lists are built in locals and stored only when this succeeds, so a
        // failed parse keeps the previous lists.
        if (!parseFileDetailsTable(rowid, json, fileUploadListMap, serverFileDeleteList)) {
            return null;
        }
        setFileUploadList(fileUploadListMap);
        setServerFileDeleteList(serverFileDeleteList);
        return json.toString();
    }

    /**
     * Converts the cursor's current row into the FILES object and records its syncpath in
     * mSNBFilePath.
     */
    private boolean parseFileTable(Cursor cursor, JSONObject json, long rowid) {
        mJsonParser.setColumsList(FILE_COLUMNS_DOWN);

        try {
            JSONObject fileTableJson = mJsonParser.toJSON(cursor);
            // getString throws JSONException when syncpath is absent, which makes this method
            // return false and parse return null.
            String snbfullpath = fileTableJson.getString("syncpath");
            setSNBFilePath(snbfullpath);
            json.put(FILES, fileTableJson);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse sNote Files Table:" + e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        return true;
    }

    /**
     * Queries every detail row of the file row; rowid 42 gives the selection "spd_id = 42".
     * Returns false only on RemoteException, and a null cursor returns true without adding a
     * FILEDETAIL key.
     */
    private boolean parseFileDetailsTable(long rowid, JSONObject json,
            HashMap<String, String> serverFileInfo, 
            ArrayList<String> serverFileDeleteList) {
        JSONArray fileDetailJsonArr = new JSONArray();
        Cursor cursor = null;

        try {
            String selection = "spd_id" +
                    " = " + rowid;

            cursor = mProvider.query(
                    SNote3Contract.FILEDETAIL_CONTENT_URI, null,
                    selection, null, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "Parse(): Remote Exception:" + e.getMessage());
            return false;
        }
        if (cursor == null) {
            return true;
        }
        mJsonParser.setColumsList(DETAIL_COLUMNS);
        try {
            while (cursor.moveToNext()) {
                // parse the row
                JSONObject fileDetailObject = mJsonParser.toJSON(cursor);
                // An empty object means none of DETAIL_COLUMNS yielded a value; the row is skipped
                // along with its dirty and deleted state.
                if (fileDetailObject.length() == 0) {
                    LOG.i(TAG, "FileDetailsTable: Unable to parse ");
                    continue;
                }
                
                // The query used a null projection, so dirty and deleted are present in the cursor
                // even though they are not in DETAIL_COLUMNS.
                int isDirty = cursor.getInt(cursor.getColumnIndex("dirty"));
                int isDeleted = cursor.getInt(cursor.getColumnIndex("deleted"));

                // dirty=1, deleted=0 puts path to checksum into serverFileInfo and keeps the row;
                // dirty=1, deleted=1 adds the path to the delete list and leaves the row out of
                // the array; dirty=0 only keeps the row.
                if (isDirty == 1) {
                    String filePath = cursor.getString((cursor.getColumnIndex("path")));
                    
                    if (isDeleted == 1) {
                        // deleted files are only removed from the server, not sent in the detail list
                        serverFileDeleteList.add(filePath);
                        continue;
                    } else {
                        String chksum =  cursor.getString((cursor.getColumnIndex("checksum")));
                        serverFileInfo.put(filePath, chksum);
                    }
                }
                fileDetailJsonArr.put(fileDetailObject);
            }
            json.put(FILEDETAIL, fileDetailJsonArr);
        } catch (JSONException e) {
            // A JSONException here is logged, yet the method still returns true, so parse returns
            // the JSON as built so far.
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
        } finally {
            // The cursor is closed whether or not a JSONException occurred.
            cursor.close();
        }
        return true;
    }

    /**
     * Builds the file insert first and the detail inserts after it in one local list, then hands
     * the whole list to doApplyBatch, separate from mOperations.
     */
    @Override
    public boolean insert(String jsonString, String permakey, long timestamp) {

        ArrayList<String> downloadFileList = new ArrayList<String>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        JSONObject jsondata;
        try {
            jsondata = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }

        if (!insertFileTable(jsondata, permakey, timestamp, operations)) {
            return false;
        }
        // Because of the short-circuit, the batch is applied only if building the detail
        // operations returned true.
        if (!insertFileDetailTable(jsondata,operations, downloadFileList) || !doApplyBatch(operations)) {
            return false;
        }
        // Recorded only after the batch call returned true; a second insert with the same permakey
        // replaces the earlier list.
        mFileDownloadList.put(permakey, downloadFileList);

        mJsonString.put(permakey, jsonString);

        return true;
    }
    
    /**
     * The file-table URI carries the sync-adapter flag, the account name and type, and the
     * permakey as privatekey.
     */
    private boolean insertFileTable(JSONObject jsondata, String permakey,
            long timestamp, ArrayList<ContentProviderOperation> operations) {
        Uri fileUri = SNote3Contract.FILE_CONTENT_URI;
        fileUri = UriTool.addCallerIsSyncAdapterParameter(fileUri, CALLER_IS_SYNCADAPTER)
                .buildUpon().appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .appendQueryParameter(PRIVATEKEY, permakey).build();

        ContentValues data = createFileTableValues(jsondata, permakey, timestamp);
        if (data == null) {
            return false;
        }
        data.put("deleted", 1);

        // This insert must stay at index 0 of operations, because every detail insert
        // back-references that index for its spd_id.
        operations.add(ContentProviderOperation.newInsert(fileUri)
                    .withValues(data).build());
        return true;
    }

    /**
     * Converts the FILES object to ContentValues and adds sync1 = permakey, sync2 = timestamp and
     * dirty and deleted set to 0; returns null on a JSON error.
     */
    private ContentValues createFileTableValues(JSONObject json, String permakey,
                     long timestamp) {
        ContentValues data = null;
        mJsonParser.setColumsList(FILE_COLUMNS_DOWN);
        try {
            JSONObject fileTableJson = json.getJSONObject(FILES);
            data = mJsonParser.fromJSON(fileTableJson);
            String filePath = data.getAsString("syncpath");
            mSNBFilePathDownloadList.put(permakey, filePath);
        } catch (JSONException e) {
            LOG.e (TAG, "Unable to parse:" + e.getMessage());
            return null;
        } finally {
            mJsonParser.setColumsList(null);
        }

        data.put("sync1", permakey);
        data.put("sync2", timestamp);

        data.put("dirty",
                0);
        data.put("deleted",
                0);
        return data;
    }
    
    /**
     * Each detail entry becomes an insert whose spd_id comes from the result of operation 0, the
     * new file row, so the details attach to it; returns true whatever createFileDetailValues
     * returns.
     */
    private boolean insertFileDetailTable(JSONObject jsondata,  ArrayList<ContentProviderOperation> operations,
            ArrayList<String> downloadFileList) {

        createFileDetailValues(jsondata, downloadFileList, new  PostOperationListener() {
            @Override
            public void doPost(ContentValues value) {
                Uri fileDetailUri = SNote3Contract.FILEDETAIL_CONTENT_URI;
                fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(fileDetailUri,
                        CALLER_IS_SYNCADAPTER).buildUpon().build();
                operations.add(ContentProviderOperation.newInsert(fileDetailUri)
                        .withValueBackReference("spd_id", 0)
                        .withValues(value).build());
            }
        });
        return true;
    }

    /**
     * Builds the file detail values from the JSONObject passed as the argument.
     * 
     * @param jsondata JSONObject that contains the values in json format
     * @param downloadFileList list of file path of files to be downloaded from server
     * @param postOperationListener called with the values of each file detail entry, so that
     *                              the caller can construct the operation for it
     * 
     * @return the values of the last entry, or null if the JSON could not be parsed
     */
    private ContentValues createFileDetailValues(JSONObject jsondata, ArrayList<String> downloadFileList,
            PostOperationListener postOperationListener) {
        ContentValues values = null;
        // now the values in fileDetailList in JSONArray
        JSONArray fileDetailList = null;
        try {
            JSONObject fileDetailObj ;
            fileDetailList = jsondata.getJSONArray(FILEDETAIL);
            mJsonParser.setColumsList(DETAIL_COLUMNS);

            // Every entry is posted to the listener, but only non-empty paths go to the download
            // list; entries with paths "a" and "" post two operations and add just "a".
            for (int rows = 0; rows < fileDetailList.length(); rows++) {
                fileDetailObj = fileDetailList.getJSONObject(rows);
                values = mJsonParser.fromJSON(fileDetailObj);
                // getString throws when path is missing, ending the loop; operations posted for
                // earlier entries stay in the caller's list.
                String filePath = fileDetailObj.getString("path");
                if (filePath != null && !filePath.equals("")) {
                    downloadFileList.add(filePath);
                }
                // Zero dirty and deleted keep rows written from the server out of the upload and
                // delete lists on the next parse.
                values.put("dirty",
                        0);
                values.put("deleted",
                        0);
                postOperationListener.doPost(values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "Unable to create File Detail Values");
            values = null;
        } finally {
            mJsonParser.setColumsList(null);
        }
        return values;
    }

    /**
     * Interface to be implemented by code requiring object of type ContentValues on the fly.
     */
    public interface PostOperationListener {
        public void doPost(ContentValues values);
    }

    /**
     * When using this method as stated in the interface definition, row in the db executing the
     * update must have a ID.
     */
    @Override
    public boolean update(String jsonString, long timeStamp, final long rowid, String permaKey) {

        ArrayList<String> downloadFileList = new ArrayList<String>();
        JSONObject jsondata;
        try {
            jsondata = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }

        if(!updateFileTable(jsondata, permaKey, timeStamp, rowid)) {
            return false;
        }
        if (!updateFileDetailTable(jsondata, rowid, downloadFileList)) {
            return false;
        }
        mFileDownloadList.put(permaKey, downloadFileList);

        mJsonString.put(permaKey, jsonString);
        return true;
    }
    
    
    /**
     * Queues an update of the file row, addressed by rowid, and a delete of all its detail rows.
     */
    private boolean updateFileTable(JSONObject jsondata, String permakey, long timestamp, long rowid) {
        Uri fileUri = ContentUris.withAppendedId(SNote3Contract.FILE_CONTENT_URI, rowid);
        fileUri = UriTool.addCallerIsSyncAdapterParameter(fileUri, CALLER_IS_SYNCADAPTER)
                .buildUpon().appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .appendQueryParameter(PRIVATEKEY, permakey).build();

        ContentValues data = createFileTableValues(jsondata, permakey, timestamp);
        if (data == null) {
            return false ;
        } else {
            // a renamed folder is moved on disk to its new sync path
            if (data.getAsInteger("IsFolder").intValue() == 1) {
                Cursor cursor = null;
                try {
                    // The stored row is still unchanged because its update is only queued, so this
                    // reads the old syncpath to compare with the new one.
                    cursor = mProvider.query(fileUri,
                            new String[]{"syncpath"},
                            null, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String initialFilePath = cursor.getString(cursor.getColumnIndex("syncpath"));
                        String finalFilePath = data.getAsString("syncpath");

                        // Old path /a/F and new /a/G rename the folder on disk; a failed rename is
                        // only logged and the update is still queued.
                        if (!initialFilePath.equals(finalFilePath)) {
                            File sourceFile = new File(initialFilePath);
                            File destFile = new File(finalFilePath);
                            boolean res = sourceFile.renameTo(destFile);
                            if (!res)
                                LOG.i(TAG, "Folder " + initialFilePath + " could not be renamed");
                        }
                    }
                    cursor.close();
                }
            }
            Uri fileDetailUri = SNote3Contract.FILEDETAIL_CONTENT_URI;
            fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(fileDetailUri,
                    CALLER_IS_SYNCADAPTER).buildUpon().build();
            // The delete of the old detail rows is queued right after the file update and before
            // updateFileDetailTable appends fresh inserts, so within the batch old details go
            // before new ones arrive.
            mOperations.add(ContentProviderOperation.newUpdate(fileUri).withValues(data).build());
            String selection = "spd_id" + "=" + rowid;
            mOperations.add(ContentProviderOperation.newDelete(fileDetailUri)
                    .withSelection(selection, null)
                    .build());
        }
        return true;
    }
    

    /**
     * The file row already exists, so spd_id is set to rowid directly instead of a back reference;
     * these inserts follow the delete queued by updateFileTable.
     */
    private boolean updateFileDetailTable(JSONObject jsondata, final long rowid, ArrayList<String> downloadFileList) {
        createFileDetailValues(jsondata, downloadFileList, new PostOperationListener() {
            @Override
            public void doPost(ContentValues values) {
                values.put("spd_id", rowid);
                Uri fileDetailUri = SNote3Contract.FILEDETAIL_CONTENT_URI;
                fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(fileDetailUri,
                        CALLER_IS_SYNCADAPTER).buildUpon().build();
                mOperations.add(ContentProviderOperation.newInsert(fileDetailUri).withValues(values).build());
            }
        });
        return true;
    }

    /**
     * Applies everything update has queued so far, across calls; this method does not empty
     * mOperations.
     */
    @Override
    public boolean doApplyBatch() {
        return doApplyBatch(mOperations);
    }

    /**
     * The URI, selection and permakey arguments are not used; only rowid selects what is deleted.
     */
    @Override
    public void delete(Uri deleteuri, long rowid, String selection, String permakey)
            throws RemoteException {
        deleteByRowId(rowid);
    }

    /**
     * Deletes the detail rows first and then the file row, as two separate provider calls, not one
     * batch; a RemoteException from the first skips the second and propagates to the caller.
     */
    private void deleteByRowId(long rowid) throws RemoteException {
        Uri SNBFileUri = ContentUris.withAppendedId(SNote3Contract.FILE_CONTENT_URI, rowid)
                .buildUpon()
                .appendQueryParameter(CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();
        Uri fileDetailUri = SNote3Contract.FILEDETAIL_CONTENT_URI;
        fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(fileDetailUri,
                CALLER_IS_SYNCADAPTER).buildUpon().build();

        String selection = "spd_id" + " = " + rowid;
        mProvider.delete(fileDetailUri, selection, null);
        mProvider.delete(SNBFileUri, null, null);
    }

}
