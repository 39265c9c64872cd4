/*
 * Synchronizes note records between a local content provider and a cloud key-value service, and
 * moves each note's attached files to and from a per-note server folder. The class plugs into
 * AbstractSyncAdapter by supplying column names, URIs and an SNote3Builder, and overrides specific
 * sync stages. prepareSync gates the run on a stored setting, getServerUpdates and
 * removePreSyncedRecords trim the server change set, and updatetoServer uploads files before
 * records are pushed. updateLocalDb downloads files after the records are handled, then strips
 * pending batch operations for notes whose files failed before applying the batch. The builder
 * held in mBuilder carries the shared state these stages read, including file upload, delete and
 * download lists, snb paths, JSON strings and pending operations.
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
import com.sec.android.sCloudSync.Builders.SNote3.SNote3Builder;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SNote3Contract;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The adapter depends on mBuilder being an SNote3Builder, since several methods cast it to reach
 * file lists that the base builder type does not expose.
 */
public class SNote3SyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = "SNote3SyncAdapter";
    /**
     * One 1 MiB chunk buffer used when reading upload files in handleSetList. Because it is
     * static, a single buffer is shared by every instance of this adapter.
     */
    private static byte[] mData = new byte[1024 * 1024];
    private static final String SLASH = "/";
    /**
     * Root of all server file paths, which are built as this folder plus the note key plus "/"
     * plus the bare file name. For example, key "k1" and local path "/x/y/img.png" give
     * "/SNOTE3/k1/img.png".
     */
    private static final String SERVER_SNOTE_FOLDER = SLASH + "SNOTE3" + SLASH;
    /**
     * A shared ContentValues holding dirty=1, filled once in the static block.
     * removePreSyncedRecords uses it to flag a note's file-detail rows for re-upload.
     */
    private static final ContentValues DIRTY_VALUES = new ContentValues();
    /**
     * These constant strings are the query-parameter names the provider's special file URIs take;
     * JSON and TIMESTAMP are sent only when an snb is created.
     */
    private static final String FILENAME = "filename";
    private static final String PRIVATEKEY = "privatekey";
    private static final String TIMESTAMP = "timestamp";
    private static final String CHECKSUM = "checksum";
    private static final String JSON = "json";
    /**
     * This instance field initializer runs after the super constructor, so getContext() is already
     * available. Existing notes download into this folder first, and each note's files and the
     * folder itself are removed again at the end of its step in updateLocalDb.
     */
    private final String TEMP_FOLDER = getContext().getApplicationInfo().dataDir
            + "/files/temp/";

    static {
        DIRTY_VALUES.put("dirty", 1);
    }

    public SNote3SyncAdapter(Context context) {
        // The service manager is created with the same cid string that getCid returns and a true
        // flag, both passed through unchanged.
        super(context, new SCloudServiceManager(context, "PM3HWwUYhP", true));
    }

    protected String getSyncStateDataColumn() {
        return "data";
    }

    protected Uri getSyncStateURI() {
        return SNote3Contract.SNOTE_SYNC_STATE_URI;
    }

    protected String getTag() {
        return TAG;
    }

    protected String getSyncAdapterName() {
        return "S-NOTE3";
    }

    protected Uri getContentUri() {
        return SNote3Contract.FILE_CONTENT_URI;
    }

    /**
     * getAccountName and getAccountType return column names here, not account values. The
     * selection reads "account_name = ? AND account_type = ? AND dirty = 1", and the two
     * placeholders are filled by getLocalUpdatesSelectionArgs in that same order.
     */
    protected String getLocalUpdatesSelection() {
        return getAccountName() + " = ? AND " + getAccountType() +
                " = ? AND " + getDirtyColumnName() + " = 1";
    }

    protected String[] getLocalUpdatesSelectionArgs() {
        return new String[]{getAccount().name, getAccount().type};
    }

    protected String getDeletedColumnName() {
        return "deleted";
    }

    /**
     * The server key of a note lives in column sync1, and removePreSyncedRecords matches server
     * keys against this column.
     */
    protected String getKeyColumnName() {
        return "sync1";
    }

    /**
     * Column sync2 holds the timestamp that removePreSyncedRecords compares with the server
     * record's timestamp.
     */
    protected String getTimeStampColumnName() {
        return "sync2";
    }

    protected String getIdColumnName() {
        return "_id";
    }

    protected String getDirtyColumnName() {
        return "dirty";
    }

    /**
     * Returns the query-parameter name that UriTool.addCallerIsSyncAdapterParameter adds to every
     * provider URI this class writes through.
     */
    protected String getCallerSyncAdapter() {
        return "caller_is_syncadapter";
    }

    /**
     * The same strings serve as selection columns and as URI query-parameter names, as in
     * removePreSyncedRecords and updateLocalDb, which attach the account name and type to the URI.
     */
    protected String getAccountName() {
        return "account_name";
    }

    protected String getAccountType() {
        return "account_type";
    }

    protected String getCid() {
        return "PM3HWwUYhP";
    }

    /**
     * Each call returns a new builder bound to the current provider, account and context, so its
     * file lists start empty.
     */
    protected AbstractBuilder getBuilder() {
        return new SNote3Builder(getProvider(), getAccount(), getContext());
    }

    /**
     * removePreSyncedRecords reads these columns by name through getColumnIndex, so any column it
     * reads must stay in this projection.
     */
    protected String[] getProjection() {
        return new String[]{getIdColumnName(), getKeyColumnName(), getTimeStampColumnName(),
                getDeletedColumnName(), getDirtyColumnName()};
    }

    /**
     * Reads the first column of the first row of the sync-setting URI and parses it with
     * Boolean.parseBoolean. Only a case-insensitive "true" gives true; any other text, including
     * null, aborts the run. A null or empty cursor and a RemoteException both return false without
     * throwing.
     */
    protected boolean prepareSync() throws SyncException {
        Uri notes = SNote3Contract.SYNC_SETTING_URI;
        notes = UriTool.addCallerIsSyncAdapterParameter(notes, getCallerSyncAdapter());
        Cursor c = null;
        boolean result = false;
        try {
            c = getProvider().query(notes, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String syncSetting = c.getString(0);
                    LOG.d(TAG, "SNote3 SyncSetting : " + syncSetting);
                    result = Boolean.parseBoolean(syncSetting);
                    // A setting that parses as false throws SyncException code 15 instead of
                    // returning false. The finally block still closes the cursor before the
                    // exception leaves the method.
                    if (!result) throw new SyncException(15);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (c != null) c.close();
        }
        // Garbage clearing happens only when the sync is going ahead, after the cursor is closed.
        if (result) clearGarbage();
        return result;
    }

    /**
     * Calls openFile on the delete-all URI only for its effect in the provider, and the returned
     * value is not used. Each listed exception is only printed, and the method always returns
     * true, so prepareSync's result never depends on it.
     */
    private boolean clearGarbage() {
        Uri delall = SNote3Contract.DELETEALLSNB_CONTENT_URI.buildUpon().build();
        try {
            getProvider().openFile(delall, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The upload size is ignored, and only the item count is checked. For example, with totalSize
     * 5, currentCount 4 passes and currentCount 5 stops.
     */
    protected boolean checkUploadLimit(long uploadsize, long totalSize, long currentCount) {
        return currentCount < totalSize;
    }

    /**
     * Takes the base class's server changes and, when the supported-application name contains
     * "TMEMO2", keeps only keys containing "_TMEMO2". For example, keys "a_TMEMO2" and "b" leave
     * only "a_TMEMO2". A null or empty map is returned as it came.
     */
    protected Map<String, KVSItem> getServerUpdates() throws SyncException {
        Map<String, KVSItem> uServerRecords = super.getServerUpdates();
        Map<String, KVSItem> itemsToBeRemoved = new HashMap<String, KVSItem>();
        if (uServerRecords != null && !uServerRecords.isEmpty()) {
            String appName = AppTool.getSupportedApplication(getProvider(), getAppSupportUri());
            if (appName != null && appName.contains("TMEMO2")) {
                for (Map.Entry<String, KVSItem> entry : uServerRecords.entrySet()) {
                    if (!entry.getKey().contains("_TMEMO2")) {
                        itemsToBeRemoved.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Keys are collected first and removed after the loop, because removing from
            // uServerRecords while iterating its entrySet would throw
            // ConcurrentModificationException.
            if (!itemsToBeRemoved.isEmpty()) {
                Set<String> keys = itemsToBeRemoved.keySet();
                for (String key : keys) {
                    uServerRecords.remove(key);
                }
            }
        }

        return uServerRecords;
    }

    /**
     * Reconciles local rows that already carry a server key before the base class drops those
     * records. It returns false, without calling super, for a null or empty map, a failed query or
     * a null cursor. Otherwise it returns true after super runs, even when no row matched.
     */
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {
        boolean result = true;
        if (uServerRecords != null && !uServerRecords.isEmpty()) {

            Set<String> keyset = uServerRecords.keySet();
            // Sizes the builder for about 260 characters per key, plus one extra slot for the
            // column name and brackets.
            StringBuilder whereClause = new StringBuilder((keyset.size() + 1) * 260);
            whereClause.append(getKeyColumnName());
            whereClause.append(" IN (");
            AppTool.appendIds(whereClause, keyset);
            whereClause.append(')');
            // The query URI carries the sync-adapter flag and the account name and type as
            // parameters, and the row delete further down reuses the same URI.
            Uri notes = UriTool.addCallerIsSyncAdapterParameter(getContentUri(),
                    getCallerSyncAdapter());
            notes = notes.buildUpon().appendQueryParameter(getAccountName(),
                    getAccount().name).appendQueryParameter(getAccountType(),
                    getAccount().type).build();
            Cursor c = null;
            try {
                c = getProvider().query(notes, getProjection(), whereClause.toString(), null, null);
            } catch (RemoteException e) {
                LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query " + e.getMessage());
                return false;
            }
            if (c != null) {
                if (!c.moveToFirst()) {
                    c.close();
                    LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
                } else {
                    int idIndex = c.getColumnIndex(getIdColumnName());
                    int keyIndex = c.getColumnIndex(getKeyColumnName());
                    int timestampModifiedUploadedIndex = c.getColumnIndex(getTimeStampColumnName());
                    int dirtyIndex = c.getColumnIndex(getDirtyColumnName());
                    int deleteIndex = c.getColumnIndex(getDeletedColumnName());
                    do {
                        int id = c.getInt(idIndex);
                        long modifieditemTimestamp = c.getLong(timestampModifiedUploadedIndex);
                        String key = c.getString(keyIndex);
                        int isDirty = c.getInt(dirtyIndex);
                        int isDeleted = c.getInt(deleteIndex);
                        KVSItem uServerRecord = uServerRecords.get(key);
                        if (uServerRecord != null) {
                            //check if we have to remove notes from the list
                            if (modifieditemTimestamp >= uServerRecord.getTimeStamp()) {
                                // Mark the note's file details dirty
                                if (uServerRecord.isDeleted()) {
                                    // When the server has deleted the note, its file-detail rows
                                    // with spd_id equal to the local _id are marked dirty through
                                    // the content resolver.
                                    Uri fileDetail = SNote3Contract.FILEDETAIL_CONTENT_URI;
                                    fileDetail = UriTool.addCallerIsSyncAdapterParameter(fileDetail,
                                            getCallerSyncAdapter()).buildUpon().build();
                                    int count = getContext().getContentResolver().update(fileDetail, DIRTY_VALUES, "spd_id = " + id, null);
                                    LOG.i(getTag(), "UPDATE Detail DIRTY, Key : " + key + ", count : " + count);
                                }

                                // A local row that is both deleted and not dirty is removed by
                                // key, and then its file-detail rows are removed by spd_id. A
                                // RemoteException here is only printed, and the loop carries on.
                                if (isDirty == 0 && isDeleted == 1) {
                                    try {
                                        getProvider().delete(notes, getKeyColumnName() +
                                                "='" + key + "'", null);

                                        Uri fileDetail = SNote3Contract.FILEDETAIL_CONTENT_URI;
                                        fileDetail = UriTool.addCallerIsSyncAdapterParameter(fileDetail,
                                                getCallerSyncAdapter()).buildUpon().build();
                                        getContext().getContentResolver().delete(fileDetail, "spd_id='" + id + "'", null);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // A local row whose key has no entry in the server map is only logged
                            // and left alone.
                            LOG.i(TAG, "Sync Broken : There is a duplicated record on Local.");
                        }
                    } while (c.moveToNext());
                    c.close();
                }
                // The base implementation runs after the per-row handling, including when the
                // cursor was empty.
                super.removePreSyncedRecords(uServerRecords);
            } else {
                LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    /**
     * A deleted item is removed through the builder by server ID and key. A RemoteException resets
     * the last sync time and returns false. A failed or skipped update is only logged and still
     * returns true, and only successful operations are counted in stats.
     */
    public boolean doUpdateDelete(KVSItem userverrecord, RecordItem recorditem, SyncStats stats) {
        boolean result = true;
        if (recorditem.isDeleted()) {
            try {
                mBuilder.delete(null, userverrecord.getID(), null, recorditem.getKEY());
                stats.numDeletes++;
            } catch (RemoteException e) {
                e.printStackTrace();
                resetLastSyncTime();
                result = false;
            }
        } else {
            if (recorditem.getValue() != null && mBuilder.update(recorditem.getValue(), recorditem.getTimeStamp(), userverrecord.getID(), recorditem.getKEY())) {
                stats.numUpdates++;
            } else {
                LOG.i(TAG, "Unable to update record with key:" + recorditem.getKEY());
            }
        }
        return result;
    }

    @Override
    public void updatetoServer(List<RecordSetItem> setlist, List<RecordBase> deletelist)
            throws SyncException, RemoteException {
        // External storage must be mounted before any file work starts, or the run ends with
        // SDCARD_NOT_MOUNTED.
        String mounted = Environment.getExternalStorageState();
        if (!(mounted.equals(Environment.MEDIA_MOUNTED))) {
            throw new SyncException(Exceptions.CODE.SDCARD_NOT_MOUNTED);
        }

        // Files go up first, and the record data is pushed by the base class only when no file
        // upload failed. A failed file therefore also holds back every record in this batch.
        boolean failed = handleSetList(setlist);

        if (!failed) super.updatetoServer(setlist, deletelist);

    }

    /**
     * Runs in one of two modes. With a non-empty deletelist, it removes every file of each deleted
     * note from the server and then drops the matching detail rows. Otherwise it deletes the
     * builder's server file-delete list under each set record's key. It returns true if any server
     * delete got an error other than the accepted codes.
     */
    @Override
    protected boolean handleDeleteList(List<RecordBase> deletelist, List<RecordSetItem> setlist)
            throws SyncException, RemoteException {
        boolean deleteorsfailed = false;
        Uri filedetail = SNote3Contract.FILEDETAIL_CONTENT_URI;
        filedetail = UriTool.addCallerIsSyncAdapterParameter(filedetail,
                getCallerSyncAdapter()).buildUpon().build();

        // Read before the branch, although only the set-list mode uses it; a null list skips that
        // mode.
        List<String> fileDeleteList = ((SNote3Builder) mBuilder).getServerFileDeleteList();

        if (deletelist != null && !deletelist.isEmpty()) {
            StringBuilder whereClause = new StringBuilder();
            String[] detailProjection = {"path"};
            for (RecordBase record : deletelist) {

                // Maps the record key to the local row id; that id is the spd_id of the note's
                // file-detail rows.
                Long itemID = mLocalChangedRecords.get(record.getKEY());

                // Fetch details of all files related to this note
                Cursor cursor = getProvider().query(filedetail, detailProjection, "spd_id = " + itemID, null, null);
                if (cursor != null) {

                    // The builder is cleared for each record and rebuilt as "path IN ('a','b')"
                    // from the paths whose server delete succeeded.
                    whereClause.setLength(0);
                    whereClause.append("path");
                    whereClause.append(" IN (");
                    boolean isFileDeleted = false;
                    while (cursor.moveToNext()) {

                        String filePath = cursor.getString(cursor.getColumnIndex("path"));

                        //fetch filname
                        String[] split = filePath.split(SLASH);
                        String fileName = split[split.length - 1];

                        ORSResponse response;
                        // Cancellation is checked before each server call, and the cursor is
                        // closed before throwing because the loop exits early.
                        if (mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                        }
                        // A SyncException from the server call is rethrown only after the cursor
                        // is closed.
                        try {
                            response = getCloudServiceManager().getFileServiceManager().deleteFile(SERVER_SNOTE_FOLDER + record.getKEY() + SLASH + fileName);
                        } catch (SyncException se) {
                            cursor.close();
                            throw se;
                        }

                        // Success, FILE_NOT_EXISTS and RESOURCE_NOT_EXISTS all count as the file
                        // being gone. Any other code stops this note's file loop.
                        if (response.getResponseCode() != 0 && response.getResponseCode() != ORSConstants.ERROR.FILE_NOT_EXISTS && response.getResponseCode() != ORSConstants.ERROR.RESOURCE_NOT_EXISTS) {
                            deleteorsfailed = true;
                            break;
                        } else {
                            // Paths are quoted with doubled single quotes. For example, "it's"
                            // becomes 'it''s'.
                            whereClause.append('\'').append(filterSingleQuote(filePath)).append('\'').append(',');
                            isFileDeleted = true;
                        }
                    }
                    cursor.close();
                    // Trims the trailing comma only when at least one path was added. With none,
                    // the clause stays "path IN ()".
                    whereClause.setLength(whereClause.length() - (isFileDeleted ? 1 : 0));
                    whereClause.append(')');
                }

                // deleteorsfailed is not reset between records, so once one delete fails, this and
                // every later record removes only the listed paths instead of all rows with the
                // note's spd_id.
                if (deleteorsfailed) {
                    getProvider().delete(filedetail, whereClause.toString(), null);
                } else {
                    getProvider().delete(filedetail, "spd_id = " + itemID, null);
                }
            }
        } else if (setlist != null && !setlist.isEmpty() && fileDeleteList != null) {
            // In this mode, every path in the delete list is tried under every set record's key. A
            // failure sets the flag but does not stop the loop, and each success removes that
            // path's detail row at once.
            for (RecordSetItem record : setlist) {
                String key = record.getKEY();
                for (String filePath : fileDeleteList) {

                    //fetch filname
                    String[] split = filePath.split(SLASH);
                    String fileName = split[split.length - 1];

                    if (mbSyncCanceled) {
                        throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                    }
                    ORSResponse response = getCloudServiceManager().getFileServiceManager().deleteFile(SERVER_SNOTE_FOLDER + key + SLASH + fileName);

                    if (response.getResponseCode() != 0 && response.getResponseCode() != ORSConstants.ERROR.FILE_NOT_EXISTS && response.getResponseCode() != ORSConstants.ERROR.RESOURCE_NOT_EXISTS) {
                        deleteorsfailed = true;
                    } else {
                        filePath = filterSingleQuote(filePath);
                        getProvider().delete(filedetail, "path = '" + filePath + "'", null);
                    }
                }
            }
        }

        return deleteorsfailed;
    }

    /**
     * Uploads each file in the builder's upload map, which maps path to MD5, under each set
     * record's key, then deletes that record's snb file. It returns true if any upload failed, and
     * updatetoServer uses that to hold back the record push.
     */
    private boolean handleSetList(List<RecordSetItem> setlist)
            throws SyncException, RemoteException {
        boolean setorsfailed = false;
        Uri filedetail = SNote3Contract.FILEDETAIL_CONTENT_URI;
        filedetail = UriTool.addCallerIsSyncAdapterParameter(filedetail,
                getCallerSyncAdapter()).buildUpon().build();
        if (setlist != null && !setlist.isEmpty()) {
            RecordORSItem iORS = null;
            List<RecordORSItem> listORSItem = new ArrayList<RecordORSItem>();
            Map<String, String> fileUploadList = ((SNote3Builder) mBuilder).getFileUploadList();
            String snbFilePath = ((SNote3Builder) mBuilder).getSNBFilePath();
            for (RecordSetItem rSetItem : setlist) {
                String key = rSetItem.getKEY();

                if (fileUploadList != null && !fileUploadList.isEmpty()) {
                    Set<Map.Entry<String, String>> filesToBeUploadednMd5Map = fileUploadList.entrySet();
                    for (Map.Entry<String, String> entry : filesToBeUploadednMd5Map) {
                        String fileWithPath = entry.getKey();
                        String fileMD5CheckSum = entry.getValue();

                        //fetch filname
                        String[] split = fileWithPath.split(SLASH);
                        String fileName = split[split.length - 1];

                        // The list is cleared and refilled so that each upload sends only the
                        // current file's checksum as metadata.
                        iORS = new RecordORSItem(CHECKSUM, fileMD5CheckSum);
                        listORSItem.clear();
                        listORSItem.add(iORS);


                        FileInputStream fis = null;
                        ParcelFileDescriptor descriptor = null;
                        ORSResponse uploadRes = null;
                        ByteArrayOutputStream baos = null;
                        try {
                            // A cancellation thrown here is caught by the catch below, which
                            // checks mbSyncCanceled again and rethrows the cancellation instead of
                            // recording a plain failure.
                            if (mbSyncCanceled) {
                                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                            }
                            // The provider serves the file's bytes when given the path and the
                            // note key as query parameters.
                            Uri uri = SNote3Contract.FILEDETAIL_CONTENT_URI;
                            uri = uri.buildUpon().appendQueryParameter(FILENAME, fileWithPath)
                                    .appendQueryParameter(PRIVATEKEY, key).build();
                            descriptor = getProvider().openFile(uri, null);
                            fis = new FileInputStream(descriptor.getFileDescriptor());
                            baos = new ByteArrayOutputStream();
                            int read = 0;
                            // Reads in chunks of up to 1 MiB into memory. For example, a 2.5 MiB
                            // file takes reads of 1 MiB, 1 MiB and 0.5 MiB before -1 ends the
                            // loop.
                            while ((read = fis.read(mData, 0, mData.length)) != -1) {
                                baos.write(mData, 0, read);
                            }
                            byte[] data = baos.toByteArray();
                            // The file goes to "/SNOTE3/<key>/" under its bare name, with the
                            // current time and the local path as arguments.
                            uploadRes = getCloudServiceManager().getFileServiceManager()
                                    .uploadFile(listORSItem, fileName, String.valueOf(TimeManager.getCurrentTime(getContext())), SERVER_SNOTE_FOLDER + key + SLASH, fileWithPath, false, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mbSyncCanceled) {
                                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                            }
                            // Any other exception counts as a failure and stops the remaining
                            // files for this record.
                            setorsfailed = true;
                            break;
                        } finally {
                            try {
                                if (descriptor != null) descriptor.close();
                                if (fis != null) fis.close();
                                if (baos != null) baos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(TAG, "IOException when closing/flushing data");
                            }
                        }

                        // Success clears the dirty flag on the file-detail row for this path, so
                        // the file is not uploaded again.
                        if (uploadRes.getResponseCode() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("dirty", 0);
                            fileWithPath = filterSingleQuote(fileWithPath);
                            getProvider().update(filedetail, values, "path = '" + fileWithPath + "'", null);

                        } else if (uploadRes.getResponseCode() == ORSConstants.ERROR.FOLDER_NOT_EXISTS) {
                            createSNoteFolderStructure();
                            setorsfailed = true;
                        } else if (uploadRes.getResponseCode() == 20003 || uploadRes.getResponseCode() == 20004) {
                            notifyServerStoragefull();
                            setorsfailed = true;
                        } else {
                            setorsfailed = true;
                            break;
                        }
                        listORSItem.clear();
                    }
                }

                // The note's snb file is deleted through the provider after its file loop, whether
                // or not the uploads succeeded. Only FileNotFoundException is caught; a
                // RemoteException leaves the method.
                Uri delsnbFileUri = SNote3Contract.DELETESNB_CONTENT_URI;
                delsnbFileUri = delsnbFileUri.buildUpon()
                        .appendQueryParameter(FILENAME, snbFilePath)
                        .appendQueryParameter(PRIVATEKEY, key)
                        .build();
                try {
                    getProvider().openFile(delsnbFileUri, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return setorsfailed;
    }

    /**
     * Doubles every single quote so the text can sit inside a quoted SQL literal; for example, a'b
     * becomes a''b. Null or empty input returns null.
     */
    private String filterSingleQuote(String filename) {
        StringBuilder fileToSave = new StringBuilder();
        if (filename != null && filename.length() >= 1) {
            for (int i = 0; i < filename.length(); i++) {
                if (filename.charAt(i) == '\'') {
                    fileToSave.append("''");
                } else {
                    fileToSave.append(filename.charAt(i));
                }
            }
            filename = fileToSave.toString();
        } else
            filename = null;
        return filename;
    }

    /**
     * Besides the base cancellation, the file service manager is closed, and the loops also check
     * mbSyncCanceled before each file operation.
     */
    @Override
    public void cancelSync() {
        super.cancelSync();
        getCloudServiceManager().getFileServiceManager().close();
    }

    /**
     * Runs the base local update and then brings each note's files in line with the server. For
     * existing notes, it extracts the snb, skips files whose MD5 matches and downloads the rest
     * through the temp folder. Notes with no positive ID download straight to their paths. Notes
     * that fail are recorded, and their batched operations or local rows are removed before the
     * builder's batch is applied.
     */
    public void updateLocalDb(SyncStats savedStats) throws SyncException {
        super.updateLocalDb(savedStats);

        // This storage check comes after the base update. A missing mount resets the last sync
        // time so that the next run fetches the same changes again.
        String mounted = Environment.getExternalStorageState();
        if (!(mounted.equals(Environment.MEDIA_MOUNTED))) {
            // resetting Sync Time.
            resetLastSyncTime();
            throw new SyncException(Exceptions.CODE.SDCARD_NOT_MOUNTED);
        }
        ORSResponse fileDownLoadResponse = null;
        // The builder's maps are keyed by note key and hold the files to fetch, the snb path, and
        // the JSON used to create the snb.
        Map<String, List<String>> snoteMap = ((SNote3Builder) mBuilder).getFileDownloadList();
        Map<String, String> snbFileForEachObject = ((SNote3Builder) mBuilder).getSNBFilePathDownloadList();
        Map<String, String> serverJsonMap = ((SNote3Builder) mBuilder).getjsonString();
        Set<String> keyList = snoteMap.keySet();

        Set<String> lst_FailedObjects = new HashSet<String>();
        Set<String> lst_FailedObjectsNotInProvider = new HashSet<String>();
        Uri filedetail = SNote3Contract.FILEDETAIL_CONTENT_URI;
        filedetail = UriTool.addCallerIsSyncAdapterParameter(filedetail,
                getCallerSyncAdapter()).buildUpon().build();
        Uri providerUri = getContentUri();
        providerUri = UriTool.addCallerIsSyncAdapterParameter(providerUri,
                getCallerSyncAdapter()).buildUpon()
                .appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type).build();
        for (String key : keyList) {
            boolean setorsfailed = false;
            List<String> fileList = snoteMap.get(key);

            KVSItem serverItem = mServerChangedRecords.get(key);

            List<String> dirtyFilesList = new ArrayList<String>();
            boolean fullDownload = false;
            // Only a note that already exists locally (positive ID) and is not deleted has its snb
            // extracted. A FileNotFoundException from the provider switches to a full download,
            // which skips the checksum comparison.
            if (serverItem.getID() > 0 && !serverItem.isDeleted()) {
                String snbFilePath = snbFileForEachObject.get(key);
                Uri extractSnb = SNote3Contract.EXTRACTSNB_CONTENT_URI;
                extractSnb = extractSnb.buildUpon()
                        .appendQueryParameter(FILENAME, snbFilePath)
                        .appendQueryParameter(PRIVATEKEY, key).build();
                if (snbFilePath != null) {
                    try {
                        getProvider().openFile(extractSnb, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        LOG.e(getTag(), "FileNotFoundException occurs from provider : " + e.getMessage());
                        fullDownload = true;
                    }
                }
            }

            if (!fullDownload) {
                String[] projection = {"path", "checksum"};

                Cursor cursor = null;
                // Existing detail rows are compared with the download list. A listed file whose
                // server MD5 equals the stored checksum is dropped from fileList, and a local row
                // not in the list goes to dirtyFilesList for deletion.
                if (serverItem.getID() > 0 && !serverItem.isDeleted()) {
                    try {
                        cursor = getProvider().query(filedetail, projection, "spd_id = " + serverItem.getID(), null, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String filePathFromProvider = cursor.getString(cursor.getColumnIndex("path"));
                        String md5FromProvider = cursor.getString(cursor.getColumnIndex("checksum"));
                        if (fileList.contains(filePathFromProvider)) {
                            /*compare checksum*/
                            if (mbSyncCanceled) {
                                cursor.close();
                                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                            }
                            String[] split = filePathFromProvider.split(SLASH);
                            String fileName = split[split.length - 1];

                            ORSResponse metaDataResponse;
                            try {
                                // Metadata is fetched per file from "/SNOTE3/<key>/<name>", and
                                // the returned item's value is compared with the local MD5.
                                metaDataResponse = getCloudServiceManager().getFileServiceManager().getMetadata(SERVER_SNOTE_FOLDER + key + SLASH + fileName, null);
                            } catch (SyncException se) {
                                cursor.close();
                                throw se;
                            }

                            if (metaDataResponse.getResponseCode() == 0) {
                                RecordORSItem recordORSItem = metaDataResponse.getORSResponse();
                                if (recordORSItem != null) {
                                    String md5FromServer = recordORSItem.getValue();
                                    if (md5FromServer.equals(md5FromProvider)) {
                                        fileList.remove(filePathFromProvider);
                                    }
                                }
                            }
                        } else {
                            dirtyFilesList.add(filePathFromProvider);
                        }
                    }
                    cursor.close();
                }
            } else {
                LOG.f(TAG, "FullDownload because of FileNotFound from Provider - " + key + ", " + fileList.size() + " files");
            }

            // Downloads whatever is left in fileList. The first failure of any kind adds the key
            // to lst_FailedObjects and stops this note's downloads.
            for (String filePath : fileList) {
                String[] split = filePath.split(SLASH);
                String fileName = split[split.length - 1];

                if (mbSyncCanceled) {
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                }

                try {
                    // Existing, non-deleted notes download into TEMP_FOLDER and are copied through
                    // the provider later. Notes without a positive ID download to their own path
                    // with the last argument true.
                    if (serverItem.getID() > 0) {
                        if (!serverItem.isDeleted()) {
                            fileDownLoadResponse = getCloudServiceManager().getFileServiceManager().
                                    downloadFile(SERVER_SNOTE_FOLDER + key + SLASH + fileName, TEMP_FOLDER + fileName, false);
                        }
                    } else {
                        fileDownLoadResponse = getCloudServiceManager().getFileServiceManager().
                                downloadFile(SERVER_SNOTE_FOLDER + key + SLASH + fileName, filePath, true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    lst_FailedObjects.add(key);
                    setorsfailed = true;
                    LOG.f(TAG, "IOexception when trying to download file");
                    break;
                }
                if (fileDownLoadResponse == null) {
                    lst_FailedObjects.add(key);
                    setorsfailed = true;
                    LOG.f(TAG, "file download response is null ");
                    break;
                } else if (fileDownLoadResponse.getResponseCode() == 0) {
                    // For a note with ID -1, the path's detail is deleted through the provider,
                    // and the bytes are written through a new FILEDETAIL descriptor taken from the
                    // file service manager's buffer.
                    if (serverItem.getID() == -1) {
                        Uri delDetailsUri = SNote3Contract.DELETEDETAIL_CONTENT_URI;
                        delDetailsUri = delDetailsUri.buildUpon()
                                .appendQueryParameter(FILENAME, filePath)
                                .appendQueryParameter(PRIVATEKEY, key)
                                .build();

                        Uri fileDetailsUri = SNote3Contract.FILEDETAIL_CONTENT_URI;
                        fileDetailsUri = fileDetailsUri.buildUpon()
                                .appendQueryParameter(FILENAME, filePath)
                                .appendQueryParameter(PRIVATEKEY, key)
                                .build();
                        FileOutputStream fos = null;
                        ParcelFileDescriptor fileDetailParcelDescriptor = null;
                        try {
                            // The delete URI is opened before the write URI, so that the detail
                            // for this path and key is removed before it is opened for writing.
                            getProvider().openFile(delDetailsUri, null);

                            fileDetailParcelDescriptor = getProvider().openFile(fileDetailsUri, null);
                            if (fileDetailParcelDescriptor != null) {
                                fos = new FileOutputStream(fileDetailParcelDescriptor.getFileDescriptor());
                                fos.write(getCloudServiceManager().getFileServiceManager().getBuffer());
                            } else {
                                lst_FailedObjects.add(key);
                                setorsfailed = true;
                                break;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            lst_FailedObjects.add(key);
                            setorsfailed = true;
                            break;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            lst_FailedObjects.add(key);
                            setorsfailed = true;
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            lst_FailedObjects.add(key);
                            setorsfailed = true;
                            break;
                        } finally {
                            try {
                                if (fileDetailParcelDescriptor != null)
                                    fileDetailParcelDescriptor.close();
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(TAG, "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                } else {
                    lst_FailedObjects.add(key);
                    setorsfailed = true;
                    LOG.f(TAG, "failed to download snote file. Rcode is " + fileDownLoadResponse.getResponseCode());
                    LOG.f(TAG, "file name = " + fileName);
                    break;
                }
            }

            // The copy step runs only for existing, non-deleted notes and only when every download
            // succeeded. The temp files and folder are cleaned up either way.
            if (serverItem.getID() > 0 && !serverItem.isDeleted()) {
                if (!setorsfailed) {
                    for (String filePath : fileList) {
                        String[] split = filePath.split(SLASH);
                        String fileName = split[split.length - 1];
                        File tempFile = new File(TEMP_FOLDER + fileName);
                        FileInputStream fis = null;
                        ParcelFileDescriptor fileDetailParcelDescriptor = null;
                        FileOutputStream fos = null;
                        try {
                            fis = new FileInputStream(tempFile);
                            // The whole temp file is read into memory and then written through the
                            // provider, using the same delete-then-open order as the direct
                            // download path.
                            byte[] data = FileTool.getByteArr(fis);

                            Uri delDetailsUri = SNote3Contract.DELETEDETAIL_CONTENT_URI;
                            delDetailsUri = delDetailsUri.buildUpon()
                                    .appendQueryParameter(FILENAME, filePath)
                                    .appendQueryParameter(PRIVATEKEY, key)
                                    .build();

                            Uri fileDetailsUri = SNote3Contract.FILEDETAIL_CONTENT_URI;
                            fileDetailsUri = fileDetailsUri.buildUpon()
                                    .appendQueryParameter(FILENAME, filePath)
                                    .appendQueryParameter(PRIVATEKEY, key)
                                    .build();
                            getProvider().openFile(delDetailsUri, null);
                            fileDetailParcelDescriptor = getProvider().openFile(fileDetailsUri, null);
                            fos = new FileOutputStream(fileDetailParcelDescriptor.getFileDescriptor());
                            fos.write(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            lst_FailedObjects.add(key);
                            setorsfailed = true;
                            break;
                        } finally {
                            try {
                                if (fileDetailParcelDescriptor != null)
                                    fileDetailParcelDescriptor.close();
                                if (fis != null) fis.close();
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(TAG, "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                }


                // Each downloaded name maps to TEMP_FOLDER plus the bare name. Two paths with the
                // same final segment would share one temp file.
                List<String> deleteList = new ArrayList<>();
                for (String filePath : fileList) {
                    String[] split = filePath.split(SLASH);
                    String fileName = split[split.length - 1];
                    deleteList.add(TEMP_FOLDER + fileName);
                }
                deleteFiles(deleteList);

                // File.delete removes a directory only when it is empty, so a leftover file keeps
                // the folder, and that is only logged.
                File folderToDel = new File(TEMP_FOLDER);
                if (folderToDel.exists()) {
                    boolean deleted = folderToDel.delete();
                    if (!deleted) {
                        LOG.i(TAG, "Folder " + TEMP_FOLDER + " could not be deleted");
                    }
                }
            }


            // Local files the server no longer lists are deleted through the provider, even when
            // this note's downloads failed.
            if (dirtyFilesList != null && !dirtyFilesList.isEmpty()) {
                for (String filePath : dirtyFilesList) {
                    Uri delFileUri = SNote3Contract.DELETEDETAIL_CONTENT_URI;
                    delFileUri = delFileUri.buildUpon()
                            .appendQueryParameter(FILENAME, filePath)
                            .appendQueryParameter(PRIVATEKEY, key)
                            .build();
                    try {
                        getProvider().openFile(delFileUri, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            // On success, the snb is rebuilt from the server JSON and the server record's
            // timestamp. On failure, the snb is deleted.
            String snbFilePath = snbFileForEachObject.get(key);
            if (snbFilePath != null) {
                try {
                    if (!setorsfailed) {
                        Uri createSnb = SNote3Contract.CREATESNB_CONTENT_URI;
                        createSnb = createSnb.buildUpon()
                                .appendQueryParameter(JSON, serverJsonMap.get(key))
                                .appendQueryParameter(PRIVATEKEY, key)
                                .appendQueryParameter(TIMESTAMP,
                                        Long.toString(mServerChangedRecords.get(key).getTimeStamp())).build();
                        getProvider().openFile(createSnb, null);

                        // A note with ID -1 has its deleted flag cleared by key once its snb has
                        // been created.
                        if (serverItem.getID() == -1) {
                            //set deleted flag 0
                            ContentValues values = new ContentValues();
                            values.put(getDeletedColumnName(), 0);
                            try {
                                getProvider().update(providerUri, values, getKeyColumnName() + " = '" + key + "'", null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        Uri delsnbFileUri = SNote3Contract.DELETESNB_CONTENT_URI;
                        delsnbFileUri = delsnbFileUri.buildUpon()
                                .appendQueryParameter(FILENAME, snbFilePath)
                                .appendQueryParameter(PRIVATEKEY, key)
                                .build();
                        getProvider().openFile(delsnbFileUri, null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }


        // At least one failed note resets the last sync time, so the next run starts from the same
        // point.
        if (lst_FailedObjects != null && !lst_FailedObjects.isEmpty()) {
            // resetting Sync Time.
            resetLastSyncTime();
            for (String failedkey : lst_FailedObjects) {
                KVSItem serverItem = mServerChangedRecords.get(failedkey);
                // For an existing, non-deleted note, every pending builder operation that targets
                // that row or its file details is removed, so the batch leaves that note
                // unchanged.
                if (serverItem.getID() > 0) {
                    if (!serverItem.isDeleted()) {
                        Uri toBeDeleted = ContentUris.withAppendedId(getContentUri(), serverItem.getID());
                        toBeDeleted = UriTool.addCallerIsSyncAdapterParameter(toBeDeleted,
                                getCallerSyncAdapter()).buildUpon()
                                .appendQueryParameter(getAccountName(), getAccount().name)
                                .appendQueryParameter(getAccountType(), getAccount().type).build();

                        ArrayList<ContentProviderOperation> operations = ((SNote3Builder) mBuilder).getOperations();
                        ArrayList<ContentProviderOperation> toBeRemoved = new ArrayList<>();
                        for (ContentProviderOperation operation : operations) {
                            // Operations are matched on their string form, either by the row URI
                            // or by the regex "spd_id=<ID>\b" with (?s) so it spans lines. For
                            // example, ID 12 matches "spd_id=12" but not "spd_id=123".
                            if (operation.toString().contains(toBeDeleted.toString())) {
                                toBeRemoved.add(operation);
                            }
                            if (operation.toString().matches("(?s).*spd_id=" + serverItem.getID() + "\\b.*")) {
                                toBeRemoved.add(operation);
                            }
                        }

                        for (ContentProviderOperation operation : toBeRemoved) {
                            operations.remove(operation);
                        }

                        // The failed key is also dropped from snoteMap once its operations are
                        // removed.
                        snoteMap.remove(failedkey);
                    }
                } else {
                    // A failed note without a positive ID is handled below by deleting whatever
                    // local rows carry its key.
                    lst_FailedObjectsNotInProvider.add(failedkey);
                }
            }

            if (lst_FailedObjectsNotInProvider != null && !lst_FailedObjectsNotInProvider.isEmpty()) {
                // Builds "sync1 IN (...)" from the failed keys. Local ids are read before the
                // delete because the rows are gone afterwards, and the ids are needed to remove
                // the file details.
                StringBuilder whereClause = new StringBuilder((lst_FailedObjectsNotInProvider.size() + 1) * 260);
                whereClause.append(getKeyColumnName());
                whereClause.append(" IN (");
                AppTool.appendIds(whereClause, lst_FailedObjectsNotInProvider);
                whereClause.append(')');
                Cursor cursor = null;
                try {
                    cursor = getProvider().query(providerUri, new String[]{getIdColumnName()}, whereClause.toString(), null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                Set<Long> idsInProvider = new HashSet<Long>();

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        idsInProvider.add(cursor.getLong(0));
                    }
                    cursor.close();
                }

                try {
                    getProvider().delete(providerUri, whereClause.toString(), null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                whereClause.setLength(0);
                whereClause.append("spd_id");
                whereClause.append(" IN (");
                // The ids are joined with commas; for example, 4 and 7 give "spd_id IN (4,7)".
                // With no ids found, the clause stays "spd_id IN ()".
                for (Long id : idsInProvider) {
                    whereClause.append(id).append(',');
                }
                if (idsInProvider.size() > 0) {
                    whereClause.setLength(whereClause.length() - 1);
                }
                whereClause.append(')');

                try {
                    getProvider().delete(filedetail, whereClause.toString(), null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }


            }
        }
        // The batch is applied last, so operations removed for failed notes are never applied. It
        // runs even when nothing failed.
        mBuilder.doApplyBatch();
    }

    /**
     * Missing paths are skipped, and a failed delete is only logged, so the caller continues
     * either way.
     */
    private void deleteFiles(List<String> deleteFileList) {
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

    /**
     * Creates the folder that uploads use (SERVER_SNOTE_FOLDER) on the server.
     */
    private boolean createSNoteFolderStructure() throws SyncException {
        //Creating meta data
        List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
        //Create Folder record
        RecordORSItem folderNameEntry = new RecordORSItem("FolderPath : /",
                "SNOTE3");
        // The metadata carries a single folder entry whose name matches the folder created at "/".
        recordMetaDataList.add(folderNameEntry);
        ORSResponse createFolderResponse;
        // A SyncException is logged and gives false. handleSetList ignores this result and has
        // already counted the upload as failed.
        try {
            createFolderResponse = getCloudServiceManager().getFileServiceManager().createFolder(recordMetaDataList,
                    "/", "SNOTE3", String.valueOf(TimeManager.getCurrentTime(getContext())));
        } catch (SyncException e) {
            e.printStackTrace();
            LOG.e(TAG, "Create Folder Exception received :- " + e.getMessage());
            return false;
        }

        // Success and FOLDER_ALREADY_EXISTS are both logged as fine, while any other code is only
        // logged. All three paths return true.
        if (createFolderResponse.getResponseCode() == 0) {
            LOG.i(TAG, "Folder created successfully ");
        } else if (createFolderResponse.getResponseCode() == ORSConstants.ERROR.FOLDER_ALREADY_EXISTS) {
            LOG.i(TAG, "Folder already exists ");
        } else {
            LOG.i(TAG, "Folder creation failed ");
        }
        return true;
    }

    /**
     * getServerUpdates reads the supported-application name through this URI to decide whether to
     * apply the "_TMEMO2" key filter.
     */
    private Uri getAppSupportUri() {
        return SNote3Contract.APP_INFO_URI;
    }

    protected String getCtidKey() {
        return "N3";
    }
}
