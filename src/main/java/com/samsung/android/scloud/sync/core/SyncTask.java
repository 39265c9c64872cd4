/*
 * Runs one two-way sync pass for one model between local data and a server folder named after its
 * source key, where each item is a subfolder of attachment files plus a content.sync file.
 * performSync pages the server listing, compares it with the local keys, sorts items into upload,
 * download, server-delete and local-delete lists, and handles them in that order. revisionMap,
 * shared by all steps, carries folder and content.sync revisions from listings to later server
 * calls. Each item's server writes run in one transaction whose calls take sequence numbers from
 * 1. The new server sync time is committed only when no failure was counted.
 */
package com.samsung.android.scloud.sync.core;

import android.content.Context;
import android.content.SyncResult;
import android.util.Log;

import com.samsung.android.scloud.auth.AuthManager;
import com.samsung.android.scloud.framework.IStatusListener;
import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.network.NetworkUtil.FileResponseHandler;
import com.samsung.android.scloud.framework.network.NetworkUtil.JSONResponseHandler;
import com.samsung.android.scloud.framework.network.NetworkUtil.PDMProgressListener;
import com.samsung.android.scloud.framework.util.FileTool;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.framework.util.TimeManager;
import com.samsung.android.scloud.sync.common.MetaManager;
import com.samsung.android.scloud.sync.common.SyncConstants;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IModel;
import com.samsung.android.scloud.sync.server.ORSServiceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask {
	private static final String TAG = "SyncTask-";
	
	/**
	 * Index of the folder revision in each int[2] of revisionMap; it is sent with updateTag,
	 * deleteFolder and an item's folder listing.
	 */
	private static final int FOLDER_REVISION_IDX = 0;
	/**
	 * Index of the content.sync revision in the same int[2]; it stays 0 until an item's folder
	 * listing meets content.sync, and is then sent with that file's upload or download.
	 */
	private static final int CONTENT_REVISION_IDX = 1;
	
	/**
	 * Page size passed to every listDirectory call; only the root listing in performSync follows
	 * the "next" key to fetch further pages.
	 */
	private static final int MAX_KEY_GET_COUNT = 2000;
	
	/**
	 * Entry point for one sync of a model: store the server timestamp, page the server listing
	 * into serverKeys, build the four action lists against the local keys, run upsync, downsync,
	 * server deletes and local deletes in that order, then report through listener.onFinished. A
	 * root listing failure other than rcode 32006, and any exception raised outside the per-item
	 * try blocks, leaves this method before onFinished is called.
	 */
	public static void performSync(Context context, String account, IModel model, AuthManager authManager, 
			String ctid, SyncResult syncResult, final IStatusListener listener) {
		long nextLastServerSyncTime = 0;
		// Read before the new server timestamp is stored, so the listing below is requested with
		// the time saved by the previous sync.
		long lastServerSyncTime = MetaManager.getInstance(context).getLastServerSyncTime(model.getSourceKey());
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : PERFORM SYNC !! LastServerSyncTime : " + lastServerSyncTime);
		
		//Check Server Timestamp
		nextLastServerSyncTime = checkServerTimestamp(context, model, authManager, ctid, listener);
		//Save Server Timestamp to DB
		if(nextLastServerSyncTime != 0){
			// checkServerTimestamp returns 0 when the response has no serverTimestamp, and then
			// nothing is stored; commitLastSyncTime is called only at the end, when no failure was
			// counted.
			MetaManager.getInstance(context).setLastServerSyncTime(model.getSourceKey(),nextLastServerSyncTime);
		}
		
		// One-element arrays let the anonymous handlers write results back, since Java inner
		// classes may only capture effectively final locals; the first listing request passes an
		// empty start key.
		final String[] startKey = new String[]{""};
		// Maps each sync key to its server state; a key seen again on a later page replaces the
		// earlier entry.
		final HashMap<String,SyncItem> serverKeys = new HashMap<String,SyncItem>();
		final Map<String, int[]> revisionMap = new HashMap<String,int[]>(); //0 : Folder Rev, 1 : Content.sync Rev
		// Holds the keys found on the server; keys that match a local item are removed during the
		// comparison, so what remains are server-only items.
		final List<String> serverChanges = new ArrayList<String>();
		
		try{
			// Each response sets startKey to its "next" value, or to null when there is none, and
			// the loop stops on null or an empty key.
			do{
				ORSServiceManager.listDirectory(context, authManager, ctid, model, "/" + model.getSourceKey(), 0, startKey[0], MAX_KEY_GET_COUNT, lastServerSyncTime, new JSONResponseHandler() {
									
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						if(jsonContainer.has("next")){
							startKey[0] = jsonContainer.getString("next");
						}
						else{
							startKey[0] = null;
						}
						
						final String rootPath = jsonContainer.getString("path");
						final int rootPathStrlen = rootPath.length();
						
						String pdmKey;
						int pdmRevision;
						long pdmTime;
						boolean deleted;
						JSONObject jsonValue;
						
						final JSONArray fileList = jsonContainer.getJSONArray("children");
						SyncItem serverItem;
						for(int i=0;i<fileList.length();i++){
							jsonValue = fileList.getJSONObject(i);
							try{
								// Child paths are made relative to the listed folder: with
								// rootPath "/notes" (length 6) a child "/notes/k1" becomes "k1"
								// through substring(7).
								pdmKey = jsonValue.getString("path");
								if(rootPath.equals(pdmKey)) continue; // skip the folder itself
								pdmKey = pdmKey.substring(rootPathStrlen + 1); // skip '/'

								pdmRevision = jsonValue.getInt("revision");
								// The "tag" string is parsed as the item's timestamp; a
								// non-numeric tag raises NumberFormatException and drops only this
								// child, which is logged.
								pdmTime = Long.parseLong(jsonValue.getString("tag"));
								deleted = Boolean.parseBoolean(jsonValue.getString("deleted"));
								
								serverItem = new SyncItem(pdmKey,pdmTime,deleted);
								listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem - key : " + serverItem.getSyncKey() + ", timestamp : " + serverItem.getTimeStamp() + ", deleted : " + serverItem.isDeleted());
								serverKeys.put(pdmKey,serverItem);
								// Server items start with their folder revision and a content.sync
								// revision of 0; upsync or downsync fills the content revision
								// later from the item's own listing.
								revisionMap.put(pdmKey, new int[]{pdmRevision, 0});
								serverChanges.add(pdmKey);
							} catch(JSONException | NumberFormatException e) {
								listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem , invalid value : " + jsonValue);
							}
						}
					}
				});
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : get server keys - count : " + serverKeys.size() + ". server changes - count : " + serverChanges.size());
			}while(startKey[0] != null && !"".equals(startKey[0]));
			
		}catch(PDMException e){
			// rcode 32006 in the error message is treated as the model folder not existing yet;
			// the pass goes on with whatever keys were read before the error, none when the first
			// page fails.
			if( e.getMessage() != null && e.getMessage().contains("\"rcode\":32006")){
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : First sync on this account");
				
			}
			else{
				// Any other listing failure is counted as a parse exception and rethrown, ending
				// the sync without onFinished.
				syncResult.stats.numParseExceptions++;
				throw e;
			}
		}
		
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : get server keys end!! serverKeys : " + serverKeys.size() + ", changes : " + serverChanges.size());
		
		// prepareToSync receives the server-change keys, an account type string and the account,
		// and returns the local items to compare.
		List<SyncItem> localKeys = model.getOEMControl().prepareToSync(context, model, serverChanges, "com.osp.app.signin", account);
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : get local keys end!! cnt : " + localKeys.size());
		SyncItem localItem, serverItem;
		
		List<SyncItem> toUploadList = new ArrayList<SyncItem>();
		List<SyncItem> toDownloadList = new ArrayList<SyncItem>();
		List<SyncItem> toDeleteLocalList = new ArrayList<SyncItem>();
		List<SyncItem> toDeleteServerList = new ArrayList<SyncItem>();
		
		Iterator<SyncItem> it = localKeys.iterator();
		
		while(it.hasNext()){
			localItem = it.next();
			serverItem = serverKeys.get(localItem.getSyncKey());
			
			if(serverItem != null){
				// List.remove(Object) drops the first occurrence of this key, so a matched item is
				// not downloaded again by the server-only loop below.
				serverChanges.remove(serverItem.getSyncKey());
				// The server side wins when its stamp is newer or equal. Example: server 200,
				// local 150, server not deleted, gives a download; server 200, local 200 with the
				// local copy deleted gives a server delete; equal stamps with neither deleted need
				// no action.
				if(serverItem.getTimeStamp() >= localItem.getTimeStamp()) {
					if(serverItem.isDeleted()){
						toDeleteLocalList.add(localItem);
					}
					else if(serverItem.getTimeStamp() != localItem.getTimeStamp()) {// Updated from server
						toDownloadList.add(localItem);
					}
					else{//Equal
						if(localItem.isDeleted()){
							toDeleteServerList.add(localItem);
						}
					}
				}
				else{
					// Local is newer: a local delete becomes a local delete when the server item
					// is deleted too, otherwise a server delete, and a live local item is
					// uploaded. Example: server 100, local 150, neither deleted, gives an upload.
					if(localItem.isDeleted()){
						if(serverItem.isDeleted()){
							toDeleteLocalList.add(localItem);
						}
						else{
							toDeleteServerList.add(localItem);
						}
					}
					else{
						toUploadList.add(localItem);
					}
				}
			}
			else{//New local data, or Server Removed Item
				// A new local item gets a key of the form SYNC_<sourceKey>_<random UUID> before it
				// enters any list, so upsync and revisionMap use that key.
				if(localItem.isNew()){
					String key = "SYNC_" + model.getSourceKey() + "_" + UUID.randomUUID().toString();
					localItem.setSyncKey(key);
					listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Generate syncKey to new local item : " + localItem);
				}
				
				// Local-only items get revisions {0, 0}; later steps read revisionMap by sync key,
				// so every item placed in a list has an entry either here or from the server
				// listing.
				revisionMap.put(localItem.getSyncKey(), new int[2]);
				if(localItem.isDeleted()){
					// A deleted item that was never synced only needs local removal; a deleted
					// item with an existing key may still exist on the server and goes to the
					// server-delete loop with folder revision 0.
					if(localItem.isNew()){
						toDeleteLocalList.add(localItem);
					}
					else{
						toDeleteServerList.add(localItem);//Server may have this item
					}
				}
				else{
					toUploadList.add(localItem);
				}
			}
		}
		
		// Keys left here exist only on the server; deleted ones are skipped because neither side
		// holds them, and the rest are downloaded with the server item itself as the SyncItem.
		for(String hashkey : serverChanges ){
			
			serverItem = serverKeys.get(hashkey);
			if(serverItem.isDeleted()){
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Already Deleted from server and local :"
						+ "ServerKey" + hashkey);
				continue;
			}
				toDownloadList.add(serverItem);
		}
		
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Compare end - toUploadList : " + toUploadList.size() + ", toDownloadList : " + toDownloadList.size() + ", toDeleteLocalList : " + toDeleteLocalList.size() + ", toDeleteServerList : " + toDeleteServerList.size());
		int totalProc = toUploadList.size() 		+ toDownloadList.size()
		+ toDeleteLocalList.size() + toDeleteServerList.size();
		
		// An empty plan is only logged; the steps below still run over empty lists and onFinished
		// is still called.
		if(totalProc <= 0){
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : there is no items to sync !!");
		}

		// upsync and downsync catch per-item failures and count them, so one failing item does not
		// stop the others; a user cancel in downsync is the exception and is rethrown.
		upsync(context, model, authManager, ctid, revisionMap, toUploadList, syncResult, listener);
		listener.checkAndLog(Log.INFO, TAG, "upsync finished !! cnt : " + toUploadList.size());

		downsync(context, model, authManager, ctid, revisionMap, toDownloadList, syncResult, listener);
		listener.checkAndLog(Log.INFO, TAG, "downsync finished !! cnt : " + toDownloadList.size());
		
		//delete to server
		final String[] tx_key = new String[]{""};
		int[] folderRevision;
		long pdmTimestamp;
		// Each server delete runs in its own transaction: updateTag with sequence 1 stores the
		// item's timestamp, deleteFolder with sequence 2 removes the folder, and transactionEnd
		// receives txSeq-1, here 2, the last sequence used.
		for(final SyncItem item : toDeleteServerList){
			final int[] txSeq = new int[]{1};
			tx_key[0] = "";
			
			// transactionStart sits outside the try, so a PDMException from it leaves performSync
			// instead of being counted; the calls below read tx_key[0] and depend on the handler
			// having set it before this call returns.
			ORSServiceManager.transactionStart(context, authManager, ctid, model.getCid() , new JSONResponseHandler() {
				
				@Override
				public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
					listener.checkAndLog(Log.INFO, TAG, "transactionStart Finished - " + ctid + " : " + jsonContainer);
					tx_key[0] = jsonContainer.getString("tx_key");
				}
			});
			
			try{
				folderRevision = revisionMap.get(item.getSyncKey());
				// A folder revision of 0, as set for local-only items, is logged and then still
				// sent with updateTag and deleteFolder.
				if(folderRevision[FOLDER_REVISION_IDX] == 0){
					listener.checkAndLog(Log.INFO, TAG, "Should find folder revision to delete safty!!! key : " + item.getSyncKey());
				}
				pdmTimestamp = item.getTimeStamp();
				ORSServiceManager.updateTag(context, authManager, tx_key[0], txSeq[0]++, model,item, Long.toString(pdmTimestamp), folderRevision[FOLDER_REVISION_IDX], ctid, new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "updateTimestamp Finished - " + ctid + " : " + jsonContainer);
					}
				});
				try{
					ORSServiceManager.deleteFolder(context, authManager, tx_key[0], txSeq[0]++, model,model.getServerFilePathPrefix(item), folderRevision[FOLDER_REVISION_IDX], ctid, new JSONResponseHandler() {
						
						@Override
						public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
							listener.checkAndLog(Log.INFO, TAG, "deleteFolder Finished - " + ctid + " : " + jsonContainer);
						}
					});
				}catch(PDMException e){
					// rcode 31002 on deleteFolder is treated as the folder already being gone, so
					// the transaction still ends and the local copy is removed; other errors are
					// counted as parse exceptions and rethrown to the outer catch, which also
					// counts an auth exception and cancels.
					if(e.getMessage().contains("\"rcode\":31002")){
						listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Already deleted folder. key : " + item.getSyncKey());
					}
					else{
						syncResult.stats.numParseExceptions++;
						throw e;
					}
				}
				
				ORSServiceManager.transactionEnd(context, authManager, tx_key[0], txSeq[0]-1, ctid, model.getCid(), new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "transactionEnd Finished - " + ctid + " : " + jsonContainer);
					}
				});
				
				//Local data is removed after it was deleted from the server
				model.getOEMControl().deleteLocal(context, model, item.getLocalId());
				listener.checkAndLog(Log.INFO, TAG, "sync complete !! key : " + item.getSyncKey());
				
			}catch(PDMException e){
				LOG.e(TAG, "Exception in transaction - ctid : " + ctid + ", tx_key : " + tx_key[0], e);
				// Any transaction failure, whatever its cause, counts under numAuthExceptions; the
				// loop moves on and deleteLocal is skipped, so the local copy stays.
				syncResult.stats.numAuthExceptions++;
				
				ORSServiceManager.transactionCancel(context, authManager, model.getCid(), ctid, tx_key[0], new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "transactionCancel Finished - " + ctid + " : " + jsonContainer);
					}
				});
			}
		}
		
		listener.checkAndLog(Log.INFO, TAG, "delete to server finished !! cnt : " + toDeleteServerList.size());
		
		//delete to local
		for(SyncItem item : toDeleteLocalList){
			// Local-only deletes need no server call and no transaction.
			model.getOEMControl().deleteLocal(context, model, item.getLocalId());
		}
		
		listener.checkAndLog(Log.INFO, TAG, "delete to local finished !! cnt : " + toDeleteLocalList.size());
		
			int resultCode = ResultCode.SUCCESS;
			// Any counted auth, IO or parse exception turns the result into FAIL_OTHER, which also
			// keeps commitLastSyncTime from running.
			if(syncResult.stats.numAuthExceptions + syncResult.stats.numIoExceptions + syncResult.stats.numParseExceptions > 0){
				resultCode = ResultCode.FAIL_OTHER;
			}
			listener.checkAndLog(Log.INFO, TAG, "sync process finished !! syncResult.stats.numAuthExceptions : " + syncResult.stats.numAuthExceptions + ", syncResult.stats.numIoExceptions : " + syncResult.stats.numIoExceptions + ", syncResult.stats.numParseExceptions : " + syncResult.stats.numParseExceptions);
			

			if(resultCode == ResultCode.SUCCESS){
				listener.checkAndLog(Log.INFO, TAG, "commit  nextLastServerSyncTime : " + nextLastServerSyncTime);
				MetaManager.getInstance(context).commitLastSyncTime(model.getSourceKey());
			}
			listener.onFinished(model.getSourceKey(), SyncConstants.ServiceType.SYNC,resultCode, null);
		
	}
	
	/**
	 * Asks the server for its current time, passes it to TimeManager and returns it; the handler
	 * must have run by the return for the value to be seen, and the result is 0 when the response
	 * has no serverTimestamp.
	 */
	private static long checkServerTimestamp(final Context context, IModel model,final AuthManager authManager,final String ctid,final IStatusListener listener){
		final long[] server_timeAry = new long[1];
		
		listener.checkAndLog(Log.INFO, TAG, "checkServerTimestamp - " + ctid);

		ORSServiceManager.getTimestamp(context, authManager, model, ctid, new JSONResponseHandler() {

			@Override
			public void handleJSONResponse(JSONObject jsonContainer)
					throws JSONException {
				listener.checkAndLog(Log.INFO, TAG, "getTimestamp Finished - " + ctid + " : " + jsonContainer);
				if(jsonContainer.has("serverTimestamp")){
					long serverTimestamp = jsonContainer.getLong("serverTimestamp");
					server_timeAry[0] = serverTimestamp;
					TimeManager.create(context).updateSettingsUsingServer(serverTimestamp);
				}
			}});
		return server_timeAry[0];
	}
	
	/**
	 * Uploads each item in its own transaction. For an item already known to the server it first
	 * lists the item's folder to learn the current folder revision, the content.sync revision and
	 * the live attachments, then uploads changed attachments, deletes server attachments missing
	 * locally, uploads content.sync and updates the tag with the item's timestamp. A PDMException
	 * for one item cancels its transaction, counts an auth exception and moves to the next item.
	 */
	private static void upsync(final Context context, final IModel model, final AuthManager authManager,final String ctid,
			final Map<String, int[]> revisionMap, List<SyncItem> toUploadList, SyncResult syncResult, final IStatusListener listener) {
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Upsync start !!");

		long pdmTimestamp;
		
		// Shared across items and reset to empty before each transactionStart; the handler writes
		// the new key into it.
		final String[] tx_key = new String[]{""};
		
		for(final SyncItem item : toUploadList){
			// Sequence numbers restart at 1 per transaction. Example with two changed attachments
			// and one removed: uploads 1 and 2, delete 3, content.sync 4, updateTag 5, and
			// transactionEnd gets 5.
			final int[] txSeq = new int[]{1};
			tx_key[0] = "";
			
			ORSServiceManager.transactionStart(context, authManager, ctid, model.getCid() , new JSONResponseHandler() {
				
				@Override
				public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
					listener.checkAndLog(Log.INFO, TAG, "transactionStart Finished - " + ctid + " : " + jsonContainer);
					tx_key[0] = jsonContainer.getString("tx_key");
					listener.checkAndLog(Log.INFO, TAG, "tx_key - " + tx_key[0]);
				}
			});
			
			try{
				pdmTimestamp = item.getTimeStamp();
				
				final Map<String,long[]> serverFileMap = new HashMap<String,long[]>();// file name : timestamp, revision
				if(!item.isNew()){// item from remote
					try{
					// The listing is requested with the stored folder revision, which for a
					// matched item is the revision from the root listing.
					ORSServiceManager.listDirectory(context, authManager, ctid, model, model.getServerFilePathPrefix(item),revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX], "", MAX_KEY_GET_COUNT, 0,new JSONResponseHandler(){

						@Override
						public void handleJSONResponse(JSONObject jsonContainer)
								throws JSONException {
							final String rootPath = jsonContainer.getString("path");
							final int revision = jsonContainer.getInt("revision");
							final int rootPathStrlen = rootPath.length();
							
							// The listed revision replaces the stored one, so the later updateTag
							// sends the folder's current revision.
							if(revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX] != revision){
								listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , revision update " + item + ", rev : " + revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX] + "->" + revision);
								revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX] = revision;// folder revision update
							}
							
							String pdmKey;
							long pdmTime;
							boolean deleted;
							JSONObject jsonValue;
							final JSONArray fileList = jsonContainer.getJSONArray("children");

							for(int i=0;i<fileList.length();i++){
								jsonValue = fileList.getJSONObject(i);
								try{
									pdmKey = jsonValue.getString("path");
									if(rootPath.equals(pdmKey)) continue; // skip the folder itself
									pdmKey = pdmKey.substring(rootPathStrlen + 1); // skip '/'
									
									int revisionVal = jsonValue.getInt("revision");
									// content.sync is not an attachment: only its revision is
									// kept, for the final upload.
									if(pdmKey.endsWith("content.sync")){
										listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , Content file - Name : " + pdmKey + ", json : " + jsonValue);
										revisionMap.get(item.getSyncKey())[CONTENT_REVISION_IDX] = revisionVal;
										continue;
									}

									pdmTime = Long.parseLong(jsonValue.getString("tag"));
									deleted = Boolean.parseBoolean(jsonValue.getString("deleted"));

									listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , Attachment file - Name : " + pdmKey + ", json : " + jsonValue);
									// Attachments marked deleted on the server are left out, so a
									// local file with the same name is uploaded with revision 0.
									if(deleted){
										continue;
									}
									serverFileMap.put(pdmKey, new long[]{pdmTime, revisionVal});
								} 
								catch (JSONException e) {
									listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
					                // A malformed child here throws PDMException instead of being
					                // skipped as in the root listing.
					                throw new PDMException(ResultCode.FAIL_JSON, "ServerItem"+" , invalid value : " + jsonValue); 
					            } 
								catch(NumberFormatException e){
									listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
					                throw new PDMException(ResultCode.FAIL_JSON, "ServerItem"+" , invalid value : " + jsonValue); 
								}
							}
						}
						
					});
					} catch(PDMException e){
						// rcode 32006 is treated as the folder missing on the server; the item
						// then goes on like a new one, with no server attachments and its stored
						// revisions.
						if(e.getMessage().contains("\"rcode\":32006")){
							listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : No server item, it's new : " + item);
							
						}
						else{
							syncResult.stats.numParseExceptions++;
							throw e;
						}
					}
				}
				else{// item from local
					listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : New item from local. " + item);
				}
				
				// Maps each local attachment name to its timestamp, which is compared with the
				// server tag timestamps below.
				final Map<String,Long> localFileMap = model.getOEMControl().getAttachmentFileInfo(context, model, item.getLocalId());
				final Map<String,long[]> fileMetaResultMap = new HashMap<String,long[]>();
				  		
				Iterator<String> it_local = localFileMap.keySet().iterator(); 
				String fileName;
				List<String> toUploadFileList = new ArrayList<String>();
				List<String> toDeleteFileList = new ArrayList<String>();
				
				while(it_local.hasNext()) {
					fileName = it_local.next();
					int serverRevision = 0;
					
					if(serverFileMap.containsKey(fileName)){
						// overwrite
						serverRevision = (int) serverFileMap.get(fileName)[1];
					}
					// Stores {local timestamp, server revision}; revision 0 marks a file the
					// server does not hold, and the upload handler skips its conflict check.
					fileMetaResultMap.put(fileName, new long[]{
							localFileMap.get(fileName),
							serverRevision						// revision
					});
					
					if(serverFileMap.containsKey(fileName) // unchanged on the server, nothing to upload
							&& localFileMap.get(fileName) == serverFileMap.get(fileName)[0]) continue;
					
					// The Long from localFileMap is unboxed for ==, so equal values match.
					// Example: local a.jpg 300 against server 300 is skipped; local 310, or no
					// server entry, queues an upload.
					toUploadFileList.add(fileName);
				}
				
				Iterator<String> it_server = serverFileMap.keySet().iterator();

				while(it_server.hasNext()) {
					fileName = it_server.next();
					
					if(localFileMap.containsKey(fileName)) continue;
					
					// Server attachments with no local counterpart are deleted on the server
					// within this transaction.
					toDeleteFileList.add(fileName);
				}
				
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Attachment files - toUpload : " + toUploadFileList.size() + ", toDelete : " + toDeleteFileList.size());
				
				model.getOEMControl().getLocalChange(context, model, item.getLocalId(), toUploadFileList, model.getLocalFilePathPrefix(context, item));

				for(final String file : toUploadFileList){
						listener.checkAndLog(Log.INFO, TAG, "uploadFile attachment : " + file);
						// Each upload sends the local timestamp as its tag and the server revision
						// from fileMetaResultMap.
						ORSServiceManager.uploadFile(context, authManager, tx_key[0], txSeq[0]++, model, item,
								file,  "" + String.valueOf(localFileMap.get(file)), (int)fileMetaResultMap.get(file)[1], ctid, 
								new PDMProgressListener() {
									
									@Override
									public void transferred(long num, long totalNum) {
										listener.checkAndLog(Log.INFO, TAG, "uploadFile attachment transferred : " + num + "/" + totalNum);
									}
								}, new JSONResponseHandler() {
									
									@Override
									public void handleJSONResponse(JSONObject jsonContainer) {
										listener.checkAndLog(Log.INFO, TAG, "uploadFile Finished - " + ctid + " : " + jsonContainer + ", file : " + file);
										
										int revision = jsonContainer.optInt("revision");
										
										// A non-zero expected revision that differs from the
										// returned one is a conflict; the PDMException ends the
										// item's try block and cancels the transaction.
										if(fileMetaResultMap.get(file)[1] > 0 && fileMetaResultMap.get(file)[1] != revision) {
											throw new PDMException(ResultCode.FAIL_IN_TRANSACTION, "Revision Conflict on : " + file + ", transaction rev : " + fileMetaResultMap.get(file)[1] + ", server rev : " + revision);	
										}
									}
								});
				}
				listener.checkAndLog(Log.INFO, TAG, "uploadFile attachment file finished - " + item + ", cnt : " + toUploadFileList.size());
				
				for(final String file : toDeleteFileList){
					ORSServiceManager.deleteFile(context, authManager, tx_key[0], txSeq[0]++, model, item,
							file,  (int)serverFileMap.get(file)[1], ctid, 
							new JSONResponseHandler() {
								
								@Override
								public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
									listener.checkAndLog(Log.INFO, TAG, "deleteFile Finished - " + ctid + " : " + jsonContainer);
									
									int revision = jsonContainer.optInt("revision");
									
									// Deletes always compare, since every file here came from the
									// server listing with a revision.
									if(serverFileMap.get(file)[1] != revision) {
										throw new PDMException(ResultCode.FAIL_IN_TRANSACTION, "Revision Conflict on : " + file + ", transaction rev : " + serverFileMap.get(file)[1] + ", server rev : " + revision);	
									}
								}
							});
				}
				listener.checkAndLog(Log.INFO, TAG, "deleteFile attachment file finished - " + item + ", cnt : " + toDeleteFileList.size());
				
				// content.sync is uploaded last, with the content revision known from the server
				final int [] contentSyncInfoRevision = revisionMap.get(item.getSyncKey());
				// The tag argument is null here, unlike attachment uploads; a content revision of
				// 0, as for new items, skips the conflict check below.
				ORSServiceManager.uploadFile(context, authManager, tx_key[0], txSeq[0]++, model, item, 
					"content.sync", null, contentSyncInfoRevision[CONTENT_REVISION_IDX], ctid, 
					new PDMProgressListener() {
						@Override
						public void transferred(long num, long totalNum) {
							listener.checkAndLog(Log.INFO, TAG, "uploadFile content data file_list transferred : " + num + "/" + totalNum);
						}
					} , new JSONResponseHandler() {
						@Override
						public void handleJSONResponse(JSONObject jsonContainer) {
							listener.checkAndLog(Log.INFO, TAG, "uploadFile content data Finished - " + ctid + " : " + jsonContainer + ", file : " + "content.sync");
	
							int revision = jsonContainer.optInt("revision");
							
							if(revisionMap.get(item.getSyncKey())[CONTENT_REVISION_IDX] > 0 && revisionMap.get(item.getSyncKey())[CONTENT_REVISION_IDX] != revision) {
								throw new PDMException(ResultCode.FAIL_IN_TRANSACTION, "Revision Conflict on : " + "content.sync" + ", transaction rev : " + revisionMap.get(item.getSyncKey())[CONTENT_REVISION_IDX] + ", server rev : " + revision);	
							}
						}
				});
				listener.checkAndLog(Log.INFO, TAG, "uploadFile content data file finished - " + item);

				// updateTag sends the item's timestamp with the folder revision refreshed by the
				// listing above.
				ORSServiceManager.updateTag(context, authManager, tx_key[0], txSeq[0]++, model, item, Long.toString(pdmTimestamp), revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX], ctid, new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "updateTimestamp Finished - " + ctid + " : " + jsonContainer);
					}
				});
				
				// transactionEnd receives txSeq-1, the number of the last call sent in this
				// transaction.
				ORSServiceManager.transactionEnd(context, authManager, tx_key[0], txSeq[0]-1, ctid, model.getCid(), new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "transactionEnd Finished - " + ctid + " : " + jsonContainer);
					}
				});
				
				// complete is reached only after transactionEnd returns; a failed item skips it.
				model.getOEMControl().complete(context, model, item);
				listener.checkAndLog(Log.INFO, TAG, "sync complete !! " + item);
			}catch(PDMException e){
				LOG.e(TAG, "Exception in transaction - ctid : " + ctid + ", tx_key : " + tx_key[0], e);
				// Every failure in the item's try block counts as an auth exception, whatever its
				// cause.
				syncResult.stats.numAuthExceptions++;
				
				ORSServiceManager.transactionCancel(context, authManager, model.getCid(), ctid, tx_key[0], new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "transactionCancel Finished - " + ctid + " : " + jsonContainer);
					}
				});
			}
		}
	}
	
/**
 * Downloads each item without a transaction: lists the item's server folder, refreshes its folder
 * and content.sync revisions, writes new or changed attachments under the model's local path
 * prefix, downloads content.sync, then hands the downloaded and removed file names to updateLocal.
 * A per-item PDMException is counted as an IO exception and the loop continues, except
 * FAIL_USER_CANCELED, which is rethrown.
 */
private static void downsync(final Context context, final IModel model, final AuthManager authManager, final String ctid, final Map<String, int[]> revisionMap, List<SyncItem> toDownloadList, SyncResult syncResult, final IStatusListener listener) {
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Downsync start !!");
		
		for(final SyncItem item : toDownloadList){
			try{
				final Map<String,long[]> serverFileMap = new HashMap<String,long[]>();// file name : timestamp, revision
				
				ORSServiceManager.listDirectory(context, authManager, ctid, model, model.getServerFilePathPrefix(item),revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX], "", MAX_KEY_GET_COUNT, 0,new JSONResponseHandler(){

					@Override
					public void handleJSONResponse(JSONObject jsonContainer)
							throws JSONException {
						final String rootPath = jsonContainer.getString("path");
						final int revision = jsonContainer.getInt("revision");
						final int rootPathStrlen = rootPath.length();
						
						if(revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX] != revision){
							listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , revision update " + item + ", rev : " + revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX] + "->" + revision);
							revisionMap.get(item.getSyncKey())[FOLDER_REVISION_IDX] = revision;// folder revision update
						}
						
						String pdmKey;
						long pdmTime;
						boolean deleted;
						JSONObject jsonValue;
						final JSONArray fileList = jsonContainer.getJSONArray("children");
						for(int i=0;i<fileList.length();i++){
							jsonValue = fileList.getJSONObject(i);
							try{
								pdmKey = jsonValue.getString("path");
								if(rootPath.equals(pdmKey)) continue; // skip the folder itself
								pdmKey = pdmKey.substring(rootPathStrlen + 1); // skip '/'
								// Names whose local path, prefix plus name, resolves outside the
								// prefix's directory are skipped, so a server name such as "../x"
								// is never written.
								if(!isWithinPrefix(model.getLocalFilePathPrefix(context, item), pdmKey)){
									listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
									continue;
								}
								
								int revisionVal = jsonValue.getInt("revision");
								if(pdmKey.endsWith("content.sync")){
									listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , Content file : " + jsonValue);
									revisionMap.get(item.getSyncKey())[CONTENT_REVISION_IDX] = revisionVal;
									continue;
								}

								pdmTime = Long.parseLong(jsonValue.getString("tag"));
								deleted = Boolean.parseBoolean(jsonValue.getString("deleted"));

								listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , Attachment file : " + jsonValue);
								if(deleted){
									continue;
								}
								serverFileMap.put(pdmKey, new long[]{pdmTime, revisionVal});
							} catch (JSONException e) {
								listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
							} 
							catch(NumberFormatException e){
								listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
							}
						}
					}
				});
				
				Map<String,Long> localFileMap = model.getOEMControl().getAttachmentFileInfo(context, model, item.getLocalId());
				
				List<String> toDownloadFileList = new ArrayList<String>();
				List<String> toDeleteFileList = new ArrayList<String>();
				for (String fileName : serverFileMap.keySet()){
					// Every live server attachment is added to the item's file paths, including
					// ones unchanged locally.
					item.addFilePath(fileName);
					if(localFileMap.containsKey(fileName)	// unchanged locally, nothing to download
							&& localFileMap.get(fileName) == serverFileMap.get(fileName)[0]) continue;
					// Example: server b.png tag 500 with local 500 is skipped; a local 450, or no
					// local file, queues a download.
					toDownloadFileList.add(fileName);
				}
				
				for (String fileName : localFileMap.keySet()){
					if(!serverFileMap.containsKey(fileName)){
						// Local attachments the server no longer lists are only passed to
						// updateLocal as deletions; no file is removed in this method.
						toDeleteFileList.add(fileName);
					}
				}
				
				for (final String fileName : toDownloadFileList){
					// Each file is fetched at the revision from the listing and written to prefix
					// plus name; a write failure becomes FAIL_FILE_WRITE_ERR.
					ORSServiceManager.downloadFile(context, authManager, model, item, fileName,
							(int)serverFileMap.get(fileName)[1] ,ctid, new FileResponseHandler() {
								
								@Override
								public void handleResponse(String file, long contentLength,
										InputStream inStream) {
									listener.checkAndLog(Log.INFO, TAG, "handleFileStringResponse Finished - " + ctid + " : " + fileName);
									
									try {
										FileTool.writeToFile(inStream, contentLength, model.getLocalFilePathPrefix(context, item) + fileName, 
												new PDMProgressListener() {
													
													@Override
													public void transferred(long num, long totalNum) {
														listener.checkAndLog(Log.INFO, TAG, "downloadFile transferred : " + num + "/" + totalNum);
													}
												});
									} catch (IOException e) {
										listener.checkAndLog(Log.ERROR, TAG, "downloadFile fileWrite err - " + item + ", file : " + model.getLocalFilePathPrefix(context, item) + fileName);
										throw new PDMException(ResultCode.FAIL_FILE_WRITE_ERR, e);
									}
									listener.checkAndLog(Log.INFO, TAG, "downloadFile fileWrite Finished - " + item + ", file : " + model.getLocalFilePathPrefix(context, item) + fileName);
								}
							});
				}
				listener.checkAndLog(Log.INFO, TAG, "downsync attachment file download finished - " + ctid + " , cnt : " + toDownloadFileList.size());

				//Content.sync download
				ORSServiceManager.downloadFile(context, authManager, model, item, "content.sync", revisionMap.get(item.getSyncKey())[CONTENT_REVISION_IDX],
						ctid, new FileResponseHandler() {
							@Override
							public void handleResponse(String file,  long contentLength,
									InputStream inStream) {
								
								listener.checkAndLog(Log.INFO, TAG, "handleFileStringResponse Finished - " + ctid + " : " + file);
								// content.sync is always downloaded, even when no attachment
								// changed, at the revision from the listing, which stays as stored
								// when the listing had none.
								try {
									FileTool.writeToFile(inStream, contentLength, model.getLocalFilePathPrefix(context, item) + "content.sync", 
											new PDMProgressListener() {
												
												@Override
												public void transferred(long num, long totalNum) {
													listener.checkAndLog(Log.INFO, TAG, "downloadFile transferred : " + num + "/" + totalNum);
												}
											});
								} catch (IOException e) {
									listener.checkAndLog(Log.ERROR, TAG, "downloadFile fileWrite err - " + item + ", file : " + model.getLocalFilePathPrefix(context, item) + "content.sync");
									throw new PDMException(ResultCode.FAIL_FILE_WRITE_ERR, e);
								}
								listener.checkAndLog(Log.INFO, TAG, "downloadFile fileWrite Finished - " + item + ", file : " + model.getLocalFilePathPrefix(context, item) + "content.sync");
							}
						});
				listener.checkAndLog(Log.INFO, TAG, "downsync content data file download finished - " + ctid + " , key : " + item.getSyncKey());

				// updateLocal applies the downloaded and deleted file lists and returns the local
				// id, stored on the item before complete.
				String localId = model.getOEMControl().updateLocal(context, model, item, toDownloadFileList, toDeleteFileList, model.getLocalFilePathPrefix(context, item));
				item.setLocalId(localId);
				listener.checkAndLog(Log.INFO, TAG, "set localId - " + item);
				
				model.getOEMControl().complete(context, model, item);
				
				// Every downloaded item counts as an insert, whether it updated an existing local
				// record or created one.
				syncResult.stats.numInserts++;
				
			}catch(PDMException e){
				LOG.e(TAG, "Exception in transaction - ctid : " + ctid + ", " + item, e);
				
				// A user cancel stops the whole sync by rethrowing; other failures are counted and
				// the next item is tried.
				if(ResultCode.FAIL_USER_CANCELED == e.getExceptionCode()){
					throw e;
				}
				
				syncResult.stats.numIoExceptions++;
			}
		}
		
	}
	
	/**
	 * Tests whether prefix+name stays inside the directory the prefix points to: a prefix ending
	 * in the separator is that directory, any other prefix uses its parent, and an empty prefix
	 * means the current directory. Example: prefix "/d/x/" with name "../y" gives /d/y, which
	 * lacks "/d/x/", so false; "a.jpg" gives /d/x/a.jpg, so true. Canonical paths resolve ".." and
	 * links; an IOException yields false.
	 */
	private static boolean isWithinPrefix(String prefix, String name){
		try{
			File base = (prefix.isEmpty() || prefix.endsWith(File.separator))
					? new File(prefix.isEmpty() ? "." : prefix)
					: new File(prefix).getAbsoluteFile().getParentFile();
			if(base == null) return false;
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling such as /d/xy from matching the base /d/x.
			if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
			String target = new File(prefix + name).getCanonicalPath();
			return target.startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}
	
	// delete all of the folder
	private static boolean deleteAllData(Context context, IModel model, AuthManager authManager, final String ctid, SyncResult syncResult, final IStatusListener listener){
		// Lists the root path "/" in one page of at most MAX_KEY_GET_COUNT, collects every child
		// path not marked deleted, and deletes them in one transaction with revision 0; returns
		// false after cancelling when a call fails.
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Delete All Data : " + model.getSourceKey());

		final List<String> folders = new ArrayList<String>();
		ORSServiceManager.listDirectory(context, authManager, ctid, model, "/", 0, "", MAX_KEY_GET_COUNT, 0,new JSONResponseHandler(){

			@Override
			public void handleJSONResponse(JSONObject jsonContainer)
					throws JSONException {
				final String rootPath = jsonContainer.getString("path");
				
				String pdmKey;
				boolean deleted;
				JSONObject jsonValue;
				final JSONArray fileList = jsonContainer.getJSONArray("children");
				for(int i=0;i<fileList.length();i++){
					jsonValue = fileList.getJSONObject(i);
					try{
						pdmKey = jsonValue.getString("path");
						deleted = Boolean.parseBoolean(jsonValue.getString("deleted"));

						if(!deleted && !rootPath.equals(pdmKey)){// jump parent & already deleted
							listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : SubFolder : " + pdmKey);
							folders.add(pdmKey);
						}
					} catch (JSONException e) {
						listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
						throw new PDMException(ResultCode.FAIL_JSON, "ServerItem"+" , invalid value : " + jsonValue);
					} 
					catch(NumberFormatException e){
						listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : ServerItem"+" , invalid value : " + jsonValue);
						throw new PDMException(ResultCode.FAIL_JSON, "ServerItem"+" , invalid value : " + jsonValue);
					}
				}
			}
			
		});
		
		// result becomes false only through the catch below; failures in the listing or
		// transactionStart leave the method as exceptions instead.
		boolean result = true;
		//delete all folder
		final int[] txSeq = new int[]{1};
		final String[] tx_key = new String[]{""};
		
		ORSServiceManager.transactionStart(context, authManager, ctid, model.getCid(), new JSONResponseHandler() {
			
			@Override
			public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
				listener.checkAndLog(Log.INFO, TAG, "transactionStart Finished - " + ctid + " : " + jsonContainer);
				tx_key[0] = jsonContainer.getString("tx_key");
				 
			}
		});
		
		try{
			for(final  String folder : folders){
				// Sequence numbers run 1, 2, ... over the folders; with three folders
				// transactionEnd gets 3, and with none it gets 0.
				ORSServiceManager.deleteFolder(context, authManager, tx_key[0], txSeq[0]++, model, folder, 0 ,ctid, new JSONResponseHandler() {
					
					@Override
					public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
						listener.checkAndLog(Log.INFO, TAG, "deleteFolder Finished - " + ctid + " : " + jsonContainer + ", path : " + folder);
					}
				});
			}
			
			ORSServiceManager.transactionEnd(context, authManager, tx_key[0], txSeq[0]-1,  ctid, model.getCid(), new JSONResponseHandler() {
				
				@Override
				public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
					listener.checkAndLog(Log.INFO, TAG, "transactionEnd Finished - " + ctid + " : " + jsonContainer);
				}
			});
			
		}catch(PDMException e){
			LOG.e(TAG, "Exception in transaction - ctid : " + ctid + ", tx_key : " + tx_key[0], e);
			// Any failure in the transaction counts as an auth exception before the cancel.
			syncResult.stats.numAuthExceptions++;
			
			ORSServiceManager.transactionCancel(context, authManager, model.getCid(), ctid, tx_key[0], new JSONResponseHandler() {
				
				@Override
				public void handleJSONResponse(JSONObject jsonContainer) throws JSONException {
					listener.checkAndLog(Log.INFO, TAG, "transactionCancel Finished - " + ctid + " : " + jsonContainer);
				}
			});
			
			result = false;
		}
		
		return result;
	}
}
