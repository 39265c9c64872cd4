/*
 * Syncs note records between a local content provider and a cloud key-value store, and moves each
 * note's attached files to and from a server folder named after the record key. The base adapter
 * drives the sync, and this class supplies column names, selections and filtering, and adds file
 * transfer around the record upload and download. The SNoteBuilder held in mBuilder is the shared
 * state: it fills the upload, delete and download file lists, the SNB paths, the JSON strings and
 * the batched operations that the methods here read. Before sync, prepareSync clears leftover SNB
 * files; on upload, files go first and records follow only if every file went up. On download,
 * updateLocalDb fetches files, drops operations for records whose files failed, and then applies
 * the batch.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SNote.SNoteBuilder;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SNoteContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.ORSConstants;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SNoteSyncAdapter extends AbstractSyncAdapter {
    private static final String TAG = "SNoteSyncAdapter";
    private static final String CHECKSUM = "checksum";
    /**
     * Server root for attached files. Each record's files go under root + key + "/", so key "abc"
     * and file "x.png" give "/storage/sdcard0/SNote/abc/x.png".
     */
    private static final String SERVER_SNOTE_FOLDER = "/storage/sdcard0/SNote/";
    private static final String PRIVATEKEY = "privatekey";
    private static final String SLASH = "/";
    private static final String FILENAME = "filename";
    private static final String TIMESTAMP = "timestamp";
    private static final String JSON = "json";
    /**
     * A 1 MiB read buffer shared by all instances because it is static. handleSetList reads each
     * local file through it in chunks of at most this size.
     */
    private static byte[] mData = new byte[1024 * 1024];
    /**
     * Constant values that set dirty=1. They are used to flag every file detail row of a note at
     * once.
     */
    private static final ContentValues DIRTY_VALUES = new ContentValues();
    /**
     * Staging folder under the app's data directory. Files for records that already exist locally
     * are downloaded here before they are written through the provider.
     */
    private final String TEMP_FOLDER;

    private SNoteContract mContract;

    static {
        DIRTY_VALUES.put("dirty", 1);
    }

    public SNoteSyncAdapter(Context context) {
        // The service manager gets the same container id string that getCid returns, so record and
        // file calls address one container.
        super(context, new SCloudServiceManager(context, "YOUR_SNOTE_CID", true));
        mContract = SNoteContract.getInstance(context);
        this.TEMP_FOLDER = getContext().getApplicationInfo().dataDir + "/files/temp/";
    }

    @Override
    protected String getTag() {
        return TAG;
    }


    @Override
    protected String getSyncAdapterName() {
        return "SNOTE";
    }

    @Override
    protected Uri getContentUri() {
        return mContract.FILE_CONTENT_URI;
    }

    @Override
    protected String getLocalUpdatesSelection() {
        // Builds "account_name = ? AND account_type = ? AND dirty = 1". The two placeholders are
        // filled in this order by getLocalUpdatesSelectionArgs.
        return new StringBuilder(getAccountName()).append(" = ?")
                .append(" AND ").append(getAccountType()).append(" = ?")
                .append(" AND ").append(getDirtyColumnName()).append(" = 1").toString();
    }

    @Override
    protected String[] getLocalUpdatesSelectionArgs() {
        return new String[] {getAccount().name, getAccount().type};
    }

    @Override
    protected String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    protected String getKeyColumnName() {
        return "sync1";
    }

    @Override
    protected String getTimeStampColumnName() {
        return "sync2";
    }

    @Override
    protected String getIdColumnName() {
        return "_id";
    }

    @Override
    protected String getDirtyColumnName() {
        return "dirty";
    }

    @Override
    protected String getCallerSyncAdapter() {
        return SNoteContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    protected String getAccountName() {
        return "account_name";
    }

    @Override
    protected String getCid() {
        return "YOUR_SNOTE_CID";
    }

    @Override
    protected String getAccountType() {
        return "account_type";
    }

    @Override
    protected String[] getProjection() {
        // removePreSyncedRecords looks each column up by name, so the order here can change
        // without breaking it.
        return new String[] { getIdColumnName(), getKeyColumnName(), getTimeStampColumnName(),
                getDeletedColumnName(), getDirtyColumnName() };
    }

    @Override
    protected boolean prepareSync() throws SyncException {
        // Always returns true, because clearGarbage ignores its errors and never reports a
        // failure.
        return clearGarbage();

    }

    private boolean clearGarbage() {
        // Opening this special URI asks the provider to delete all SNB files. The returned
        // descriptor is not used, and any exception is only printed so the sync still proceeds.
        Uri deleteAllSnbUri = mContract.DELETEALLSNB_CONTENT_URI.buildUpon().build();
        try {
            getProvider().openFile(deleteAllSnbUri, null);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected boolean checkUploadLimit(long uploadsize, long totalSize, long currentCount) {
        // Sizes are ignored. The only limit is the count, for example currentCount 3 with
        // totalSize 5 allows the upload, and 5 with 5 does not.
        return currentCount < totalSize;
    }

    @Override
    protected Map<String, KVSItem> getServerUpdates() throws SyncException {
        // When the app-support URI reports an application containing "TMEMO2", every server key
        // without "_TMEMO2" is dropped. For example, keys "a" and "b_TMEMO2" leave only
        // "b_TMEMO2". Keys are gathered first and removed after the loop, because removing while
        // iterating entrySet would throw ConcurrentModificationException.
        Map<String, KVSItem> result = super.getServerUpdates();
        Map<String, KVSItem> itemsToBeRemoved = new HashMap <String, KVSItem>();
        if(result != null && !result.isEmpty()) {
            String adapterName = AppTool.getSupportedApplication(getProvider(), getAppSupportUri());
            if(adapterName != null) {
                if(adapterName.contains("TMEMO2")) {
                    // TMemo2 is supported: keep only the TMemo2 records
                    for(Map.Entry<String, KVSItem> entry : result.entrySet()) {
                        if(!entry.getKey().contains("_TMEMO2")) {
                            itemsToBeRemoved.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
        if(!itemsToBeRemoved.isEmpty()) {
            Set<String> items = itemsToBeRemoved.keySet();
            for(String item : items) {
                result.remove(item);
            }
        }
        return result;
    }

    @Override
    protected String generateKey(Long rowId, Cursor cursor) throws SyncException {
        // Appends "_TMEMO2" to the base key when the row's path contains "/tmemo/" or "/TMemo/",
        // which is the suffix getServerUpdates filters on. Base key "k1" with path
        // ".../TMemo/n.snb" becomes "k1_TMEMO2". Because getSyncAdapterName always returns
        // "SNOTE", the condition only depends on the cursor having a "path" column.
        String result    = super.generateKey(rowId, cursor);
        int pathIdx      = cursor.getColumnIndex("path");
    
        if(pathIdx >= 0  && getSyncAdapterName().equals("SNOTE")) {
            String path = cursor.getString(cursor.getColumnIndex("path"));
            
            if(path != null && (path.contains("/tmemo/") || path.contains("/TMemo/")) ) {
                result = result + "_" + "TMEMO2";
            }
        }
        return result;
    }

    @Override
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {

        // Handles server records whose keys already exist locally. Local rows at least as new as
        // the server copy are reconciled here before the base class does its own removal.
        if (uServerRecords != null && !uServerRecords.isEmpty()) {

            Set<String> keyset = uServerRecords.keySet();

            // Building where clause "Key" in ('1','23','4' ... )
            StringBuilder where = new StringBuilder((keyset.size() + 1) * 260);
            where.append(getKeyColumnName()).append(" IN (");
            // The builder capacity assumes about 260 characters per key. The key text itself is
            // written by AppTool.appendIds.
            AppTool.appendIds(where, keyset);
            where.append(')');

            // The caller-is-sync-adapter flag and the account name and type are added to the URI.
            // The same URI scopes both the query and the delete further down.
            Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(getContentUri(),
                    getCallerSyncAdapter()).buildUpon()
                    .appendQueryParameter(getAccountName(), getAccount().name)
                    .appendQueryParameter(getAccountType(), getAccount().type).build();
            Cursor preCursor;
            try {
                preCursor = getProvider().query(uriFromSyncAdapter, getProjection(),
                        where.toString(), null, null);
            } catch (RemoteException e) {
                LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query " + e.getMessage());
                return false;
            }
            if (preCursor == null) {
                LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
                return false;
            }
            // With no matching rows the cursor is closed here, and control still reaches the super
            // call, so the method returns true.
            if (!preCursor.moveToFirst()) {
                preCursor.close();
                LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
            }
            else
            {
                int id_index = preCursor.getColumnIndex(getIdColumnName());
                int key_index = preCursor.getColumnIndex(getKeyColumnName());
                int time_index = preCursor.getColumnIndex(getTimeStampColumnName());
                int dirtyIndex = preCursor.getColumnIndex(getDirtyColumnName());
                int deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());

                do {
                    int id = preCursor.getInt(id_index);
                    // The timestamp column holds the modification time last uploaded to the
                    // server. It is compared against the server item's timestamp.
                    long modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
                    String key = preCursor.getString(key_index);
                    int dirtyField = preCursor.getInt(dirtyIndex);
                    int deletedField = preCursor.getInt(deletedIndex);

                    KVSItem serverItem = uServerRecords.get(key);
                    if (serverItem != null)
                    {

                        // Local record is at least as recent as the server one
                        if (modifiedTimeUploadedtoServer >= serverItem.getTimeStamp()) {
                            // The server deleted the note but the local copy is at least as new.
                            // All file detail rows of this note get dirty=1, the flag
                            // handleSetList clears after a file uploads.
                            if (serverItem.isDeleted()) {
                                Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                                        mContract.FILEDETAIL_CONTENT_URI,
                                        getCallerSyncAdapter()).buildUpon().build();

                                int count = getContext().getContentResolver().update(fileDetailUri, DIRTY_VALUES,
                                        "snb_id = " + id, null);

                                LOG.f(getTag(), "UPDATE Detail DIRTY, Key : " + key + ", count : " + count);
                            }
                            // A row that is not dirty but flagged deleted is removed outright,
                            // first the note row by key and then its file detail rows by snb_id. A
                            // RemoteException is only printed.
                            if (dirtyField == 0 && deletedField == 1) {
                                try {
                                    getProvider().delete(
                                            uriFromSyncAdapter,
                                            getKeyColumnName() + "='"
                                                    + key + "'", null);

                                    Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                                            mContract.FILEDETAIL_CONTENT_URI,
                                            getCallerSyncAdapter()).buildUpon().build();
                                    getContext().getContentResolver().delete(fileDetailUri,
                                            "snb_id='" + id + "'", null);

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // A key returned by the query that is not in the server map is only
                        // logged.
                        LOG.i(TAG, "Sync Broken : There is a duplicated record on Local.");

                    }
                } while (preCursor.moveToNext());
                preCursor.close();

            }
            // The base removal runs after the local cleanup. Once the map is non-empty, the method
            // returns true unless the query itself failed.
            super.removePreSyncedRecords(uServerRecords);
            return true;
        }
    
        // A null or empty map returns false without calling the base class.
        return false;
    }

    @Override
    public boolean doUpdateDelete(KVSItem item, RecordItem record, SyncStats stats) {
        // For a deleted record, a RemoteException resets the last sync time and returns false. For
        // an update, a null value or a failed update is only logged and the method still returns
        // true.
        if (record.isDeleted()) {
            try {
                mBuilder.delete(null, item.getID(), null, record.getKEY());
                stats.numDeletes++;
            } catch (RemoteException e) {
                e.printStackTrace();
                resetLastSyncTime();
                return false;
            }
    
        } else if (record.getValue() == null
                || !mBuilder.update(record.getValue(), record.getTimeStamp(), item.getID(),
                        record.getKEY())) {
            LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
        } else {
            stats.numUpdates++;
        }
        return true;
    }

    @Override
    public void updatetoServer(List<RecordSetItem> setList, List<RecordBase> deleteList) throws SyncException,
            RemoteException {

        // File transfer needs mounted external storage. Without it, nothing is uploaded and the
        // sync fails with SDCARD_NOT_MOUNTED.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new SyncException(Exceptions.CODE.SDCARD_NOT_MOUNTED);
        }

        // Records are sent through the base class only when every file upload succeeded. If any
        // upload failed, the record upload is skipped for this pass.
        if(!handleSetList(setList)) {
            super.updatetoServer(setList, deleteList);
        }
    }

    @Override
    protected boolean handleDeleteList(List<RecordBase> deleteList, List<RecordSetItem> setList) throws SyncException,
            RemoteException  {

        // Works in one of two modes. With a delete list, all server files of each deleted note are
        // removed. Otherwise, files the builder marked as removed are deleted from each uploaded
        // note's folder. Returns true if any server delete failed.
        Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                mContract.FILEDETAIL_CONTENT_URI,
                getCallerSyncAdapter()).buildUpon().build();
        boolean hasDeleteFailed = false;
        // Paths the builder collected as removed from notes being uploaded. These are used only in
        // the second mode.
        List<String> fileDeleteList = ((SNoteBuilder)mBuilder).getServerFileDeleteList();

        if(deleteList != null && !deleteList.isEmpty()) {
            ORSResponse fileDeleteResponse = null;
            StringBuilder where = new StringBuilder();
            String[] projection = new String[]{
                    "path"
            };

            for (RecordBase deleteItem : deleteList) {
                // The local row id comes from mLocalChangedRecords by key, and is used to find the
                // note's file detail rows.
                Long id = mLocalChangedRecords.get(deleteItem.getKEY());
                Cursor cursor = getProvider().query(fileDetailUri, projection, "snb_id = " + id, null, null);
                if(cursor != null) {
                    boolean fileDelSuccess = false;
                    where.setLength(0);
                    where.append("path").append(" IN (");
                    while(cursor.moveToNext()) {
                        String deletePath = cursor.getString(cursor.getColumnIndex("path"));
                        // The server file name is the last path segment, for example "/a/b/c.png"
                        // gives "c.png".
                        String [] split = deletePath.split(SLASH);
                        String fileName = split[split.length - 1];

                        if(mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                        }
                        try {
                            fileDeleteResponse = getCloudServiceManager().getFileServiceManager()
                                    .deleteFile(SERVER_SNOTE_FOLDER + deleteItem.getKEY() + SLASH + fileName);
                        } catch (SyncException e) {
                            cursor.close();
                            throw e;
                        }
                        // Success, or a file or resource that is already missing, both count as
                        // deleted. The path is then added, with quotes doubled, to the IN list of
                        // rows to remove.
                        if(fileDeleteResponse.getResponseCode() == 0 || fileDeleteResponse.getResponseCode() == ORSConstants.ERROR.FILE_NOT_EXISTS
                                || fileDeleteResponse.getResponseCode() == ORSConstants.ERROR.RESOURCE_NOT_EXISTS) {
                            fileDelSuccess = true;
                            where.append('\'').append(filterSingleQuote(deletePath)).append('\'').append(',');
                        } else {
                            // The first real failure stops the loop for this note. Later files of
                            // the note are not attempted.
                            hasDeleteFailed = true;
                            break;
                        }
                    }
                    // The trailing comma is removed only when at least one path was added, so
                    // "path IN ('x','y'," becomes "path IN ('x','y')". With no success the clause
                    // is "path IN ()".
                    cursor.close();
                    where.setLength(where.length() -(fileDelSuccess?1:0));
                    where.append(')');
                }
                // After a failure, only the detail rows whose server file is gone are removed.
                // Otherwise all rows of the note go by snb_id. The flag is not reset between
                // notes, so once set, later notes also take the path-list branch.
                if(hasDeleteFailed) {
                    getProvider().delete(fileDetailUri, where.toString() , null);

                } else {
                    getProvider().delete(fileDetailUri, "snb_id = "+id , null);
                }
            }
        } else if(setList != null && (!setList.isEmpty()) && fileDeleteList != null) {
            ORSResponse fileDeleteResponse = null;
            for (RecordSetItem setItem : setList) {
                String key = setItem.getKEY();
                for(String deleteFile : fileDeleteList) {
                    String [] split = deleteFile.split(SLASH);
                    String fileName = split[split.length - 1];
                    if(mbSyncCanceled) {
                        throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                    }
                    fileDeleteResponse = getCloudServiceManager().getFileServiceManager()
                            .deleteFile(SERVER_SNOTE_FOLDER + key + SLASH + fileName);
                    if(fileDeleteResponse.getResponseCode() == 0 || fileDeleteResponse.getResponseCode() == ORSConstants.ERROR.FILE_NOT_EXISTS 
                            || fileDeleteResponse.getResponseCode() == ORSConstants.ERROR.RESOURCE_NOT_EXISTS) {
                        String filtered = filterSingleQuote(deleteFile);
                        getProvider().delete(fileDetailUri, "path = '"+filtered+"'", null);
                    } else {
                        hasDeleteFailed = true;
                    }
                }
            }
        }
        return hasDeleteFailed;
    }

    /**
     * Uploads the builder's pending files into each record's server folder, then asks the provider
     * to delete that record's temporary SNB file. Returns true if any upload failed or needs a
     * retry.
     */
    private boolean handleSetList(List<RecordSetItem> setList) throws SyncException, RemoteException {
        boolean hasUploadFailed = false;

        Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                mContract.FILEDETAIL_CONTENT_URI,
                getCallerSyncAdapter()).buildUpon().build();
        if(setList != null && (!setList.isEmpty())) {
            // Maps a local file path to its checksum. The same map is walked for every record in
            // setList.
            Map<String, String>  fileUploadMap = ((SNoteBuilder)mBuilder).getFileUploadList();
            String snbFilePath = ((SNoteBuilder)mBuilder).getSNBFilePath();
            List<RecordORSItem> recordORSItemList = new ArrayList<RecordORSItem>();

            for(RecordSetItem setItem : setList) {
                String key = setItem.getKEY();
                if(fileUploadMap != null && !fileUploadMap.isEmpty())  {
                    Iterator<Map.Entry<String, String>> iterator =  fileUploadMap.entrySet().iterator();
                    while(iterator.hasNext()){
                        Map.Entry<String, String> entry = iterator.next();

                        String localFilepath = entry.getKey();
                        String checkSum =  entry.getValue();
                        String [] split = localFilepath.split(SLASH);
                        String fileName = split[split.length - 1];
                        recordORSItemList.clear();
                        // The list is cleared and refilled for each file, so every upload carries
                        // only that file's checksum as metadata.
                        recordORSItemList.add(new RecordORSItem(CHECKSUM, checkSum));

                        ParcelFileDescriptor fileDesc = null;
                        FileInputStream fin = null;
                        ByteArrayOutputStream buffer = null;
                        ORSResponse fileUploadResponse;
                        try {
                            if(mbSyncCanceled) {
                                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                            }
                            // The file is opened through the provider using its path and the
                            // record key as query parameters. Its whole content is buffered in
                            // memory before upload.
                            Uri filedetailUri = mContract.FILEDETAIL_CONTENT_URI.buildUpon()
                                    .appendQueryParameter(FILENAME, localFilepath)
                                    .appendQueryParameter(PRIVATEKEY, key).build();
                            fileDesc = getProvider().openFile(filedetailUri, null);
                            fin = new FileInputStream(fileDesc.getFileDescriptor());
                            buffer = new ByteArrayOutputStream();
                            int nRead;
                            while ((nRead = fin.read(mData, 0, mData.length)) != -1) {
                                buffer.write(mData, 0, nRead);
                            }

                            // The upload targets root + key + "/" and uses the current time from
                            // TimeManager as its timestamp.
                            fileUploadResponse = getCloudServiceManager().getFileServiceManager().uploadFile(recordORSItemList, fileName,
                                    String.valueOf(TimeManager.getCurrentTime(getContext())), SERVER_SNOTE_FOLDER + key + SLASH, localFilepath, false, buffer.toByteArray());

                        } catch (Exception e) {
                            // Any exception, including the cancellation thrown above, lands here.
                            // Cancellation is rethrown; anything else marks failure and stops this
                            // record's files, though the SNB delete below still runs.
                            e.printStackTrace();
                            if(mbSyncCanceled) {
                                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                            }
                            hasUploadFailed = true;
                            break;

                        } finally {
                            try {
                                // Closing happens on both paths. The ByteArrayOutputStream only
                                // needs flushing, since it holds no system resource.
                                if (fileDesc != null)
                                    fileDesc.close();
                                if(fin != null)
                                    fin.close();
                                if(buffer != null)
                                    buffer.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(getTag(), "IOException when closing/flushing data");
                            }
                        }

                        // On success, dirty is cleared on the detail row whose path matches, with
                        // quotes doubled for the SQL literal.
                        if(fileUploadResponse.getResponseCode() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("dirty", 0);
                            String filtered = filterSingleQuote(localFilepath);
                            getProvider().update(fileDetailUri, values, "path = '"+filtered+"'", null);
                        } else if(fileUploadResponse.getResponseCode() == ORSConstants.ERROR.FOLDER_NOT_EXISTS) {
                            // Parent folder missing on the server: recreate it, the file stays dirty
                            createSNoteFolderStructure();
                            // The file stays dirty after the folder is recreated. The loop moves
                            // on to the next file, and the failure flag blocks the record upload.
                            hasUploadFailed = true;
                        } else if(fileUploadResponse.getResponseCode() == 20003
                                || fileUploadResponse.getResponseCode() == 20004) {
                            // These two response codes are handled as a full server storage. The
                            // user is notified, failure is recorded, and the loop continues.
                            notifyServerStoragefull();
                            hasUploadFailed = true;
                        } else {
                            // Any other code stops the uploads for this record.
                            hasUploadFailed = true;
                            break;
                        }
                        recordORSItemList.clear();
                    }
                }
                // Ask the provider to delete the temporary SNB file
                Uri deleteSnbUri = mContract.DELETESNB_CONTENT_URI.buildUpon().
        				appendQueryParameter(FILENAME, snbFilePath).
        				 appendQueryParameter(PRIVATEKEY, key)
        				.build();
                // The temporary SNB file of each record is deleted through the provider, whether
                // or not its uploads succeeded. A FileNotFoundException is only printed.
                try {
        					getProvider().openFile(deleteSnbUri, null);
        				} catch (FileNotFoundException e) {
        					e.printStackTrace();
        				}
                }
        }
        return hasUploadFailed;
    }

    /**
     * Doubles each single quote so the path can sit inside a quoted SQL literal, for example
     * "it's" becomes "it''s". Returns null for a null or empty input.
     */
    private String filterSingleQuote(String localPath) {
        StringBuilder result = new StringBuilder();
        if(localPath != null && localPath.length() >= 1) {
            for(int i = 0;i< localPath.length(); i++) {
                if(localPath.charAt(i) == '\'') {
                    result.append("''");
                } else {
                    result.append(localPath.charAt(i));
                }
            }
            return result.toString();
        }
        return null;
    }

    @Override
    public void cancelSync() {
        // Besides the base cancellation, this closes the file service manager. The transfer loops
        // also check mbSyncCanceled before each file.
        super.cancelSync();
        getCloudServiceManager().getFileServiceManager().close();
    }

    @Override
    public void updateLocalDb(SyncStats stats) throws SyncException {

       // The base update runs first and fills the builder's download lists and operations. The
       // storage check follows, and on failure the last sync time is reset before throwing, so the
       // batch is never applied.
       super.updateLocalDb(stats);
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            resetLastSyncTime();
            throw new SyncException(Exceptions.CODE.SDCARD_NOT_MOUNTED);
        }
        ORSResponse fileDownResponse = null;
        // The builder's maps are keyed by record key: server file paths to fetch, the SNB path,
        // and the JSON used to rebuild the SNB.
        Map<String, List<String>> fileDownloadList =  ((SNoteBuilder)mBuilder).getFileDownloadList();
        Map<String, String> snbFileMap = ((SNoteBuilder)mBuilder).getSNBFilePathDownloadList();
        Map<String, String> jsonStringMap = ((SNoteBuilder)mBuilder).getjsonString();

        Set<String> keySet = fileDownloadList.keySet();
        Set<String> failDownloads;// Failed downloads of records that are new on this device
        Set<String> failedDownloads = new HashSet<String>();// All keys whose file download failed
        failDownloads = new HashSet<String>();

        Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
                mContract.FILEDETAIL_CONTENT_URI,
                getCallerSyncAdapter()).buildUpon().build();

        Uri noteUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter()).
                buildUpon()
                .appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type).build();

        for(final String key : keySet) {

            boolean hasDownloadFailed = false;
            final List<String> fileList = fileDownloadList.get(key);
            // An ID above 0 means the record already exists locally, and -1 means it is new on
            // this device.
            KVSItem item = mServerChangedRecords.get(key);
            List<String> delFileList = new ArrayList<String>();

            // For an existing, live record, its SNB file is extracted first, so that its local
            // file detail rows can be compared with the server list.
            if(item.getID() > 0 && !item.isDeleted()) {
                // Extract the existing SNB file of this record
                String snbFilePath = snbFileMap.get(key);
                Uri extractSnbUri = mContract.EXTRACTSNB_CONTENT_URI.buildUpon().
                        appendQueryParameter(FILENAME, snbFilePath).
                        appendQueryParameter(PRIVATEKEY, key).
                        build();
                if(snbFilePath != null) {
                    try {
                        getProvider().openFile(extractSnbUri, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }

            Cursor cursor = null; //File list from local DB
            if(item.getID() > 0 && !item.isDeleted()) {
                try {
                    // The local files and checksums of this note. If the query throws, the cursor
                    // stays null and every listed file is downloaded.
                    cursor = getProvider().query(fileDetailUri,
                            new String []{"path", "checksum"}, "snb_id = " + item.getID(), null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    String fPath = cursor.getString(cursor.getColumnIndex("path"));
                    String localCheckSum = cursor.getString(cursor.getColumnIndex("checksum"));
                    // fileList is the builder's own list, so removing a path here also drops it
                    // from the download and copy loops below.
                    if(fileList.contains(fPath)) {// Skip the download if the server checksum matches the local one
                        if(mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                        }
                        String [] split = fPath.split(SLASH);
                        final String fileName = split[split.length - 1];
                        ORSResponse getMetadataResponse = null;
                        try {
                            // The metadata value is the checksum sent with the upload. An equal
                            // local checksum means the file is unchanged and is not fetched again.
                            getMetadataResponse = getCloudServiceManager().getFileServiceManager().getMetadata(SERVER_SNOTE_FOLDER + key + SLASH + fileName, null);
                        } catch (SyncException e) {
                            cursor.close();
                            throw e;
                        }

                        if(getMetadataResponse.getResponseCode() == 0) {
                            RecordORSItem metadataRecords = getMetadataResponse.getORSResponse();
                            if(metadataRecords != null) {

                                String serverCheckSum = metadataRecords.getValue();

                                if(serverCheckSum.equals(localCheckSum)) {

                                    fileList.remove(fPath);

                                }
                            }
                        }

                    } else {
                        // File no longer on the server: remove it locally
                        delFileList.add(fPath);
                    }
                }
                cursor.close();
            }

            // Files still listed are fetched one by one. The first failure of any kind marks the
            // key failed and stops that key's downloads.
            for(String filePath : fileList) {

                final String [] split = filePath.split(SLASH);
                final String fileName = split[split.length - 1];


                if(mbSyncCanceled) {
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                }
                // Existing records are downloaded to a temp file first, new ones directly to their path
                try {
                    // Existing records download into TEMP_FOLDER, so their live files are only
                    // replaced once every download has succeeded. A deleted existing record
                    // downloads nothing.
                    if(item.getID() > 0 ) {
                        if(!item.isDeleted()) {
                            fileDownResponse = getCloudServiceManager().getFileServiceManager().downloadFile(SERVER_SNOTE_FOLDER + key + SLASH + fileName,
                                    TEMP_FOLDER + fileName, false);
                        }
                    } else {
                        // New records download straight to their final path with the flag set to
                        // true. The data is then read back from the file service manager's buffer
                        // below.
                        fileDownResponse = getCloudServiceManager().getFileServiceManager().downloadFile(SERVER_SNOTE_FOLDER + key + SLASH + fileName,
                                filePath, true);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failedDownloads.add(key);
                    hasDownloadFailed = true;
                    LOG.e(getTag(), "IOexception when trying to download file");
                    break;
                }

                if(fileDownResponse == null) {
                    failedDownloads.add(key);
                    hasDownloadFailed = true;
                    LOG.f(getTag(), "file download response is null ");
                    break;
                } else if(fileDownResponse.getResponseCode() != 0) {
                    failedDownloads.add(key);
                    hasDownloadFailed = true;
                    LOG.f(getTag(), "failed to download snote file. Rcode is "+fileDownResponse.getResponseCode());
                    LOG.f(getTag(), "file name = "+fileName);
                    break;

                } else if(item.getID() == -1){ // New record: write the downloaded data through the provider

                    // For a new record, any existing detail entry for this path is removed first,
                    // then a fresh one is opened for writing. The downloaded buffer is written
                    // through the provider.
                    Uri file_detail_delete_Uri = mContract.DELETEDETAIL_CONTENT_URI.buildUpon().
                            appendQueryParameter(FILENAME, filePath).
                            appendQueryParameter(PRIVATEKEY, key).
                            build();

                    Uri filedetailUri = mContract.FILEDETAIL_CONTENT_URI.buildUpon().
                            appendQueryParameter(FILENAME, filePath).
                            appendQueryParameter(PRIVATEKEY, key).
                            build();

                    ParcelFileDescriptor fileDesc = null;
                    FileOutputStream fos = null;
                    try {
                        getProvider().openFile(file_detail_delete_Uri, null);
                        fileDesc = getProvider().openFile(filedetailUri, null);
                        // A null descriptor means the provider gave nothing to write to. This is
                        // treated like a failed download.
                        if (fileDesc == null) {
                            failedDownloads.add(key);
                            hasDownloadFailed = true;
                            break;
                        }
                        fos = new FileOutputStream(fileDesc.getFileDescriptor());
                        fos.write(getCloudServiceManager().getFileServiceManager().getBuffer());
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                        failedDownloads.add(key);
                        hasDownloadFailed = true;
                        break;
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        failedDownloads.add(key);
                        hasDownloadFailed = true;
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        failedDownloads.add(key);
                        hasDownloadFailed = true;
                        break;
                    } finally {
                        try {
                            if(fileDesc != null)
                                fileDesc.close();
                            if(fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            LOG.f(getTag(), "IOException when closing ParcelFileDescriptor");
                        }
                    }
                }
            }

            // Only if all the files are downloaded the temp files are written through the provider
            if(item.getID() > 0 && !item.isDeleted()) {
                // Temp files are copied through the provider only when every download for the key
                // succeeded. The first copy error marks the key failed and stops the copy.
                if(!hasDownloadFailed) {
                    for(String filePath : fileList) {
                        final String [] split = filePath.split(SLASH);
                        final String fileName = split[split.length - 1];

                        File tempFile = new File(TEMP_FOLDER + fileName);

                        InputStream inpStream = null;
                        ParcelFileDescriptor fileDesc = null;
                        FileOutputStream fos = null;
                        byte[] buffer;

                        try {
                            inpStream = new FileInputStream(tempFile);
                            // FileTool.getByteArr reads the whole temp file into memory. Before
                            // writing, the old detail entry is deleted and a new one is opened,
                            // the same sequence used for new records.
                            buffer = FileTool.getByteArr(inpStream);
                            Uri file_detail_delete_Uri = mContract.DELETEDETAIL_CONTENT_URI.buildUpon().
                                    appendQueryParameter(FILENAME, filePath).
                                    appendQueryParameter(PRIVATEKEY, key).
                                    build();

                            Uri filedetailUri = mContract.FILEDETAIL_CONTENT_URI.buildUpon().
                                    appendQueryParameter(FILENAME, filePath).
                                    appendQueryParameter(PRIVATEKEY, key).
                                    build();

                            getProvider().openFile(file_detail_delete_Uri, null);
                            fileDesc = getProvider().openFile(filedetailUri, null);

                            fos = new FileOutputStream(fileDesc.getFileDescriptor());
                            fos.write(buffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failedDownloads.add(key);
                            hasDownloadFailed = true;
                            break;
                        } finally {
                            try {
                                if(fileDesc != null)
                                    fileDesc.close();
                                if(inpStream != null)
                                    inpStream.close();
                                if(fos != null)
                                    fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(getTag(), "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                }
                //Deleting the temp files whether or not they were written
                List<String> tempFileList = new ArrayList<String>();
                // Temp files are removed whether or not the copy ran. File.delete on the folder
                // only succeeds once it is empty, so a leftover file just leaves the folder in
                // place.
                for(String filePath : fileList) {
                    final String [] split = filePath.split(SLASH);
                    final String fileName = split[split.length - 1];
                    tempFileList.add(TEMP_FOLDER + fileName);
                }
                deleteFiles(tempFileList);

                File dir = new File(TEMP_FOLDER);
                if(dir.exists()) {
                    boolean isDeleteSuccess = dir.delete();
                    if(!isDeleteSuccess) {
                        LOG.i(TAG, "Folder "+TEMP_FOLDER+" could not be deleted");
                    }
                }
            }

            // Files that are local but no longer on the server are removed through the
            // delete-detail URI. Errors are only printed.
            if(delFileList != null && !delFileList.isEmpty()) {
                for(String fPath : delFileList) {
                    Uri file_detail_delete_Uri = mContract.DELETEDETAIL_CONTENT_URI.buildUpon().
                            appendQueryParameter(FILENAME, fPath).
                            appendQueryParameter(PRIVATEKEY, key).
                            build();
                    try {
                        getProvider().openFile(file_detail_delete_Uri, null);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            String snbFilePath = snbFileMap.get(key);
            if(snbFilePath != null) {
                try {
                    // With every download done, the SNB is rebuilt from the JSON, key and server
                    // timestamp. Otherwise the SNB built for this key is deleted.
                    if(!hasDownloadFailed) {
                        Uri createSnbUri = mContract.CREATESNB_CONTENT_URI.buildUpon().
                                appendQueryParameter(JSON, jsonStringMap.get(key)).
                                appendQueryParameter(PRIVATEKEY, key).
                                appendQueryParameter(TIMESTAMP, Long.toString(mServerChangedRecords.get(key).getTimeStamp())).build();
                        getProvider().openFile(createSnbUri, null);
                        // A new record is marked as not deleted only after its SNB file was created
                        if(item.getID() == -1) {
                            ContentValues values = new ContentValues();
                            values.put("deleted", 0);
                            try {
                                getProvider().update(noteUri,
                                        values, getKeyColumnName() + " = '"
                                                + key + "'", null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {// Download failed: drop the SNB file
                        Uri deleteSnbUri = mContract.DELETESNB_CONTENT_URI.buildUpon().
                                appendQueryParameter(FILENAME, snbFilePath).
                                appendQueryParameter(PRIVATEKEY, key).build();
                        getProvider().openFile(deleteSnbUri, null);

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // A failed key resets the last sync time so the next sync fetches it again. For existing
        // rows, pending operations on the note's URI, or containing snb_id=<id> as a whole number,
        // are removed from the batch. For example, id 12 matches "snb_id=12" but not "snb_id=123",
        // because of \b.
        boolean hasInsertFailed = false;
        if (failedDownloads != null && !failedDownloads.isEmpty()) {
            resetLastSyncTime();
            for(String failed : failedDownloads) {
                KVSItem item = mServerChangedRecords.get(failed);
                if (item.getID() > 0) {
                    if (!item.isDeleted()) {// Drop the pending operations of this record
                        Uri uri = ContentUris.withAppendedId(getContentUri(), item.getID());
                        uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon()
                                .appendQueryParameter(getAccountName(), getAccount().name)
                                .appendQueryParameter(getAccountType(), getAccount().type).build();
                        ArrayList<ContentProviderOperation> operations=((SNoteBuilder)mBuilder).getOperations();
                        Iterator<ContentProviderOperation> iterator = operations.iterator();
                        ArrayList<ContentProviderOperation> deleteOperation = new ArrayList<ContentProviderOperation>();
                        while(iterator.hasNext()) {
                            ContentProviderOperation operation = iterator.next();
                            if(operation.toString().contains(uri.toString())) {
                                deleteOperation.add(operation);
                            }
                            if(operation.toString().matches("(?s).*snb_id="+item.getID()+"\\b.*")) {
                                deleteOperation.add(operation);
                            }
                        }
                        for(ContentProviderOperation operation : deleteOperation) {
                            operations.remove(operation);
                        }
                        fileDownloadList.remove(failed);
                    }
                }
                else
                {
                    // New records with failed files are left in the batch and removed after it is
                    // applied. By then their inserted rows exist and can be deleted.
                    failDownloads.add(failed);
                    hasInsertFailed = true;
                }
            }
        }

        // Applies all remaining builder operations in one batch, after the failed existing records
        // were pruned.
        mBuilder.doApplyBatch();

        // Cleans up new records whose files failed. Their _ids are read first, because the detail
        // rows are deleted by snb_id after the note rows are gone.
        if(hasInsertFailed){
            StringBuilder where = new StringBuilder((failDownloads.size() + 1) * 260);
            where.append(getKeyColumnName()).append(" IN (");
            AppTool.appendIds(where, failDownloads);
            where.append(')');
            Cursor cursor = null;
            try {
                cursor = getProvider().query(noteUri, new String[]{"_id"}, where.toString(), null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Set<Long> ids = new HashSet<Long>();
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
                cursor.close();
            }
            try {
                getProvider().delete(noteUri, where.toString(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            where.setLength(0);
            where.append("snb_id").append(" IN (");
            // Builds the snb_id list. Ids {5, 9} give "snb_id IN (5,9)", and no ids give "snb_id
            // IN ()".
            for(Long id : ids) {
                where.append(id).append(',');
            }
            where.setLength(where.length() -(ids.size() > 0?1:0));
            where.append(')');

            try {
                getProvider().delete(fileDetailUri, where.toString(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Paths that do not exist are skipped. A failed delete is only logged.
     */
    private void deleteFiles(List<String> deleteFileList) {
        for(String path : deleteFileList) {
            boolean isDeleteSuccess;
            File filetoDelete = new File(path);
            if(filetoDelete.exists()) {
                isDeleteSuccess = filetoDelete.delete();
                if(!isDeleteSuccess) {
                    LOG.i(TAG, "File "+path+" could not be deleted");
                }
            }
        }
    }

    /**
     * Creates the "SNote" folder under "/" on the server, with the folder path as metadata. An
     * existing folder counts as fine, and only a thrown SyncException returns false. The upload
     * caller ignores the result.
     */
    private boolean createSNoteFolderStructure() throws SyncException {
        List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
        //File root folder on user container
        recordMetaDataList.add(new RecordORSItem("FolderPath : /" , "SNote"));
        ORSResponse createFolderResponse;
        try {
            createFolderResponse = getCloudServiceManager().getFileServiceManager().createFolder(recordMetaDataList, "/", "SNote", String.valueOf(TimeManager.getCurrentTime(getContext())));
        } catch (SyncException e) {
            e.printStackTrace();
            LOG.e(getTag(),"Create Folder Exception received :- "+e.getMessage());
            return false;
        }
        if(createFolderResponse.getResponseCode() == 0) {
            LOG.i(getTag(),"Folder created successfully ");
        } else if(createFolderResponse.getResponseCode() == ORSConstants.ERROR.FOLDER_ALREADY_EXISTS) {
            LOG.i(getTag(),"Folder already exists ");
        } else {
            LOG.i(getTag(), "Folder creation failed ");
        }
        return true;
    }

    @Override
    protected Uri getSyncStateURI() {
        // No sync-state URI is used; this returns null, and getSyncStateDataColumn below does the
        // same.
        return null;
    }

    private Uri getAppSupportUri() {
        // The provider URI that getServerUpdates queries to learn which application is supported.
        return mContract.APP_INFO_URI;
    }

    @Override
    protected String getCtidKey() {
        return "SN";
    }

    @Override
    protected AbstractBuilder getBuilder() {
        // Each call creates a new SNoteBuilder bound to the current provider, account and context.
        // The casts of mBuilder in this class rely on this type.
        return new SNoteBuilder(getProvider(), getAccount(), getContext());
    }

    @Override
    protected String getSyncStateDataColumn() {
        return null;
    }

}
