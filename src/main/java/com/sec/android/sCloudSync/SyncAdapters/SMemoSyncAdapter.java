/*
 * Syncs memo records and their attached files between a local content provider and a cloud
 * service. When downloading, updateLocalDb lets the superclass fill the builder. For each changed
 * memo it then compares tracked checksums, downloads changed files, records checksums in a file
 * tracker table and swaps in or discards temporary copies, before pruning failed memos from the
 * batch and applying it. When uploading, updatetoServer first deletes and uploads server files,
 * dropping memos whose files failed from the record lists that the superclass sends next.
 * Superclass state (mBuilder, mServerChangedRecords, mLocalChangedRecords, mbSyncCanceled) is read
 * and pruned throughout.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.SparseArray;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SMemo.SMemoBuilder;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SMemoContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.IRecordServiceManager;
import com.sec.android.sCloudSync.ServiceManagers.ORSConstants;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The overrides up to getProjection only supply column names, URIs and ids for the superclass's
 * queries. The memo-specific work is in the download and upload helpers further down.
 */
public class SMemoSyncAdapter extends AbstractSyncAdapter {

	/**
	 * Root that every downloaded path must resolve inside (see isInSMemoFolder). It is also the
	 * base of the server folder tree built by createSMemoFolders. handleUpload compares each
	 * file's directory with its switcher subfolder.
	 */
	private static final String SMEMO_FOLDER_PATH = "/mnt/sdcard/Application/SMemo";
	private static final String TAG = "SMemoSyncAdapter";
	/**
	 * Suffix for the temporary copy downloaded over a file of an existing memo. deleteLocalFiles
	 * later renames that copy onto the original or deletes it.
	 */
	private static final String TEMP_FILE = "_temp";
	
	public SMemoSyncAdapter(Context context) {
		// Passes the same id string that getCid returns, so the service manager and the superclass
		// work under one id.
		super(context, new SCloudServiceManager(context, "X08g96bD1C", true));
	}

	@Override
	protected String getSyncStateDataColumn() {
		return null;
	}

	@Override
	protected Uri getSyncStateURI() {
		return null;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getSyncAdapterName() {
		return "SMEMO";
	}

	@Override
	protected Uri getContentUri() {
		return SMemoContract.SMEMO_URI;
	}

	@Override
	protected String getLocalUpdatesSelection() {
		// Builds "account_name = ? AND account_type = ? AND dirty = 1". The two placeholders are
		// bound in order by getLocalUpdatesSelectionArgs, so the two methods must change together.
		return new StringBuilder(getAccountName()).append(" = ? AND ")
				.append(getAccountType()).append(" = ? AND ")
				.append(getDirtyColumnName()).append(" = 1").toString();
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
		// Local column holding the server record key. removePreSyncedRecords, handleInsertFail and
		// the deleted-flag reset in updateLocalDb all match rows to server keys through it.
		return "sync1";
	}

	@Override
	protected String getTimeStampColumnName() {
		// Local column holding the timestamp that removePreSyncedRecords compares against the
		// server item's timestamp.
		return "sync2";
	}

	@Override
	protected String getIdColumnName() {
		return BaseColumns._ID;
	}

	@Override
	protected String getDirtyColumnName() {
		return "dirty";
	}

	@Override
	protected String getCallerSyncAdapter() {
		return "caller_is_syncadapter";
	}

	@Override
	protected String getAccountName() {
		return "account_name";
	}

	@Override
	protected String getAccountType() {
		return "account_type";
	}

	@Override
	protected String getCid() {
		return "X08g96bD1C";
	}

	@Override
	protected AbstractBuilder getBuilder() {
		return new SMemoBuilder(getProvider(), getAccount(), getContext());
	}

	@Override
	protected String[] getProjection() {
		// removePreSyncedRecords looks up all five of these columns by name, so removing one
		// breaks its index lookups.
		return new String[]{getIdColumnName(), getKeyColumnName(), getTimeStampColumnName(), getDeletedColumnName(), getDirtyColumnName()};
	}
    
    public String getSwitherImageColumnName() {
    	return "SwitcherImage";
    }
    
    public String getFolderColumnName() {
    	return "IsFolder";
    }

	/**
	 * Prunes uServerRecords of changes already present locally. It queries local rows whose key is
	 * among the server keys. If a row's stored timestamp is at least the server's, the entry is
	 * dropped, except that a row marked deleted and not dirty is physically deleted and its entry
	 * kept. An older row keeps its entry and gets the local _id, which later steps use to tell
	 * existing memos (id > 0) from new ones. Returns true only when the query matched rows.
	 */
	@Override
	protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {
		if(uServerRecords == null || uServerRecords.isEmpty())
			return false;
		
		Set<String> keyset = uServerRecords.keySet();
		// (keys + 1) * 260 is only an initial capacity; the StringBuilder grows if the keys are
		// longer.
		StringBuilder where = new StringBuilder((keyset.size() + 1) * 260);		
		where.append(getKeyColumnName()).append(" IN (");
		AppTool.appendIds(where, keyset);
		where.append(')');
		// Adds the caller-is-sync-adapter flag plus account name and type as query parameters.
		// This one URI serves both the query and the per-row delete below.
		final Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(this.getContentUri(), this.getCallerSyncAdapter()).buildUpon().appendQueryParameter(getAccountName(), getAccount().name).appendQueryParameter(getAccountType(), getAccount().type).build();
		Cursor preCursor;	
		try {
			preCursor = getProvider().query(uriFromSyncAdapter,
					getProjection(), where.toString(), null, null);
		} catch (RemoteException e) {
			LOG.e(getTag(), "RemovePreSyncedRecords: (Exception)Exception in calling query " + e.getMessage());
			return false;
		}
		
		if (preCursor == null) {
			LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
			return false;
		} 
		else if(preCursor.moveToFirst()){
			int id_index = preCursor.getColumnIndex(getIdColumnName());
			int key_index = preCursor.getColumnIndex(getKeyColumnName());
			int time_index = preCursor.getColumnIndex(getTimeStampColumnName());
			int dirtyIndex = preCursor.getColumnIndex(getDirtyColumnName());
			int deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());
			do {    
				long modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
				String key = preCursor.getString(key_index);
				int dirtyField = preCursor.getInt(dirtyIndex);
				int deletedField = preCursor.getInt(deletedIndex);

				KVSItem serverItem = uServerRecords.get(key);
				if(serverItem != null ){
					// Example: local sync2 = 1000 and server timestamp 900 means the local row is
					// at least as new, so the server change is skipped. A server timestamp of 1100
					// keeps the entry and stamps it with the local _id.
					if(modifiedTimeUploadedtoServer >= serverItem.getTimeStamp()) {

						if(serverItem.isDeleted()) {
							// A server-side delete also clears every file tracker row of this
							// memo.
							getContext().getContentResolver().delete(SMemoContract.FILETRACKER_URI, "sMemoId=" + DatabaseUtils.sqlEscapeString(key), null);
						}
						
						// The row was deleted locally and is not dirty, so it is removed for good.
						// Its map entry stays for the superclass to process.
						if(dirtyField == 0 && deletedField == 1) {
							try {
								getProvider().delete(uriFromSyncAdapter, getKeyColumnName() + "=" + DatabaseUtils.sqlEscapeString(key), null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						else 
							uServerRecords.remove(key);
					}
					else {
						uServerRecords.get(key).setID(preCursor.getLong(id_index));
					}
				}else {
					// The query only returns keys that were in the map, so a null here means an
					// earlier row with the same key already removed the entry, i.e. two local rows
					// share one key.
					LOG.i(TAG,"Sync Broken : There is a duplicated record on Local.");
				}
			}while(preCursor.moveToNext());
		}
		else {
			// With an empty result the cursor is closed here, because the return skips the close
			// at the end.
			preCursor.close();
			LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
			return false;
		}	
		preCursor.close();
		return true;
	}
	
	/**
	 * Downloads each path in fileList and stops at the first failure. It returns true when every
	 * file downloaded or was skipped. On failure it adds key to failedDownloads and returns false.
	 * For a new memo (id 0 or less) files go straight to their final paths.
	 */
	private boolean downloadFile(KVSItem item, String key, Map<String, List<String>> fileDownloadList, List<String> fileList, Map<String, String> checkSumMap, Set<String> failedDownloads) throws SyncException {
		for(String filePath : fileList) {
			if(mbSyncCanceled)
				throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
			
			String localPath = null;
			
			// Existing memos are downloaded to a temporary file first; deleted ones are skipped
			if(item.getID() > 0) {
				// For a deleted existing memo localPath stays null, so every file is skipped and
				// the method returns true.
				if(!item.isDeleted())
					localPath = filePath + TEMP_FILE;
			}
			else 
				localPath = filePath;
			
			if(localPath == null)
				continue;
			
			try {				
				ORSResponse orsResponse = getCloudServiceManager().getFileServiceManager().downloadFile(filePath, localPath, false);				
							
				// A checksum already fetched by compareFileCheckSum takes precedence; the locally
				// computed digest is stored only when none was fetched.
				if(checkSumMap.get(filePath) == null && orsResponse.getResponseCode() == 0) {
					checkSumMap.put(filePath, FileTool.getMessageDigest(localPath));
				}
				
				if(orsResponse.getResponseCode() == 0)
					continue;
				
				// When the server reports the resource or file missing, the memo's files and
				// record are removed from the server before the failure is recorded.
				if(orsResponse.getResponseCode() == ORSConstants.ERROR.RESOURCE_NOT_EXISTS || orsResponse.getResponseCode() == ORSConstants.ERROR.FILE_NOT_EXISTS) {
					removeGarbagefromServer(key, fileDownloadList.get(key));
				}
				
				failedDownloads.add(key);
				return false;
			} catch(Exception e) {
				e.printStackTrace();
				failedDownloads.add(key);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs only for an existing memo that is not deleted and walks its file tracker rows. A
	 * tracked path still in fileList gets its server checksum stored in checkSumMap and is dropped
	 * from fileList when it matches the stored one. A tracked path missing from fileList goes to
	 * delFileList. New memos keep their full list, so every file is downloaded.
	 */
	private void compareFileCheckSum(KVSItem item, String key, List<String> fileList, List<String> delFileList, Map<String, String> checkSumMap) throws SyncException {
		if(item.getID() > 0 && !item.isDeleted()) {
		
			Cursor cursor = getContext().getContentResolver().query(SMemoContract.FILETRACKER_URI, new String[] {"FilePath", "Checksum"}, "sMemoId=" + DatabaseUtils.sqlEscapeString(key), null, null);
			
			if(cursor != null) {
				while(cursor.moveToNext()) {
				
					String fPath = cursor.getString(cursor.getColumnIndex("FilePath"));
					String localCheckSum = cursor.getString(cursor.getColumnIndex("Checksum"));
					
					if(fileList.contains(fPath)) {
						
						if(mbSyncCanceled) {
							// The cursor is closed before each throw so that cancelling or a
							// service error does not leak it.
							cursor.close();
							throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
						}
						
						ORSResponse orsResponse;
						try {
							orsResponse = getCloudServiceManager().getFileServiceManager().getMetadata(fPath,fPath);
						} catch (SyncException e) {
							cursor.close();
							throw e;
						}
						
						int ret_code = orsResponse.getResponseCode();
						
						// A non-zero metadata response leaves the file in fileList with no
						// checksum entry, so it is downloaded and hashed locally.
						if(ret_code == 0) {
	
							RecordORSItem metadataRecords = orsResponse.getORSResponse();
							String serverCheckSum = metadataRecords.getValue();
							
							checkSumMap.put(fPath, serverCheckSum);
							
							// Unchanged files need no download
							if(serverCheckSum.equals(localCheckSum))
								fileList.remove(fPath);
						}						
					}
					else 
						delFileList.add(fPath);
				}
				cursor.close();
			}
		}
	}

	/**
	 * Writes one tracker row per checkSumMap entry: an update by FilePath, falling back to an
	 * insert with path and memo key when no row matched. updateLocalDb calls this only after all
	 * of a memo's downloads succeeded.
	 */
	private void updateFileTracker(KVSItem item, String key, Map<String, String> checkSumMap) {

		final ContentValues values = new ContentValues();
		
		Set<Entry<String, String>> checkSumSet = checkSumMap.entrySet();
		
		for (Entry<String, String> entry : checkSumSet) {
			final String checkSumFilePath = entry.getKey();
			
			values.put("Checksum", entry.getValue());
			
			if(checkSumFilePath.contains("/cache/")) {
				
				if(item.getID() > 0 && !item.isDeleted()) {
				
					String[] split = checkSumFilePath.split("/");
					String fileName = split[split.length - 1];				
					// Replaces the file name with "stroke<id>.sfm" in the same directory. Example:
					// ".../SMemo/cache/a.png" for memo id 7 becomes ".../SMemo/cache/stroke7.sfm",
					// which is deleted if present.
					String strokeFilePath = checkSumFilePath.substring(0, checkSumFilePath.length()-fileName.length()) + "stroke" + item.getID()+".sfm";
					File filetoDelete = new File(strokeFilePath);
	
					if(filetoDelete.exists()) {
						boolean isDeleteSuccess = filetoDelete.delete();
						if(!isDeleteSuccess) {
							LOG.i(TAG,"File " + strokeFilePath + " could not be deleted");
						}
					}
				}
			}
			
			int count = getContext().getContentResolver().update(SMemoContract.FILETRACKER_URI, values, "FilePath=" + DatabaseUtils.sqlEscapeString(checkSumFilePath), null);
			
			if(count == 0) {
				// The insert adds FilePath and sMemoId to the same values object. The clear at the
				// end of the loop keeps them out of the next entry's update.
				values.put("FilePath", checkSumFilePath);
				values.put("sMemoId", key);
				getContext().getContentResolver().insert(SMemoContract.FILETRACKER_URI, values);
			}
			values.clear();
		}
	}
	
	/**
	 * First deletes files that the tracker lists but the server no longer does, together with
	 * their tracker rows. Then, for an existing memo that is not deleted, it moves each downloaded
	 * temp file onto its original, or deletes the temp files after a failure so the old files
	 * stay. fileList excludes files whose checksums matched, so only changed files are swapped.
	 */
	private void deleteLocalFiles(KVSItem item, List<String> fileList, List<String> delFileList, boolean hasDownloadFailed) {
		
		if(delFileList != null && !delFileList.isEmpty()) {
			deleteFiles(delFileList);
			StringBuilder where = new StringBuilder();
			where.append("FilePath").append(" IN (");
			for(String file : delFileList) {
				where.append(DatabaseUtils.sqlEscapeString(file)).append(',');
			}
			// Drops the trailing comma: ['a', 'b'] gives FilePath IN ('a','b').
			if(delFileList.size() > 0)
				where.setLength(where.length() - 1);
			where.append(')');
			getContext().getContentResolver().delete(SMemoContract.FILETRACKER_URI, where.toString(), null);
		}
		
		if(item.getID() > 0 && !item.isDeleted()) {
			if(!hasDownloadFailed) {
				
				// Replace the originals with the downloaded temporary files
				for(String filePath : fileList) {
					File tempFile = new File(filePath + TEMP_FILE);
					File origFile = new File(filePath);
	
					if(origFile.exists()) {
						boolean isDeleteSuccess = origFile.delete();
						if(!isDeleteSuccess) 
							LOG.i(TAG,"File " + filePath + " could not be deleted");
					}
					tempFile.renameTo(origFile);
				}
			}
			else {
				List<String> tempFileList = new ArrayList<String>();
				
				for(String filePath : fileList) {
					tempFileList.add(filePath + TEMP_FILE);
				}
				// deleteFiles skips paths that do not exist, so temp names for files never
				// downloaded before the failure cause no error.
				deleteFiles(tempFileList);
			}
		}
	}
	
	/**
	 * For each failed memo that exists locally and is not deleted, removes from the builder's
	 * pending batch every operation aimed at that memo. It also drops the memo from
	 * fileDownloadList so its deleted flag is not reset later. Failed memos with no local id go
	 * into handledFailDownloads for handleInsertFail, and the return value says whether there were
	 * any. Any failure also resets the last sync time.
	 */
	private boolean handleFailedDownload(Set<String> failedDownloads, Set<String> handledFailDownloads, Map<String, List<String>> fileDownloadList) {
		
		boolean hasInsertFailed = false;
		
		if(failedDownloads != null && !failedDownloads.isEmpty()) {
			
			resetLastSyncTime();
			
			ArrayList<ContentProviderOperation> deleteOperation = new ArrayList<ContentProviderOperation>();
			
			for(String failed : failedDownloads) {
				
				KVSItem item = mServerChangedRecords.get(failed);
				
				if(item.getID() > 0) {
					if(!item.isDeleted()) {
						Uri uri = ContentUris.withAppendedId(SMemoContract.SMEMO_URI, item.getID());	
						// The contains check below depends on this string matching the URI text
						// inside the builder's operations, so the parameters and their order must
						// stay aligned with it.
						uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon().appendQueryParameter(getAccountName(), getAccount().name).appendQueryParameter(getAccountType(), getAccount().type).build();

						ArrayList<ContentProviderOperation> operations = ((SMemoBuilder)mBuilder).getOperations();
						Iterator<ContentProviderOperation> iterator = operations.iterator();
					
						// deleteOperation is reused for each memo and cleared, so operations of an
						// earlier memo are not removed again.
						deleteOperation.clear();
						
						// Drop the pending batch operations that belong to the failed memo
						while(iterator.hasNext()) {
							ContentProviderOperation operation = iterator.next();
							// Operations are matched by their text: the row URI with its id, or
							// "MemoID=<id>" ending there, so id 1 does not match MemoID=12.
							if(operation.toString().contains(uri.toString())) {
									deleteOperation.add(operation);
							}
							if(operation.toString().matches("(?s).*MemoID=" + item.getID() + "\\b.*"))
								deleteOperation.add(operation);
						}			
						// Operations are removed after the scan, because removing from the list
						// while its iterator runs would throw ConcurrentModificationException.
						for(ContentProviderOperation operation : deleteOperation)
							operations.remove(operation);
					
						fileDownloadList.remove(failed);
					}
				}
				else {
					handledFailDownloads.add(failed);
					hasInsertFailed = true;
				}
			}	
		}
		
		return hasInsertFailed;
	}
	
	/**
	 * Undoes memos that the applied batch inserted but whose files failed. It finds their local
	 * ids by key, deletes the memo rows, then the extension-data rows whose MemoID is among those
	 * ids, then the downloaded files. It must run after doApplyBatch, because the rows exist only
	 * from then on.
	 */
	private void handleInsertFail(Set<String> handledFailDownloads, Map<String, List<String>> fileDownloadList) {
		
		final Uri memoUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter()).buildUpon().appendQueryParameter(getAccountName(), getAccount().name).appendQueryParameter(getAccountType(), getAccount().type).build();
		StringBuilder where = new StringBuilder((handledFailDownloads.size() + 1) * 260);		
		where.append(getKeyColumnName()).append(" IN (");
		AppTool.appendIds(where, handledFailDownloads);
		where.append(')');
		Cursor cursor = null;
		try {
			cursor = getProvider().query(memoUri, new String[] {BaseColumns._ID}, where.toString(), null, null);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		// The ids are collected before the delete below, because the rows they are read from are
		// removed there.
		Set<Long> ids = new HashSet<Long>();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			cursor.close();
		}
		try {
			getProvider().delete(memoUri, where.toString(), null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		where.setLength(0);
		
		where.append("MemoID").append(" IN (");
		// Example: ids {3, 8} give MemoID IN (3,8).
		for(Long id : ids) {
			where.append(id).append(',');
		}
		if(ids.size() > 0)
			where.setLength(where.length() - 1);
		where.append(')');
		
		try {
			getProvider().delete(SMemoContract.SMEMO_EXTDATA_URI, where.toString(), null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		List<String> deleteFileList = new ArrayList<String>();
		// New memos downloaded straight to their final paths, so these real paths, not temp names,
		// are deleted, and each key leaves fileDownloadList so its deleted flag is not reset.
		for(String key : handledFailDownloads) {
			deleteFileList = fileDownloadList.get(key);
			fileDownloadList.remove(key);
			deleteFiles(deleteFileList);
		}
		deleteFileList.clear();
	}

	@Override
	public void updateLocalDb(SyncStats stats) throws SyncException {
		
		// The superclass runs first and fills mBuilder and mServerChangedRecords, which the file
		// steps below read.
		super.updateLocalDb(stats);
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Resetting the last sync time before failing makes the next sync fetch the same
			// server changes again.
			resetLastSyncTime();
			throw new SyncException(Exceptions.CODE.SDCARD_NOT_MOUNTED);
		}
		
		if(mBuilder != null) {
			
			boolean hasInsertFailed;
			
			Map<String, List<String>> fileDownloadList = ((SMemoBuilder)mBuilder).getFileDownloadList();
			Set<String> failedDownloads = new HashSet<String>();
			Set<String> handledFailDownloads = new HashSet<String>();
			
			Set<String> keySet = fileDownloadList.keySet();
			boolean hasDownloadFailed;
			List<String> fileList;
			List<String> delFileList = new ArrayList<String>();
			KVSItem item;
			Map<String, String> checkSumMap = new HashMap<String, String>();
			
			// Each memo goes through filtering, checksum comparison, download, tracker update and
			// local file handling, in that order. Each step depends on the lists the previous one
			// trimmed.
			for(String key : keySet) {
				
				fileList = fileDownloadList.get(key);				
				Iterator<String> pathIterator = fileList.iterator();
				while(pathIterator.hasNext()) {
					String path = pathIterator.next();
					// Paths that do not resolve inside the memo folder are removed from the shared
					// list itself, so no later step downloads, tracks or deletes them.
					if(!isInSMemoFolder(path)) {
						LOG.i(TAG, "Skipping file outside SMemo folder: " + path);
						pathIterator.remove();
					}
				}
				item = mServerChangedRecords.get(key);	
				// delFileList and checkSumMap are shared across memos and reset here so entries do
				// not carry over to the next key.
				delFileList.clear();
				checkSumMap.clear();
				
				compareFileCheckSum(item, key, fileList, delFileList, checkSumMap);
				
				hasDownloadFailed = downloadFile(item, key, fileDownloadList, fileList, checkSumMap, failedDownloads) ? false : true;
				
				if(!hasDownloadFailed)
					updateFileTracker(item, key, checkSumMap);			
				
				deleteLocalFiles(item, fileList, delFileList, hasDownloadFailed);
			}	
			
			hasInsertFailed = handleFailedDownload(failedDownloads, handledFailDownloads, fileDownloadList);
			
			// The batch is applied only after handleFailedDownload has stripped the operations of
			// failed existing memos.
			mBuilder.doApplyBatch();
			
			if(hasInsertFailed)
				handleInsertFail(handledFailDownloads, fileDownloadList);
			
			// Every key still in fileDownloadList has its deleted column set to 0. Failed existing
			// memos were removed from the list by handleFailedDownload, and failed inserts by
			// handleInsertFail.
			if(fileDownloadList != null && !fileDownloadList.isEmpty()) {
				final Uri memoUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter()).buildUpon().appendQueryParameter(getAccountName(), getAccount().name).appendQueryParameter(getAccountType(), getAccount().type).build();
				StringBuilder whereSuccess = new StringBuilder((fileDownloadList.size() + 1) * 260);		
				whereSuccess.append(getKeyColumnName()).append(" IN (");
				AppTool.appendIds(whereSuccess, fileDownloadList.keySet());
				whereSuccess.append(')');
				
				final ContentValues values = new ContentValues();
				values.put(getDeletedColumnName(), 0);
				
				try {
					getProvider().update(memoUri, values, whereSuccess.toString(), null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}	
			
			// Parent ids are fixed last, after the batch has written the folder rows that children
			// point to.
			fixParentIds(stats);			
		}
		else {
			LOG.i(getTag(), "SMemo Builder is NULL");
		}
	}
	
	/**
	 * For each record to delete, deletes every tracked file of that memo from the server. If all
	 * succeed or report FILE_NOT_EXISTS, all the memo's tracker rows go. On the first other code,
	 * only rows of files already deleted go. If the key is in mLocalChangedRecords, it is removed
	 * there and its record dropped from recordsToDeleteList, so the superclass does not send that
	 * delete.
	 */
	private void deleteFromServerORS(List<RecordBase> recordsToDeleteList) throws SyncException, RemoteException {
		if(recordsToDeleteList == null || recordsToDeleteList.isEmpty())
			return;
		
		ArrayList<String> keysTobeRemoved = new ArrayList<String>();
		for(RecordBase deleteItem : recordsToDeleteList) {
			boolean hasDeleteFailed = false;
			ArrayList<String> deleteSuccess = new ArrayList<String>();
			
			String key = deleteItem.getKEY();
			
			Cursor cursor = getContext().getContentResolver().query(SMemoContract.FILETRACKER_URI, new String[] {"FilePath"}, "sMemoId = " + DatabaseUtils.sqlEscapeString(key), null, null);
			
			if(cursor != null) {
				while(cursor.moveToNext()) {
					String deletePath  = cursor.getString(cursor.getColumnIndex("FilePath"));
						
					if(mbSyncCanceled) {
						cursor.close();
						throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
					}
					
					ORSResponse orsResponse;
					try {
						orsResponse = getCloudServiceManager().getFileServiceManager().deleteFile(deletePath);
					} catch (SyncException e) {
						cursor.close();
						throw e;
					}
					
					if(orsResponse.getResponseCode() == 0 || orsResponse.getResponseCode() == ORSConstants.ERROR.FILE_NOT_EXISTS) {
						deleteSuccess.add(deletePath);
					}
					else {
						if(mLocalChangedRecords.get(key)!=null) {
							keysTobeRemoved.add(key);
						}
						hasDeleteFailed = true;
						break;
					}
				}
				cursor.close();
			}

			if(!hasDeleteFailed)
				getContext().getContentResolver().delete(SMemoContract.FILETRACKER_URI, "sMemoId=" + DatabaseUtils.sqlEscapeString(key), null);
			else {
				StringBuilder where = new StringBuilder();
				where.append("FilePath").append(" IN (");
				for(String file : deleteSuccess) {
					where.append(DatabaseUtils.sqlEscapeString(file)).append(',');
				}
				if(deleteSuccess.size() > 0)
					where.setLength(where.length() - 1);
				where.append(')');
				getContext().getContentResolver().delete(SMemoContract.FILETRACKER_URI, where.toString(), null);
			}	
		}
		
		// Removal happens after the main loop and again via recsTobeRemoved, so neither collection
		// is modified while it is being iterated.
		Iterator<String> iter = keysTobeRemoved.iterator();
		while(iter.hasNext()) {
			mLocalChangedRecords.remove(iter.next());
		}
		
		Iterator<RecordBase> deleteListIterator = recordsToDeleteList.iterator();
		ArrayList<RecordBase> recsTobeRemoved = new ArrayList<RecordBase>();

		while(deleteListIterator.hasNext())
		{
			RecordBase deleteItem = deleteListIterator.next();
			if(keysTobeRemoved.contains(deleteItem.getKEY())) {
				recsTobeRemoved.add(deleteItem);
			}
		}
		
		Iterator<RecordBase> ie = recsTobeRemoved.iterator();
		while(ie.hasNext()) {
			recordsToDeleteList.remove(ie.next());
		}
		keysTobeRemoved.clear();
		recsTobeRemoved.clear();
	}
	
	/**
	 * Deletes server files that the builder marked for deletion. A tracker row is removed only on
	 * response 0; other codes are left as they are. A SyncException from the service propagates to
	 * the caller.
	 */
	private void handleDelete(List<String> deleteFileList) throws SyncException {
		if(deleteFileList != null) {
			
			for(String deletefile : deleteFileList) {
				
				if(mbSyncCanceled)
					throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);

				ORSResponse orsResponse = getCloudServiceManager().getFileServiceManager().deleteFile(deletefile);
				
				if(orsResponse.getResponseCode() == 0) {			
					
					getContext().getContentResolver().delete(SMemoContract.FILETRACKER_URI, "FilePath=" + DatabaseUtils.sqlEscapeString(deletefile), null);
				}
			}
		}	
	}

	/**
	 * Uploads a memo's files one at a time. Each upload sends metadata pairing the path with its
	 * digest, and for a switcher-folder file also a record, keyed by the memo key, listing all the
	 * memo's files. Success upserts the tracker row with the new digest. Codes 20003 and 20004
	 * call notifyServerStoragefull and move on. A digest error, an exception or any other code
	 * adds key to keysTobeRemoved and stops, leaving later files unsent.
	 */
	private void handleUpload(String key, List<String> fileList, List<String> keysTobeRemoved) throws SyncException {
		if(fileList != null && !fileList.isEmpty()) {
			final ContentValues values = new ContentValues();

			List<RecordORSItem> recordORSItemList = new ArrayList<RecordORSItem>();
			RecordORSItem switcherRecord = new RecordORSItem(key, createAllFileList(fileList));

			int fileListSize = fileList.size();
			boolean foldersCreated = false;
			
			for (int i=0; i<fileListSize; i++) {

				String localFilepath = fileList.get(i);
				String[] split = localFilepath.split("/");
				String fileName = split[split.length - 1];
				// Example: "/mnt/sdcard/Application/SMemo/switcher/a.png" gives fileName "a.png"
				// and filePath "/mnt/sdcard/Application/SMemo/switcher/", which matches the
				// switcher test below.
				String filePath = localFilepath.substring(0, localFilepath.length()-fileName.length());
				String messageDigest;
				int responseCode;
				
				try {
					messageDigest = FileTool.getMessageDigest(localFilepath);
				} catch (Exception e) {
					e.printStackTrace();
					keysTobeRemoved.add(key);
					return;
				}
				
				if(filePath.equals(SMEMO_FOLDER_PATH + "/switcher/")) {
					recordORSItemList.add(switcherRecord);
				}
				
				recordORSItemList.add(new RecordORSItem(localFilepath, messageDigest));

				try {
					if(mbSyncCanceled)
						throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
					
					responseCode = (getCloudServiceManager().getFileServiceManager().uploadFile(recordORSItemList, fileName, String.valueOf(TimeManager.getCurrentTime(getContext())), filePath, localFilepath, true, null)).getResponseCode();
				} catch (SyncException e) {
					e.printStackTrace();
					keysTobeRemoved.add(key);
					return;
				}
				
				if(responseCode == 0) {
					values.clear();
					values.put("Checksum", messageDigest);
					if(getContext().getContentResolver().update(SMemoContract.FILETRACKER_URI, values, "FilePath=" + DatabaseUtils.sqlEscapeString(localFilepath), null) == 0) {
						values.put("sMemoId", key);
						values.put("FilePath", localFilepath);
						getContext().getContentResolver().insert(SMemoContract.FILETRACKER_URI, values);
					}
				}
				else if(responseCode == ORSConstants.ERROR.FOLDER_NOT_EXISTS && !foldersCreated) {
					// Parent folder missing on the server: create the folders and retry this file
					foldersCreated = true;
					createSMemoFolders(filePath);
					// Decrementing i retries the same file once the folders exist. It is retried
					// once; a second 32000 fails the memo like any other code.
					i--;
				}
				else if(responseCode == 20003 || responseCode == 20004) {
					notifyServerStoragefull();
				}
				else {
					keysTobeRemoved.add(key);
					return;
				}
				
				// Cleared after every response so each upload, including the retry after folder
				// creation, sends only its own metadata.
				recordORSItemList.clear();
			}
		}
	}
	
	/**
	 * mLocalChangedRecords maps each key to a local id, and intValue turns it into the index for
	 * the builder's upload and delete SparseArrays. Server deletes run before uploads for each
	 * memo. Failed keys are removed from mLocalChangedRecords and recordstoSetList only after the
	 * loop, since removing during keySet iteration would throw.
	 */
	private void uploadToServerORS(List<RecordSetItem> recordstoSetList) throws SyncException {
		if(recordstoSetList == null || recordstoSetList.isEmpty())
			return;

		List<String> keysTobeRemoved = new ArrayList<String>();
		
		SparseArray<List<String>> fileUploadList = ((SMemoBuilder)mBuilder).getFileUploadList(); 
		SparseArray<List<String>> fileDeleteList = ((SMemoBuilder)mBuilder).getServerFileDeleteList();
		
		Set<String> keySet = mLocalChangedRecords.keySet();
		
		for(String key : keySet) {						
			int id = mLocalChangedRecords.get(key).intValue();
			
			List<String> fileList = fileUploadList.get(id);				
			List<String> deleteFileList = fileDeleteList.get(id);
			
			handleDelete(deleteFileList);
			
			handleUpload(key, fileList, keysTobeRemoved);
		}
				
		Iterator<String> it = keysTobeRemoved.iterator();
		while(it.hasNext()) {
			mLocalChangedRecords.remove(it.next());
		}

		handleRecordNeedToBeRemoved(keysTobeRemoved, recordstoSetList);
	}

	/**
	 * Removes from recordstoSetList every item whose key is listed, then clears the caller's
	 * keysTobeRemoved as well.
	 */
	private void handleRecordNeedToBeRemoved(List<String> keysTobeRemoved, List<RecordSetItem> recordstoSetList) {
		
		List<RecordSetItem> recordsTobeRemoved = new ArrayList<RecordSetItem>();
		Iterator<RecordSetItem> setListIterator = recordstoSetList.iterator();

		while(setListIterator.hasNext())
		{
			RecordSetItem item = setListIterator.next();
			if(keysTobeRemoved.contains(item.getKEY())) {
				recordsTobeRemoved.add(item);
			}
		}
		Iterator<RecordSetItem> ir = recordsTobeRemoved.iterator();
		while(ir.hasNext()) {
			recordstoSetList.remove(ir.next());
		}
		
		keysTobeRemoved.clear();
		recordsTobeRemoved.clear();
	}

	@Override
	public void updatetoServer(List<RecordSetItem> recordstoSetList, List<RecordBase> recordsToDeleteList)
			throws SyncException, RemoteException {

		// Unlike updateLocalDb, this path throws without resetting the last sync time.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new SyncException(Exceptions.CODE.SDCARD_NOT_MOUNTED);
		}
		
		// File deletes and uploads run before the superclass call, so the record lists it receives
		// no longer hold memos whose files failed.
		deleteFromServerORS(recordsToDeleteList);
				
		uploadToServerORS(recordstoSetList);
		
		super.updatetoServer(recordstoSetList, recordsToDeleteList);
	}
	
	/**
	 * Returns true even when the update fails or the value is null; only a failed delete returns
	 * false, and resets the sync time so the next sync lists it again. The delete is counted once
	 * it is done.
	 */
	@Override
	public boolean doUpdateDelete(KVSItem item, RecordItem record, SyncStats stats) {
		
		if (record.isDeleted()) {
			try {
				mBuilder.delete(null, item.getID(), null, record.getKEY());
				stats.numDeletes += 1;
			} catch (RemoteException e) {
				e.printStackTrace();
				resetLastSyncTime();
				return false;
			}
		}
		else if(record.getValue() != null && mBuilder.update(record.getValue(), record.getTimeStamp(), item.getID(), record.getKEY())) {
			stats.numUpdates += 1;				
		}
		else {
			LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
		}
		
		return true;
	}
	
	@Override
	public void cancelSync() {
		super.cancelSync();
		// Also closes the file service manager that every file transfer in this class goes
		// through.
		getCloudServiceManager().getFileServiceManager().close();
	}
	
	/**
	 * Creates server folders root-first: mnt, sdcard, Application, SMemo, then the five subfolders
	 * under SMEMO_FOLDER_PATH, pairing each name with its parent path by index.
	 * FOLDER_ALREADY_EXISTS and failure codes are only logged. Only an exception returns false,
	 * and a failed level does not stop the later ones.
	 */
	private boolean createSMemoFolders(String path) throws SyncException 
	{
		String[] folderNames = {"mnt", "sdcard", "Application", "SMemo", "cache", "color", "image", "sound", "switcher"};
		String[] folderPaths = {"/", "/mnt/", "/mnt/sdcard/", "/mnt/sdcard/Application/", SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH};
		ORSResponse createFolderResponse;		
		String folderName;
		String folderPath;
		int length = folderNames.length;
		String currentTimeString = String.valueOf(TimeManager.getCurrentTime(getContext()));
		
		List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
		
		for (int i=0; i < length; i++) {
			folderName = folderNames[i];
			folderPath = folderPaths[i];
			recordMetaDataList.add(new RecordORSItem("FolderPath : /" + folderPath, folderName));
			try {
				createFolderResponse = getCloudServiceManager().getFileServiceManager().createFolder(recordMetaDataList, folderPath, folderName, currentTimeString);
			} catch(SyncException e) {
				e.printStackTrace();
				LOG.e(getTag(), "Create Folder Exception received :- " + e.getMessage());
				return false;
			}
			if(createFolderResponse.getResponseCode() == 0) {
				LOG.i(getTag(), "Folder " + folderName + " created successfully ");
			}
			else if(createFolderResponse.getResponseCode() == ORSConstants.ERROR.FOLDER_ALREADY_EXISTS) {
				LOG.i(getTag(), "Folder " + folderName + " already exists ");
			}
			else {
				LOG.i(getTag(), "Folder " + folderName + " creation failed ");
			}
		}		
		return true;
	}

	/**
	 * For each folder row of the account (IsFolder 1 or 2), sets ParentID to that folder's _id on
	 * every row whose sync3 equals the folder's sync4. The number of rows changed is added to
	 * stats.numUpdates.
	 */
	private void fixParentIds(SyncStats stats) {
		final Uri uri = getLocalupdatesUri();
		
		String[] projection = new String[] {getIdColumnName(), "sync4"};
		String where = new StringBuilder(getAccountName()).append(" = ? AND ")
				.append(getAccountType()).append(" = ? AND (")
				.append("IsFolder")
				.append(" = 1 OR ")
				.append("IsFolder").append(" = 2)")
				.toString();
		
		Cursor cursor;
		try {
			 cursor = getProvider().query(uri, projection, where, new String[] {getAccount().name, getAccount().type}, null);
			 if(cursor == null)
				 return;
		} catch(RemoteException e) {
			LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
			return;
		}
		
		int parentidIndex = cursor.getColumnIndex(getIdColumnName());
		int parentKeyIndex = cursor.getColumnIndex("sync4");
		
		long parentId;
		String parentkey;
		final ContentValues values = new ContentValues();
		
		// Point children that reference a folder's key to that folder's local id
		while(cursor.moveToNext()) {
			values.clear();
			parentId = cursor.getLong(parentidIndex);
			parentkey = cursor.getString(parentKeyIndex);
			values.put("ParentID", parentId);
			try {
				// A failed update for one folder is logged, and the loop continues with the next
				// folder.
				stats.numUpdates += getProvider().update(uri, values, "sync3 = " + DatabaseUtils.sqlEscapeString(parentkey), null);
			} catch (RemoteException e) {
				LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
			}
		}
		cursor.close();
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so "/mnt/sdcard/Application/SMemo/../x" is
	 * rejected. The separator appended to the base stops a sibling such as ".../SMemoX/a" from
	 * passing the prefix test. A null path or an IOException gives false, which drops the path.
	 */
	private boolean isInSMemoFolder(String path) {
		if(path == null)
			return false;
		try {
			String base = new File(SMEMO_FOLDER_PATH).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Missing files are skipped, and a failed delete is only logged.
	 */
	private void deleteFiles(List<String> deleteFileList) {
		for(String path : deleteFileList) {
			File filetoDelete = new File(path);
			
			if(filetoDelete.exists()) {
				boolean isDeleteSuccess = filetoDelete.delete();
				if(!isDeleteSuccess) 
					LOG.i(TAG,"File " + path + " could not be deleted");
			}
		}
	}
	
	/**
	 * Joins paths with commas and no trailing comma: ["a", "b"] gives "a,b", and an empty list
	 * gives "".
	 */
	private String createAllFileList(List<String> filelist) {
		StringBuilder joined = new StringBuilder();
		for(String file : filelist){
			joined.append(file).append(',');
		}
		if(filelist.size() > 0)
			joined.setLength(joined.length() - 1);
		return joined.toString();
	}
	
	/**
	 * Deletes each listed file from the server without checking responses, then deletes the memo's
	 * record by key, stamped with the current time. A SyncException from the record delete is
	 * logged and rethrown.
	 */
	private void removeGarbagefromServer(String key, List<String> fileList) throws SyncException {
		LOG.i(getTag(), "Removing Garbage Data for SMemo Key: " + key);
		for(String path : fileList) {
			getCloudServiceManager().getFileServiceManager().deleteFile(path);
		}
		
		List <RecordBase> deleteList = new ArrayList<RecordBase>();
		deleteList.add(new RecordBase(key, TimeManager.getCurrentTime(getContext())));				
		
		try {
			IRecordServiceManager recordServiceManager = getCloudServiceManager().getRecordServiceManager();
			recordServiceManager.deleteItems(deleteList);
		} catch (SyncException e) {
			LOG.e(getTag(), "SYNC EXCEPTION: " + e.getMessage());
			throw e;
		}
	}

	@Override
	protected String getCtidKey() {
		return "SM";
	}
}
