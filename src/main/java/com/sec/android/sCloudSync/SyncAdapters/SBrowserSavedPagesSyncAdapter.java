/*
 * Syncs browser saved-page records between the local content provider and the cloud key-value
 * service, and moves each page's file through the ORS file service alongside its record. Before
 * the base class uploads records, uploadSavedPagesToORSServer reads each changed record's file
 * through the provider and uploads it under the folder SLASH + key + SLASH. Records whose file
 * fails are dropped from both mLocalChangedRecords and the set list. After the base class writes
 * server records locally, updateLocalDb downloads the files the builder listed, writes them
 * through the provider, marks those rows synced and deletes rows whose file could not be fetched.
 * handleDeleteList removes the ORS files of records being deleted.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.SparseArray;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SBrowser.SBrowserSavedPagesBuilder;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordItemResponse;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.ORSConstants;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SBrowserSavedPagesSyncAdapter extends AbstractSyncAdapter {
	
	private static final String TAG = "SBrowserSavedPagesSyncAdapter";
	/**
	 * Static 8192-byte read buffer shared by every instance; uploadSavedPagesToORSServer fills it
	 * chunk by chunk while copying a page file into memory.
	 */
	private static byte[] mData = new byte[8192];
	private static final String SAVEDPAGESPATH = "savedpagespath";
	private static final String SLASH = "/";
	private static final String READ_MODE = "r";
	private static final String WRITE_MODE = "w";
	/**
	 * Value written to the sync2 column once a record has reached the server or its file has been
	 * downloaded from it.
	 */
	private static final String SYNCED = "synced_to_server";
	
	public SBrowserSavedPagesSyncAdapter(Context context) {
        // The same identifier is returned by getCid, so the service manager and the base class use
        // one value.
        super(context, new SCloudServiceManager(context, "QUVql3tKM8", true));
    }
	
	@Override
    protected String getSyncStateDataColumn() {
        return "data";
    }
	
	@Override
    protected Uri getSyncStateURI() {
        return SBrowserContract.SBROWSER_SYNC_STATE_URI;
    }
	
	@Override
    protected String getTimeStampColumnName() {
        // sync5 holds the server timestamp of a row's last sync; handleUpdateToServerRecord writes
        // it and removePreSyncedRecords compares it with the server's timestamp.
        return "sync5";
    }
	
	@Override
    protected String getSyncAdapterName() {
        return "SBROWSER_SAVEDPAGES";
    }
	
	@Override
	protected Uri getContentUri() {
		return SBrowserContract.SBROWSER_SAVEDPAGES_URI;
	}
	
    @Override
    protected String getDeletedColumnName() {
        return "is_deleted";
    }
	
	@Override
    protected String getKeyColumnName() {
        // sync1 holds the server key; handleDeleteList, updateLocalDb and removePreSyncedRecords
        // all match rows on it.
        return "sync1";
    }

	@Override
	protected String getIdColumnName() {
		return "_id";
	}

	@Override
	protected String getDirtyColumnName() {
		return "is_dirty";
	}

	@Override
	protected AbstractBuilder getBuilder() {
		return new SBrowserSavedPagesBuilder(getProvider(), getAccount(), getContext());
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
	protected String getTag() {
		return TAG;
	}
	
	@Override	
    protected String getCid() {
    	return "QUVql3tKM8";
    }
	
	/**
	 * Clears the dirty flag, stores the server's timestamp for the comparison in
	 * removePreSyncedRecords, and tags sync2 as synced.
	 */
	@Override
	protected void handleUpdateToServerRecord(ContentValues values, RecordItemResponse item) {
		values.put(getDirtyColumnName(), 0);
		values.put(getTimeStampColumnName(), item.getTimeStamp());
		values.put("sync2", SYNCED);
	}
	
	/**
	 * Applies one server record to the local row whose id the KVSItem carries: a deleted record
	 * removes that row by id through an account-scoped sync-adapter URI, any other record is
	 * rewritten by the builder. Failures are only logged, and true is returned whether or not the
	 * provider call worked.
	 */
	@Override
    protected boolean doUpdateDelete(KVSItem item, RecordItem record, SyncStats stats) {
    	if (record.isDeleted() == true) { 
    		// perform delete operation only when it is delete
    		Uri deleteUri = ContentUris.withAppendedId(getContentUri(), item.getID());
    		deleteUri = UriTool.addCallerIsSyncAdapterParameter(deleteUri, getCallerSyncAdapter());
    		deleteUri = deleteUri.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
    				.appendQueryParameter(getAccountType(), getAccount().type).build();
    		try {
	    		getProvider().delete(deleteUri, null, null);
    		} catch (RemoteException e) {
    			LOG.i(TAG, "Unable to delete record with key:" + record.getKEY() + "Error: " +e.getMessage());
    			e.printStackTrace();
    		}
    	} else { // if it is update to the provider
    		// A null value counts as a failed update and short-circuits before the builder is
    		// called.
    		boolean updated = record.getValue() != null && mBuilder.update(record.getValue(), record.getTimeStamp(), item.getID(), record.getKEY());
    		if (updated == true) {
    			stats.numUpdates++;
    		} else {
    			LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
    		}
    	}
    	
    	return true;
    }
	
	@Override
	public void updatetoServer(List<RecordSetItem> recordstoSetList, List<RecordBase> recordsToDeleteList) throws SyncException, RemoteException {
		
		// Files go up first: uploadSavedPagesToORSServer removes failed keys from recordstoSetList
		// in place, so the base upload that follows sends only records whose file upload did not
		// fail.
		uploadSavedPagesToORSServer(recordstoSetList);
		super.updatetoServer(recordstoSetList, recordsToDeleteList);
	}

	/*
	 * Deletes the saved page files of the deleted records from ORS.
	 */
	@Override
	protected boolean handleDeleteList(List<RecordBase> recordsToDeleteList, List<RecordSetItem> setList) throws SyncException, RemoteException {

		ArrayList<String> keysTobeRemoved = new ArrayList<String>();
		
		String [] projection = new String[] {"path"};
		if (recordsToDeleteList != null && !recordsToDeleteList.isEmpty()) {
			// get the saved page paths from the content provider
			for (RecordBase deleteItem: recordsToDeleteList) {
				String key = deleteItem.getKEY();
				// Each row with the key gives a local path of which only the last segment is kept;
				// a path ending in /pages/a.mht gives a.mht, deleted from ORS as /key/a.mht.
				Cursor mCursor = getContext().getContentResolver().query(getContentUri(), projection, "sync1 = ?", new String[] {key}, null);
				if(mCursor != null) {
					while (mCursor.moveToNext()) {
						String savedpagepath = mCursor.getString(mCursor.getColumnIndex("path"));
						String [] pathParts = savedpagepath.split(SLASH);
						String pagePathfileName = pathParts[pathParts.length - 1];
						// Cancellation is checked per row, and the cursor is closed before the
						// exception leaves.
						if (mbSyncCanceled == true) {
							mCursor.close();
							throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
						}
						
							int responseCode ;
							try {
								// delete the file from ORS; it is stored under SLASH + key + SLASH + file name
								ORSResponse fileDeleteResponse  =  getCloudServiceManager().getFileServiceManager().deleteFile(SLASH + deleteItem.getKEY() + SLASH + pagePathfileName);
								// A response of 0 or FILE_NOT_EXISTS counts as success and the
								// loop moves on to the next row.
								responseCode = fileDeleteResponse.getResponseCode();
							} catch (SyncException se) {
								mCursor.close();
								throw se; 
							}
							// stop at the first file that could not be deleted from ORS
							if (responseCode != 0 && responseCode != ORSConstants.ERROR.FILE_NOT_EXISTS) { 
								if (mLocalChangedRecords.get(key) != null) {
									keysTobeRemoved.add(key);
								}
								mCursor.close();
								// Any other code stops here, skipping the remaining rows and keys.
								// False is returned only when the list is empty or every lookup
								// ended in 0 or FILE_NOT_EXISTS.
								return true;
							}
					}
					mCursor.close();
				}
			}
		}
		return false;
		
	}
	/**
	 * For each key in mLocalChangedRecords, the builder's upload list maps the key's local row id
	 * to a file content URI. That file is read whole through the provider into memory and uploaded
	 * with the current time. Keys whose read or upload fails are collected and afterwards removed
	 * from mLocalChangedRecords and from recordstoSetList.
	 */
	private void uploadSavedPagesToORSServer(List<RecordSetItem> recordstoSetList) throws SyncException, RemoteException {

		List<RecordORSItem> recordORSItemList = new ArrayList<RecordORSItem>();
		ArrayList<String> keysTobeRemoved = new ArrayList<String>();

		if (recordstoSetList != null && !recordstoSetList.isEmpty()) {
			// Indexed by the local row id, cast to int, as stored in mLocalChangedRecords.
			SparseArray<String> savedPagesUploadListArr = ((SBrowserSavedPagesBuilder)mBuilder).getSavedPagesUploadList();
			Set<String> keySet =  mLocalChangedRecords.keySet();
			for (String key: keySet) {
				long id = mLocalChangedRecords.get(key);
				String uploadFileUri = savedPagesUploadListArr.get((int) id);
				// The item is added even when no file is listed for the key. The list is cleared
				// first, so each upload carries only the current key's item.
				recordORSItemList.clear();
				recordORSItemList.add(new RecordORSItem(SAVEDPAGESPATH, uploadFileUri));
				if (uploadFileUri != null ) {
					String [] pathParts = uploadFileUri.split(SLASH);
					String fileName = pathParts[pathParts.length - 1];// the last path segment is the file name

					ByteArrayOutputStream buffer = null;
					ORSResponse fileUploadResponse;
					try {

						if (mbSyncCanceled == true) {
							throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
						}
						// Opened read-only through the provider, so the file is reached by its
						// content URI rather than a file path.
						ParcelFileDescriptor mInputPFD = getProvider().openFile(Uri.parse(uploadFileUri), READ_MODE);
					    FileInputStream fin = new FileInputStream(mInputPFD.getFileDescriptor());						
					    buffer = new ByteArrayOutputStream();
					    int nRead;
					    try {
					        // Copies in chunks of up to 8192 bytes until read returns -1; a
					        // 20000-byte file takes three reads of 8192, 8192 and 3616 bytes.
					        while ((nRead = fin.read(mData, 0, mData.length)) != -1) {
					            buffer.write(mData, 0, nRead);
					        }
					        buffer.flush();
					    } finally {
					        fin.close();// close the input fd after reading, also when reading fails
					        mInputPFD.close();
					    }
						// The whole file goes up as one byte array together with
						// recordORSItemList, which holds only this key's savedpagespath item.
						fileUploadResponse = getCloudServiceManager().getFileServiceManager().uploadFile(recordORSItemList, fileName, String.valueOf(TimeManager.getCurrentTime(getContext())),
									SLASH +key +SLASH, null, false, buffer.toByteArray());
						
					} catch (IOException e) {
						// A failure drops only this key; the loop goes on with the next key.
						keysTobeRemoved.add(key);
						continue;
					} catch (SyncException se) {
						keysTobeRemoved.add(key);
						continue;
					}

					// Any non-zero code drops the key, except 20003 and 20004, which call
					// notifyServerStoragefull and leave the key in the sync.
					if (fileUploadResponse.getResponseCode() != 0) {
						if (fileUploadResponse.getResponseCode() == 20003 || fileUploadResponse.getResponseCode() == 20004) {
							notifyServerStoragefull();
						} else {
							keysTobeRemoved.add(key);
							continue;
						}
				
					}
				
				}
			}
			// remove the records that cannot be synced 
			for (String removeKey: keysTobeRemoved) {
				mLocalChangedRecords.remove(removeKey);
			}
			// create a list with the setListRecords that are to be removed, and loop thru them and remove them all.
			List <RecordSetItem> recordsTobeRemoved = new ArrayList<RecordSetItem>();
			// Matching items are gathered first and removed afterwards, so recordstoSetList is not
			// changed while its own iterator walks it.
			Iterator<RecordSetItem> setListIterator = recordstoSetList.iterator();
			while (setListIterator.hasNext()) {
				RecordSetItem item  =  setListIterator.next();
				if (keysTobeRemoved.contains(item.getKEY())) {
					recordsTobeRemoved.add(item); 
				}
			}
			// iterate and remove the necessary records from the setlist ,
		    Iterator<RecordSetItem> ir = recordsTobeRemoved.iterator();
		    while (ir.hasNext()) {
		       recordstoSetList.remove(ir.next());
		    }
			keysTobeRemoved.clear();
			recordsTobeRemoved.clear();
		}
	}
	
	/**
	 * After the base update, each entry of the builder's download map, from key to local file URI,
	 * is fetched from ORS at /key/fileName, where fileName is the URI's last segment. The file
	 * service manager's buffer is then written to that URI through the provider. A successful
	 * write sets is_deleted to 0 and sync2 to synced on rows with that key. Keys whose download or
	 * write fails are collected, and their rows are deleted in one call at the end.
	 */
	@Override
	protected void updateLocalDb(SyncStats stats) throws SyncException {
		
		super.updateLocalDb(stats);// sync the db 1st with all params
		Map<String, String> fileDownloadMap = ((SBrowserSavedPagesBuilder)mBuilder).getSavedPagesDownloadList();
		Set<String> keySet = fileDownloadMap.keySet();
		Set<String> failedDownloads = new HashSet<String>(); 
		// Account-scoped sync-adapter URI, used both for marking rows synced and for deleting
		// failed ones.
		Uri savedpagesUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter());
		savedpagesUri = savedpagesUri.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
				.appendQueryParameter(getAccountType(), getAccount().type).build();
		ContentValues values = new ContentValues();
		for (String key: keySet) {
			// need to mark it in synced_to_server column as synced. 
			String fileToDownload = fileDownloadMap.get(key);
			String[] pathParts = fileToDownload.split(SLASH);
			String fileName = pathParts[pathParts.length - 1];// the last path segment is the file name

			// Cancellation leaves the method at once, before the failed-download cleanup below.
			if (mbSyncCanceled == true) {
				throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
			}
			ORSResponse fileDownResponse;
			try {
				fileDownResponse = getCloudServiceManager().getFileServiceManager().downloadFile(SLASH +key +SLASH + fileName, fileToDownload, true );
				if (fileDownResponse == null) {
					failedDownloads.add(key);
					LOG.f(getTag(), "file download response is null ");
				} else if (fileDownResponse.getResponseCode() != 0){
					failedDownloads.add(key);
					LOG.f(getTag(), "failed to download saved page file. Rcode is " + fileDownResponse.getResponseCode());
					LOG.f(getTag(), "file name = " + fileName);
				} else  {
					try {
						// Opened for writing through the provider; a null descriptor counts as a
						// failed download.
						ParcelFileDescriptor outPfd  = getProvider().openFile(Uri.parse(fileToDownload), WRITE_MODE);
						if (outPfd != null) {
							FileOutputStream fos = new FileOutputStream(outPfd.getFileDescriptor());
							try {
								// Writes the file service manager's buffer, read right after the
								// successful download call for this key.
								fos.write(getCloudServiceManager().getFileServiceManager().getBuffer());
							} finally {
								fos.close();
								outPfd.close();
							}
						} else {
							failedDownloads.add(key);
							continue;
						}
					 } catch (RemoteException e) {
							e.printStackTrace();
							failedDownloads.add(key);
							continue;
					 }
					catch (FileNotFoundException e) {// catch FileNotFound Exception
							e.printStackTrace();
							failedDownloads.add(key);
							continue;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						failedDownloads.add(key);
						continue;
					}
		
				// mark the sync2 column as synced
				values.put("is_deleted", 0);
				values.put("sync2", SBrowserSavedPagesSyncAdapter.SYNCED);
				try {
					// Updates every row with this key, not one id; a RemoteException here is only
					// printed and the key is not counted as failed.
					getProvider().update(savedpagesUri, values, getKeyColumnName() + " = ?", new String[] {key});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				values.clear();
				}
			} catch (IOException e) {
				// Unlike the other failures, an IOException from the download ends the whole pass
				// with IO_ERROR, and the delete of failed keys below is not reached.
				failedDownloads.add(key);
				LOG.f(getTag(), "IOexception when trying to download file");
				throw new SyncException(Exceptions.CODE.IO_ERROR);
			}
		}
		// remove all the failed downloads before returning
		if (failedDownloads != null && !failedDownloads.isEmpty()) {
			// The capacity is a size hint of 260 characters per key plus one, so 3 failed keys
			// reserve 1040; AppTool.appendIds fills the list inside IN (...).
			StringBuilder whereClause = new StringBuilder((failedDownloads.size()+1) * 260);
			whereClause.append(getKeyColumnName()).append(" IN (");
			AppTool.appendIds(whereClause, failedDownloads);
			whereClause.append(")");
			try {
				getProvider().delete(savedpagesUri, whereClause.toString(), null);
			} catch(RemoteException re) {
				re.printStackTrace();
			}
		}
	}

    /**
     * Column order is free, since removePreSyncedRecords looks each index up by name.
     */
    @Override
    protected String[] getProjection() {
        final String[] projection = {getIdColumnName(),getKeyColumnName(), getDirtyColumnName(),
                getTimeStampColumnName(), getDeletedColumnName()};
        return projection; 
    }

    /**
     * Prunes the map of server records against local rows with the same keys, using one query
     * built as sync1 IN (...). When a row's stored timestamp is at least the server item's, a row
     * with dirty 0 and deleted 1 is deleted locally, and any other row drops the key from the map.
     * When the server item is newer, it gets the local _id so a later update targets that row.
     * Returns true only when the query found rows.
     */
    @Override
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {
    	if (uServerRecords != null && !uServerRecords.isEmpty()) {
    		Cursor preCursor;	
    		long modifiedTimeUploadedtoServer;
    		String key;
    		int dirtyField;
    		int deletedField;
    		Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), 
    						getCallerSyncAdapter());
            	
    		int id_index, key_index, dirtyIndex, deletedIndex, time_index;
    		KVSItem serverItem;
    		Set<String>keyset =  uServerRecords.keySet();
            final StringBuilder whereClause = new StringBuilder((keyset.size()+1) * 260);
            whereClause.append(getKeyColumnName()).append(" IN (");
            AppTool.appendIds(whereClause, keyset);
            whereClause.append(")");
            
            uriFromSyncAdapter = uriFromSyncAdapter.buildUpon()
            		.appendQueryParameter(getAccountName(), getAccount().name)
            		.appendQueryParameter(getAccountType(), getAccount().type).build();
            
    		try {
    			preCursor = getProvider().query(uriFromSyncAdapter, getProjection(),
    										whereClause.toString(), null, null);
    		} catch (RemoteException re) {
    			LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query "+re.getMessage());
    			return false;
    		}
    		
    		if (preCursor == null) {
    			LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
    			return false;
    		} else if (!preCursor.moveToFirst()) { 
    			preCursor.close();
    			LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
    			return false; 
    		} else {
    			
            	id_index = preCursor.getColumnIndex(getIdColumnName());
            	key_index = preCursor.getColumnIndex(getKeyColumnName());
            	time_index = preCursor.getColumnIndex(getTimeStampColumnName());
            	dirtyIndex  = preCursor.getColumnIndex(getDirtyColumnName());
            	deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());
            
    			do {
    				
    				modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
    				key = preCursor.getString(key_index);
        			dirtyField = preCursor.getInt(dirtyIndex);
        			deletedField = preCursor.getInt(deletedIndex);
        			serverItem  = uServerRecords.get(key);
              		if (serverItem != null) {
                		// Local sync5 1500 against server 1200 means the server has nothing newer;
                		// server 1800 instead keeps the item and gives it this row's id.
                		if ( modifiedTimeUploadedtoServer >= serverItem.getTimeStamp()) {
                    		if (dirtyField == 0 && deletedField == 1) {
                    			try {
                        			getProvider().delete(uriFromSyncAdapter, getKeyColumnName() + "=?", new String[] {key});	
                    			} catch (RemoteException re) {
                        			re.printStackTrace();
                    			}
                    		} else {
                        		uServerRecords.remove(key);
                    		}
               			} else {
                			uServerRecords.get(key).setID(preCursor.getLong(id_index));
              			}	
          			} else {
            			// A key missing from the map here was removed by an earlier row with the
            			// same key, so a second local row shares it.
            			LOG.i(TAG, "Sync Broken : There is a duplicated record on Local.");
          			}
    			} while (preCursor.moveToNext());
       			preCursor.close();
       			return true;
    		}    	
        }
    	return false;
    }

	@Override
	protected String getCtidKey() {
		return "SS";		
	}
}
