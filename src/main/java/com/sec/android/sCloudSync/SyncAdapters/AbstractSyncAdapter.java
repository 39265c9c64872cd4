/*
 * Runs one sync between a local content provider and a cloud key-value record service; subclasses
 * supply the column names, URIs, record builder and key naming. performSync authenticates and asks
 * the service to start. handleSync then lists the server keys changed since the stored sync time
 * (getServerUpdates), uploads dirty local rows the server did not also change (getLocalUpdates),
 * downloads the remaining server items (updateLocalDb) and stores the new sync time. The steps
 * share instance state: the server-change map, the builder, the provider client, the account and
 * the cancel flag. performSync sets this state first and resets it in its finally block, so the
 * steps only work inside a run.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.samsung.android.scloud.sync.R;
import com.sec.android.sCloudSync.Auth.AuthControlForNewDataRelay;
import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Auth.IAuthControl;
import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordItemResponse;
import com.sec.android.sCloudSync.Records.RecordKey;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.ICloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Subclasses implement the abstract column, URI and naming getters. The protected hooks
 * (prepareSync, handleDeleteList, getLocalUpdatesSelection, checkUploadLimit, generateKey,
 * handleUpdateToServerRecord) have defaults that a subclass can override to change one step
 * without rewriting the flow.
 */
public abstract class AbstractSyncAdapter
{
    /**
     * Selectors passed to handleResponse: DELETE_FROM_SERVER makes it queue local row deletions,
     * and UPDATE_TO_SERVER makes it queue updates that clear the dirty flag.
     */
    private static final int DELETE_FROM_SERVER      = 1;
    private static final int UPDATE_TO_SERVER        = 0;
    
    /**
     * Default prefix returned by getBaseKeyHeader; getLocalUpdates treats a local key that lacks
     * the header as never uploaded.
     */
    private static final String SYNC_BASE_KEY = "DATASYNC";
    /**
     * Separates the per-adapter entries that share one sync-state data column, as parsed by
     * getLastSyncTime and rebuilt by setLastSyncTime.
     */
    private static final String DELIMTER = "__";
    
    /**
     * Response codes from getUpdates that make handleError fall back to a full key listing instead
     * of the incremental one.
     */
    private static final int TOO_OLD_TIME_STAMP = 20002;
    private static final int TOO_YOUNG_TIME_STAMP = 29006;
    
    /**
     * Records per getItems, setItems or deleteItems request.
     */
    private static final int SIZE = 25;
    /**
     * Page size passed to getUpdates and getKeys.
     */
    private static final int GET_KEYS_SIZE = 250;
    
    /**
     * A group is sent only after its running total passes the limit, so the record that crosses
     * the limit is still in that group and a group can exceed 1 MB.
     */
    private static final long MAX_DOWNLOAD = 1024*1024;// 1MB
    private static final long MAX_UPLOAD = 1024*1024;// 1MB
    
    /**
     * Static, so the first adapter constructed reads the device ID and later instances in the
     * process reuse it; generateKey puts it into every new key.
     */
    private static String mClientDeviceId =  null;  
    
    // Members
    private Context mContext = null;
    /**
     * Server-side timestamp string. performSync loads it from the sync state, each listing page
     * replaces it with that page's max timestamp, and handleSync saves it. Null means there was no
     * earlier sync, which forces a full key listing.
     */
    private String mLastSyncTime;
    /**
     * Acquired at the start of each performSync for the given authority and released in its
     * finally block; the provider queries and writes in this class go through it.
     */
    private ContentProviderClient mProvider = null;
    private Account mAccount;
    
    // Lifecycle members...
    protected AbstractBuilder mBuilder = null;
    /**
     * Maps each sync key in the current upload to its local row ID, so handleResponse can find the
     * row to update or delete once the server accepts that key.
     */
    protected Map<String, Long> mLocalChangedRecords = null;
    /**
     * Keys changed on the server, filtered to this adapter and pruned by removePreSyncedRecords;
     * an item whose ID is above 0 has a matching local row. getLocalUpdates skips these keys, and
     * updateLocalDb downloads exactly these keys.
     */
    protected Map<String, KVSItem> mServerChangedRecords = null;
    /**
     * Set by cancelSync and checked inside the listing, upload and download loops, which then
     * throw SYNC_CANCELLED; performSync clears it at the start and in its finally block.
     */
    protected boolean mbSyncCanceled = false;
    
    private IAuthControl mAuthControl = null;
    private TimeManager mTimeManager = null;
    private ICloudServiceManager mServiceManager = null;
    
    protected static final String SYNC_META_DATA = "SyncMetaData";

    public AbstractSyncAdapter(Context context, ICloudServiceManager cloudServiceManager)
    {
        mContext = context;
        
        // Only reads the device ID while the shared static field is still null.
        if( mClientDeviceId == null)
        {
            mClientDeviceId = AppTool.getClientDeviceId(mContext);
        }
        
        mAuthControl = new AuthControlForNewDataRelay();
        mTimeManager = TimeManager.create(context);
        mServiceManager = cloudServiceManager;
    }

    protected final Context getContext()
    {
        return mContext;
    }
    
    protected final ContentProviderClient getProvider()
    {
        return mProvider;
    }
    
    protected final void resetLastSyncTime()
    {
        mLastSyncTime = null;
    }
    
    protected final Account getAccount()
    {
        return mAccount;
    }
    
    /**
     * Hook that runs after a successful cloud start and before handleSync; returning false skips
     * the sync and reports "e" to serviceEnd.
     */
    protected boolean prepareSync() throws SyncException
    {
        return true;
    }
    
    /**
     * Number of server keys handed to each removePreSyncedRecords call, which keeps each key IN
     * (...) selection to at most 100 keys.
     */
    private int getSplitServerChangeSize()
    {
        return 100;
    }
    
    // Default implementation. It can be overridden by subclasses.
    protected String getLocalUpdatesSelection()
    {
        // Picks rows whose dirty column is 1; handleUpdateToServerRecord sets it back to 0 once
        // the server accepts the row, and readyToFullSync sets it to 1 on all rows.
        return getDirtyColumnName() + " = 1";
    }

    // The values of the '?' in getLocalUpdatesSelection, in order; none by default.
    protected String[] getLocalUpdatesSelectionArgs()
    {
        return null;
    }

    // Default implementation. 
    private String getLocalUpdatesSortOrder()
    {
        // Descending order on the deleted column puts deleted rows (1) ahead of live rows (0), so
        // deletions enter the batch lists first.
        return getDeletedColumnName() + " DESC";
    }

    /**
     * Used for a server item that already has a local row. The row is deleted by ID first; then,
     * unless the server copy is deleted, the server value is inserted again through the builder
     * with the server key and timestamp. Returns true for a server delete or a successful insert.
     * A non-deleted item with a null or empty value leaves the local row removed and returns
     * false.
     */
    protected boolean doUpdateDelete(KVSItem kvsItem, RecordItem record, SyncStats syncStat)
    {
        // Delete existing record first.
        Uri uri = ContentUris.withAppendedId(getContentUri(), kvsItem.getID());
        // The caller-is-sync-adapter flag and the account name and type go on as query parameters,
        // the same URI form used by handleResponse, isChangeForSync and removePreSyncedRecords.
        uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter())
                .buildUpon()
                .appendQueryParameter(getAccountName(), mAccount.name)
                .appendQueryParameter(getAccountType(), mAccount.type)
                .build();
        try
        {
            // A RemoteException here is only logged, and the method goes on to the insert below.
            mProvider.delete(uri, null, null);
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
            LOG.f(getTag(), "COULDN'T DELETE LOCAL RECORD");
        }
        
        boolean bApplied = false;
        if( record.isDeleted() == false)
        {
            String data = record.getValue();
            if( data != null && data.equals("") == false)
            {
                // The builder is created on first use by getBuilder() and kept until performSync's
                // finally block drops it.
                if( mBuilder == null)
                {
                    mBuilder = getBuilder();
                }
                
                bApplied = mBuilder.insert(data, record.getKEY(), record.getTimeStamp());

                if ( bApplied == false )
                {
                    LOG.i(getTag(), "UpdateLocalDb: Error occured during Update (insertion)");
                }
                else
                {
                    syncStat.numUpdates++;
                }
            }
        }
        else
        {
            bApplied = true;
            syncStat.numDeletes++;
        }
        
        return bApplied;
    }
    
    /**
     * Handles a server item with no local row; a null or empty value is skipped and returns false,
     * and the insert count rises only on success.
     */
    protected boolean doInsert(KVSItem kvsItem, RecordItem record, SyncStats syncStat) throws SyncException
    {
        boolean bApplied = false;
        String data = record.getValue();
        if( data != null && data.equals("") == false)
        {
            if( mBuilder == null)
            {
                mBuilder = getBuilder();
            }
            
            bApplied = mBuilder.insert(data, record.getKEY(), record.getTimeStamp());
            
            if (  bApplied == false )
            {
                LOG.i(getTag(), "Unable to insert the contact with key ");
            }
            else
            {
                syncStat.numInserts++;            
            }
        }
        
        return bApplied;
    }
    
    /**
     * Groups the server keys so that each group's summed sizes just passes MAX_DOWNLOAD before the
     * group is fetched. Example: sizes of 600 KB, 500 KB and 200 KB reach 1.1 MB after the second
     * key, so the first two are fetched together and the third is fetched after the loop. Group
     * membership follows the HashMap's iteration order.
     */
    protected void updateLocalDb(SyncStats syncStat) throws SyncException
    {        
        long downloadSize = 0;
        
        if( mBuilder == null)
        {
            mBuilder = getBuilder();
        }
        
        List<String> keys = new ArrayList<String>();
        
        Set<Map.Entry<String, KVSItem>> kvsSet = mServerChangedRecords.entrySet();
        
        for(Map.Entry<String, KVSItem> kvsItem : kvsSet)
        {
            keys.add(kvsItem.getKey());
            downloadSize += kvsItem.getValue().getSize();
            
            if( downloadSize > MAX_DOWNLOAD)
            {
                getItemsFromKeys(keys, syncStat);
                keys.clear();
                downloadSize = 0;
            }
        }
        
        if(keys.size() > 0)
        {
            getItemsFromKeys(keys, syncStat);
        }
        return;
    }
    
    /**
     * Fetches the keys in slices of SIZE and applies each returned record. For 60 keys the slices
     * are 0–25, 25–50 and 50–60. start moves on before the response code is checked, so a non-zero
     * code skips only that slice. A null or empty record list ends the loop for the remaining
     * slices of this call.
     */
    private void getItemsFromKeys(List<String> keys, SyncStats syncStat) throws SyncException
    {
        int recordSize = keys.size();
        int start = 0;
        int end = 0;
        while(recordSize > start)
        {
            end = start + SIZE;
            
            if( mbSyncCanceled)
            {
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            }
            
            if( recordSize < end)
            {
                end = recordSize;
            }
            
            KVSResponse itemResponse = null;
                            
            try
            {
                ICloudServiceManager cloudServiceManager = getCloudServiceManager();
                itemResponse = cloudServiceManager.getRecordServiceManager().getItems(keys.subList(start, end));
            }
            catch (SyncException e)
            {
                e.printStackTrace();
                LOG.e(getTag(), "UpdateLocalDb: Sync exception recieved :- " + e.getMessage());
                throw e;
            }
            
            start = end;
            
            //Check response code
            int ret_code= itemResponse.getResponseCode();
            switch (ret_code)
            {
                case 0:
                break;                        
                default:
                    continue;
           }
                        
            List<RecordItem> dataRecords = itemResponse.getItemDetailsList();
            
            if ( dataRecords == null || dataRecords.isEmpty() == true)
            {
                LOG.i(getTag(), "UpdateLocalDb: No records for KEY List ");
                break;
            }
            
            for(RecordItem record : dataRecords)
            {
                // Returned records are matched back to the map by key; a key that is not in the
                // map is logged and ignored.
                KVSItem kvsItem = mServerChangedRecords.get(record.getKEY());
                
                if( kvsItem == null)
                {
                    LOG.e(getTag(), "GetItems retured a key which is not found in list of serverkeys. Key = "+ record.getKEY());
                    continue;
                }
                
                boolean bApplied = false;
                
                if( mbSyncCanceled)
                {
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                }
                
               // removePreSyncedRecords sets an ID above 0 when a local row with the key exists
               // and is older than the server copy; that row is replaced. Other keys are inserted,
               // and a server delete with no local row needs no local change.
               if( kvsItem.getID() > 0) // exists in Local DB.
                {
                    bApplied = doUpdateDelete(kvsItem, record, syncStat);                    
                }
               else
               {
                    if( record.isDeleted() == true)
                    {
                        bApplied = true;
                    }
                    else
                    {
                        bApplied = doInsert(kvsItem, record, syncStat);
                    }            
                    
               }
                
                // A cancel that arrives after a record was applied stops the run before the next
                // record.
                if( bApplied == true )
                {
                    if( mbSyncCanceled)
                    {
                        throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                    }
                }
            }
            
            dataRecords.clear();
        }
        
        return;
    }

    /**
     * Like updateLocal, a failing batch aborts with code 11, so no item goes up under a key that
     * was not stored. For example, 120 operations with a batch size of 50 are applied as 50, 50
     * and 20.
     */
    private void doApplyBatch(List<ContentProviderOperation> operations) throws SyncException
    {
        // A null list means nothing is written. Each slice of getBatchSize() operations goes to
        // one applyBatch call, and a single sublist is reused for every slice.
        if(operations != null){
            
            if( mBuilder == null)
            {
                mBuilder = getBuilder();
            }
            
            int size = operations.size();
            int batchSize = mBuilder.getBatchSize();
            ArrayList<ContentProviderOperation> sublist= new ArrayList<ContentProviderOperation>(batchSize);
            int end=0;
            int start=0;
        
            while(size > start)
            {
                end=start+batchSize;
                if(size<end){
                    end=size;
                }
                sublist.clear();
                sublist.addAll(operations.subList(start, end));
                try {
                    mProvider.applyBatch(sublist);
                    }catch (Exception e) 
                    {
                        LOG.e(getTag(), "doApplyBatch: Exception is" + e.getMessage());
                        throw new SyncException(Exceptions.CODE.LOCAL_PROVIDER);
                    }
                start=end;   
            }
        }
    }
    
    /**
     * Returns the pruned key map, or null when a page listed no keys or an error code went
     * unhandled. In both null cases handleSync skips the download and does not save the sync time.
     */
    protected Map<String, KVSItem> getServerUpdates() throws SyncException
    {
        Map<String, KVSItem> serverChanges = new HashMap<String, KVSItem>();
        
        return getServerUpdate(serverChanges);
    }

    /**
     * With a stored sync time, pages through getUpdates 250 keys at a time, passing the previous
     * page's next key, and moves mLastSyncTime to each page's max timestamp. When the next key
     * comes back null or empty, the collected map is pruned in chunks and returned. Without a
     * stored time, every key is listed through getAllkeys.
     */
    private Map<String, KVSItem> getServerUpdate(Map<String, KVSItem> serverChanges) throws SyncException
    {
        KVSResponse response = null;
        Map<String, KVSItem> finalServerChanges = null;
        String nextKey = null;
        
        LOG.f(getTag(), "Last Sync Time : " + mLastSyncTime);
        
        if(mLastSyncTime != null)
        {
            while(true)
            {
                if(mbSyncCanceled)
                {
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                }
                
                ICloudServiceManager cloudServiceManager = getCloudServiceManager();
                response = cloudServiceManager.getRecordServiceManager().getUpdates(mLastSyncTime, nextKey, GET_KEYS_SIZE);
                nextKey = response.getNextKey();
                int responseCode = response.getResponseCode();
                    
                if( responseCode == 0)
                {
                    // A successful page with a null or empty key list makes the whole listing
                    // return null, and the keys collected from earlier pages are dropped.
                    if(addToDownloadKeyList(response, serverChanges) == false)
                    {
                        finalServerChanges = null;
                        return finalServerChanges;
                    }
                    
                    mLastSyncTime = response.getMaxTimeStamp();
                    
                    if(nextKey == null || nextKey.length() == 0)
                    {
                        // No pagination required
                        Map<String, KVSItem> splitServerChanges = new HashMap<String, KVSItem>();
                        finalServerChanges = new HashMap<String, KVSItem>();
                        int splitSize = 0;
                        
                        // Process the changes in chunks
                        for(Map.Entry<String, KVSItem> entry:serverChanges.entrySet())
                        {
                            splitSize++;
                            splitServerChanges.put(entry.getKey(), entry.getValue());
                            if(splitSize == getSplitServerChangeSize())
                            {
                                removePreSyncedRecords(splitServerChanges);
                                finalServerChanges.putAll(splitServerChanges);
                                splitServerChanges.clear();
                                splitSize = 0;
                            }
                        }
                        
                        removePreSyncedRecords(splitServerChanges);
                        finalServerChanges.putAll(splitServerChanges);
                        
                        break;
                    }
                }
                else 
                {  
                    LOG.i(getTag(), "getServerUpdate:GetUpdates returned"+ responseCode);
                    // Only the two timestamp codes recover, through a full listing; other codes
                    // return null from here.
                    finalServerChanges = handleError(responseCode, serverChanges);
                    break;
                }
            }
        }
        else
        {
            // No stored sync time: fetch all keys.
            finalServerChanges = getAllkeys(serverChanges);           
        }
        
         return finalServerChanges;
    }

    /**
     * Both timestamp codes restart with a full key listing into the same map, so keys already
     * collected stay in it; any other code returns null.
     */
    private Map<String, KVSItem> handleError(int responseCode, Map<String, KVSItem> serverChanges) throws SyncException
    {
        Map<String, KVSItem>  getServerUpdateRet = null;
        switch(responseCode)
        {
            case TOO_OLD_TIME_STAMP:
            {
                getServerUpdateRet = getAllkeys(serverChanges);
            }
            break;
            case TOO_YOUNG_TIME_STAMP:
            {
                getServerUpdateRet = getAllkeys(serverChanges);
            }
            break;
            default:
                LOG.i(getTag(), "handleError:GetUpdates returned unHandled response code"+ responseCode );
            break;
        }
        
        return getServerUpdateRet;
    }

    /**
     * Lists keys page by page starting from an empty start key, moving mLastSyncTime to each
     * successful page's max timestamp. Once the next key is null or empty, it prunes the result in
     * chunks of getSplitServerChangeSize() the same way getServerUpdate does. A non-zero code is
     * only logged.
     */
    private Map<String, KVSItem> getAllkeys(Map<String, KVSItem> serverChanges) throws SyncException
    {
        String startKey = "";
        KVSResponse response = null;
        Map<String, KVSItem> finalServerChanges = null;
        
        while(true)
        {
            if(mbSyncCanceled)
            {
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            }
            
            try
            {
                ICloudServiceManager cloudServiceManager = getCloudServiceManager();
                response = cloudServiceManager.getRecordServiceManager().getKeys(startKey, GET_KEYS_SIZE);
            }
            catch (SyncException e)
            {
                e.printStackTrace();
                LOG.e(getTag(), "getAllkeys:Sync exception recieved :- " + e.getMessage());
                throw e;
            }
            
            int ret_code = response.getResponseCode();
            switch(ret_code)
            {
                case 0:
                    if(addToDownloadKeyList(response, serverChanges) == false)
                    {
                        finalServerChanges = null;
                        return finalServerChanges;
                    }
                    startKey = response.getNextKey();
                    mLastSyncTime = response.getMaxTimeStamp();
                    break;
                default:
                    LOG.i(getTag(), "getAllkeys: GetKeys returned"+ response.getResponseCode());
                    break;
            }
           
            if(response.getNextKey() == null || response.getNextKey().length() == 0)
            {
                // No pagination required
                Map<String, KVSItem> splitServerChanges = new HashMap<String, KVSItem>();
                finalServerChanges = new HashMap<String, KVSItem>();
                int splitSize = 0;
                
                // Process the changes in chunks
                for(Map.Entry<String, KVSItem> entry:serverChanges.entrySet())
                {
                    splitSize++;
                    splitServerChanges.put(entry.getKey(), entry.getValue());
                    if(splitSize == getSplitServerChangeSize())
                    {
                        removePreSyncedRecords(splitServerChanges);
                        finalServerChanges.putAll(splitServerChanges);
                        splitServerChanges.clear();
                        splitSize = 0;
                    }
                }
                
                removePreSyncedRecords(splitServerChanges);
                finalServerChanges.putAll(splitServerChanges);
                
                break;
            }
        }
        
        return finalServerChanges;
    }
    
    /**
     * Copies each listed key whose text contains getSyncAdapterName() into the map, so keys of
     * other adapters under the same account are left out. The -1 passed first, together with the
     * later getID() > 0 checks, marks the key as having no local row until removePreSyncedRecords
     * sets one. Returns false only for a null or empty key list; a repeated key overwrites the
     * earlier entry.
     */
    private boolean addToDownloadKeyList(KVSResponse response, Map<String, KVSItem> serverChanges)
    {
        List<RecordKey> keyList = null;
                
        keyList = response.getKeyDetailList();
        
        if(keyList == null || keyList.isEmpty())
        {
            return false;
        }
        
        for(RecordKey record : keyList)
        {
                // Check if record belongs to this adapter.
                boolean bInclude = record.getKEY().contains(getSyncAdapterName());
                
                if( bInclude == true)
                {
                    KVSItem item = new KVSItem(       -1,
                                                      record.isDeleted(),
                                                      record.getTimeStamp(),
                                                      null,
                                                      record.getSize());
                    
                    serverChanges.put(record.getKEY(), item);
                }
        }

        return true;
    }

    /**
     * Turns a SyncException code into SyncResult fields. Storage-full and database errors set
     * databaseError, JSON and SD-card codes count parse exceptions, cancellation only logs, and
     * the remaining codes count an auth exception. For SERVER_AUTHENTICATION it also fetches fresh
     * auth information, passing true where performSync passes false, and installs it on the
     * service manager; a failure there is only logged.
     */
    private void handleException(SyncResult syncResult, int code, Bundle extras)
    {
        LOG.f(getTag(), "Sync Exception: code =  "+code);
        switch (code)
        {
            case Exceptions.CODE.HTTP:
            {
                syncResult.stats.numAuthExceptions++;
            }
            break;
            
            case Exceptions.CODE.JSON:
            {
                syncResult.stats.numParseExceptions++;
            }
            break;
            
            case Exceptions.CODE.AUTHENTICATION:
            {
                syncResult.stats.numAuthExceptions++;
                
            }
            break;
            
            case Exceptions.CODE.IO_ERROR:
            {
                syncResult.stats.numAuthExceptions++;
            }
            break;
            
            case Exceptions.CODE.STORAGE_FULL:
            {
                syncResult.databaseError = true;
            }
            break;
            
            case Exceptions.CODE.SERVER_AUTHENTICATION:
            {
                syncResult.stats.numAuthExceptions++;
                
                try
                {
                    AuthManager authManager = mAuthControl.getAuthInformation(mContext, mServiceManager.getCtid(), true);
                    mServiceManager.setAuthManager(authManager);
                }
                catch (SyncException e1)
                {
                    e1.printStackTrace();
                    LOG.f(getTag(), "TOKEN REFRESH FAILED");
                }
                catch (IllegalArgumentException e)
                {
                    // Ignore..
                    LOG.f(getTag(), "TOKEN REFRESH FAILED"+ e.getMessage());
                }
            }
            break;
            
            case Exceptions.CODE.SDCARD_NOT_MOUNTED:
            {
                syncResult.stats.numParseExceptions++;
            }
            break;
            
            case Exceptions.CODE.SYNC_CANCELLED:
            {
                LOG.e(getTag(), "Sync Cancelled Exception received");
            }
            break;
            
            case Exceptions.CODE.DATABASE_ERROR:
            {
                syncResult.databaseError = true;
            }
            break;
            
            default:
            {
                syncResult.stats.numAuthExceptions++;
            }
            break;
        }
    }
    
    /**
     * Besides setting the flag the loops check, it cancels the auth control and calls close() on
     * the record service manager. Because the finally block of performSync skips serviceEnd while
     * the flag is set, a cancelled run reports no end to the service.
     */
    public void cancelSync()
    {
        LOG.f(getTag(), "USER CANCELLED!!!");
        
        mbSyncCanceled = true;
        mAuthControl.cancel();
        ICloudServiceManager cloudServiceManager = getCloudServiceManager();
        cloudServiceManager.getRecordServiceManager().close();
    }
    
    /**
     * Runs one sync for the account and provider authority. Push-triggered runs pass "sync_push"
     * to serviceStart, and other runs pass "sync_self". An upload-triggered run with a stored sync
     * time first calls isChangeForSync. If no row is dirty, it releases the provider and returns
     * without serviceStart or serviceEnd. serviceEnd receives "0" on success, "e" when prepareSync
     * refuses, the exception code or message on failure, and "sync result" when the start was
     * refused or auth info was missing.
     */
    public SyncResult performSync(String accountName, Bundle extras,
                                    String authority, 
                                    SyncResult syncResult)
    {
        LOG.f(getTag(), "PERFORM SYNC : 5.1.5");
        
        // The account type is fixed here; the account name and type are later put on provider URIs
        // and used to find the sync-state row.
        mAccount            = new Account(accountName, "com.osp.app.signin");
        mProvider           = mContext.getContentResolver().acquireContentProviderClient(authority);
        mbSyncCanceled      = false;
        // Must follow the mAccount and mProvider assignments, because getLastSyncTime uses both.
        mLastSyncTime       = getLastSyncTime(getSyncAdapterName(), false);   
        
        LOG.f(getTag(), "LastSyncTime : " + mLastSyncTime);
        
        String trigger = "sync_self";
        
        boolean isOnChangeSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);
        
        if ( "sync_push".equals(extras.getString("trigger")) )
        {
            LOG.f(getTag(), "SYNC REQUEST FROM PUSH MESSAGE..");
            trigger="sync_push";
        }
        else if (mLastSyncTime == null)
        {
            LOG.f(getTag(), "FIRST SYNC REQUEST..");
        }
        else
        {
            if (isOnChangeSync)
            {
                LOG.f(getTag(), "SYNC REQUEST FROM PROVIDER..");
    
                if(!isChangeForSync())
                {
                    LOG.f(getTag(), "There are no changes for samsung account sync..");
                    mProvider.release();
                    return syncResult;
                }
            }
            else
            {
                LOG.f(getTag(), "MANUAL SYNC REQUEST..");
            }
        }
        
        boolean isSuc = true;
        String result = "sync result";
        
        try
        {
            // Handle Auth
            try
            {
                // Each run gets a new CTID, made of the subclass prefix plus the result of
                // AppTool.generateCTID(8), before auth information is requested for it.
                mServiceManager.setCtid(getCtidKey() + AppTool.generateCTID(8));
                AuthManager authManager = mAuthControl.getAuthInformation(mContext, mServiceManager.getCtid(), false);
                mServiceManager.setAuthManager(authManager);
            }
            catch (IllegalArgumentException e)
            {
                LOG.f(getTag(), "Exception ="+ e.getMessage());
                throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }
            
            if ( mbSyncCanceled == true)
            {
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            }
            
            // Sync Start API
            LOG.f(getTag(), "PERFORM SYNC : START");
            
            if(mServiceManager.getAuthManager() != null)
            {
                KVSResponse response = mServiceManager.serviceStart(trigger);
                
                // Only the success and cleared codes return true; the full-sync and maintenance
                // codes perform their side effect and skip syncing in this run.
                boolean canStart = handleCloudStart(response);
                if( canStart )
                {
                    if( prepareSync() )
                    {
                        handleSync(syncResult, extras);
                        result = "0";
                    }
                    else
                    {
                        LOG.f(getTag(),"syncPrepare failed..");
                        result = "e"; 
                    }
                }
                
            }
            else
            {
                LOG.f(getTag(), "No Auth Info.. Can not call cloud-start");
            }
            
        }
        catch(SyncException  s)
        {
            isSuc = false;
            int code = s.getmExceptionCode();
            result = String.valueOf(code);
            handleException(syncResult, code, extras);
        }
        catch(TimeoutException  s)
        {
            isSuc = false;
            result = s.getMessage();
            s.printStackTrace();
            handleException(syncResult, Exceptions.CODE.OTHER, extras);
        }
        catch (RemoteException e)
        {
            isSuc = false;
            result = e.getMessage();
            e.printStackTrace();
            handleException(syncResult, Exceptions.CODE.REMOTEEXCEPTION, extras);
        }
        catch(IOException e)
        {
            isSuc = false;
            result = e.getMessage();
            e.printStackTrace();
            handleException(syncResult, Exceptions.CODE.IO_ERROR, extras);
        }
        catch(OutOfMemoryError e)
        {
            isSuc = false;
            e.printStackTrace();
            result = e.getMessage();
            handleException(syncResult, Exceptions.CODE.OUTOFMEMORY, extras);
        }
        finally
        {
            try
            {
                // serviceEnd is reported only for runs that were not cancelled; a SyncException
                // from it counts as an auth exception.
                if (mbSyncCanceled == false)
                {
                    if(mServiceManager.getAuthManager() != null)
                    {
                        mServiceManager.serviceEnd(isSuc, result);
                    }
                    else
                    {
                        LOG.f(getTag(), "No Auth Info.. Can not call cloud-end");
                    }
                    
                }
            }
            catch (SyncException e)
            {
                LOG.f(getTag(), "error in call cloud-end");
                syncResult.stats.numAuthExceptions++;
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
            // Per-run state is reset here so the next performSync starts with no server map, a new
            // builder, a cleared flag and a fresh provider client.
            if(mServerChangedRecords != null)
            {
                mServerChangedRecords.clear();
            }
            
            if(mBuilder != null)
            {
                mBuilder = null;
            }
            
            mbSyncCanceled = false;
            if(mProvider != null)
            {
                mProvider.release();
            }
            LOG.f(getTag(), "PERFORM SYNC : END");
        }
        
        return syncResult;
    }

    /**
     * Reads the stored sync time. With a sync-state URI and data column, it queries the rows for
     * the account type. That column holds one entry per adapter, the adapter name followed by its
     * time, joined by DELIMTER. Example: "Calendar100__Memo200__" for adapter "Memo" splits into
     * "Calendar100" and "Memo200", and the token starting with "Memo" gives "200". With bRaw true,
     * the first row's whole column is returned unparsed, which setLastSyncTime merges into.
     */
    private String getLastSyncTime(String syncAdapterName, boolean bRaw)
    {
        String lastSyncTime = null;
        Cursor cursorSyncState = null;
        
        if(getSyncStateURI() != null && getSyncStateDataColumn() != null)
        {
            Uri uri = UriTool.addCallerIsSyncAdapterParameter(getSyncStateURI(), getCallerSyncAdapter());
            String date = null;
            String tokens[] = null;
            String mSyncAdapterName = getSyncAdapterName();
            String[] mProjection = { getSyncStateDataColumn() };
            String where = getAccountType() + "= '" + mAccount.type + "'";
            try
            {
                cursorSyncState = mProvider.query(uri,
                                                  mProjection,
                                                  where,
                                                  null,
                                                  null);
            }
            catch (RemoteException e)
            {
                // Query failures are only logged; the cursor stays null, so null is returned and
                // the run does a full key listing.
                LOG.f(getTag(), "Exception while reading TimeStamp" + e.getMessage());
            }
            catch (IllegalArgumentException e)
            {
                LOG.f(getTag(), "Exception while reading TimeStamp" + e.getMessage());
            }
            catch (IllegalStateException e)
            {
                LOG.f(getTag(), "Exception while reading TimeStamp" + e.getMessage());
            }
            catch (UnsupportedOperationException e)
            {
                LOG.f(getTag(), "Exception while reading TimeStamp" + e.getMessage());
            }
            
            if(cursorSyncState != null)
            {
                while(cursorSyncState.moveToNext())
                {
                    date = cursorSyncState.getString(0);
                    
                    if( bRaw )
                    {
                        lastSyncTime = date;
                        break;
                    }
                    
                    if(date != null && date.contains(mSyncAdapterName))
                    {
                        tokens = date.split(DELIMTER);
                        int size = tokens.length;
                        for(int i = 0; i < size; i++)
                        {
                            String syncTime = tokens[i];
                            if(syncTime.startsWith(mSyncAdapterName))
                            {
                                syncTime = syncTime.substring(mSyncAdapterName.length());
                                lastSyncTime = syncTime;
                                break;
                            }
                        }
                        
                        if(lastSyncTime != null)
                        {
                            break;
                        }
                    }
                }

                cursorSyncState.close();
            }
        }
        else
        {
            // Internal Store.
            SharedPreferences prefs = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
            lastSyncTime = prefs.getString(getSyncAdapterName(), null);
        }
        
        return lastSyncTime;
    } 
    
    /**
     * Sends deletes in slices of SIZE; for each key the server accepts, handleResponse queues a
     * delete of the local row, so local rows go only after server confirmation.
     */
    private void deleteFromServer(List<RecordBase> deleteList, List<ContentProviderOperation> operations) throws SyncException
    {
        int recordSize = deleteList.size();
        int start = 0;
        int end = 0;
        while( recordSize > start)
        {
            if( mbSyncCanceled)
            {
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            }
            
            end = start + SIZE;
            if( recordSize < end)
            {
                end = recordSize;
            }
                
            ICloudServiceManager cloudServiceManager = getCloudServiceManager();
            KVSResponse kvsResponse = cloudServiceManager.getRecordServiceManager().deleteItems(deleteList.subList(start, end));
            handleResponse(kvsResponse, operations, DELETE_FROM_SERVER, end - start);
            
            start = end;                
        }
    }
    
    /**
     * Sends sets in slices of SIZE; for each accepted key, handleResponse queues an update that
     * clears the dirty flag and stores the server timestamp.
     */
    private void uploadToServer(List<RecordSetItem> setList, List<ContentProviderOperation> operations) throws SyncException
    {        
        int recordSetSize = setList.size();
        int start = 0;
        int end = 0;
        
        while( recordSetSize > start)
        {
            if( mbSyncCanceled)
            {
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            }
            
            end = start + SIZE;
            if( recordSetSize < end)
            {
                end = recordSetSize;
            }
                
            ICloudServiceManager cloudServiceManager = getCloudServiceManager();
            KVSResponse kvsResponse = cloudServiceManager.getRecordServiceManager().setItems(setList.subList(start, end));
            handleResponse(kvsResponse, operations, UPDATE_TO_SERVER, end - start);
                    
            start = end;
        }
        
    }

    /**
     * Applies the operations queued from server responses in batches of getBatchSize(); any
     * failure throws LOCAL_PROVIDER, and later batches are not applied.
     */
    private void updateLocal(List<ContentProviderOperation> operations) throws SyncException
    {
        int size = operations.size();
        if( mBuilder == null)
        {
            mBuilder = getBuilder();
        }
        
        int batchSize = mBuilder.getBatchSize();
        int end=0, start = 0;
        ArrayList<ContentProviderOperation> sublist= new ArrayList<ContentProviderOperation>(batchSize);
        
        while( size > start)
        {
            end=start+batchSize;
            if(size < end)
            {
                end=size;
            }
            sublist.clear();
            sublist.addAll(operations.subList(start, end));
            
            try 
            {
                mProvider.applyBatch(sublist);

                start = end;                    
            }
            catch (Exception e) 
            {
                LOG.f(getTag(), "SYNC EXCEPTION : failed - updateLocal with applyBatch.");
                
                throw new SyncException(Exceptions.CODE.LOCAL_PROVIDER);
            }
        }        
    }
    
    /**
     * Deletes go up before sets, and both add to one operations list. The local writes run only
     * after both, so a SyncException on the server side leaves every local row dirty. A subclass
     * can take over the local step by returning true from handleDeleteList.
     */
    protected void updatetoServer(List<RecordSetItem> setList, List<RecordBase> deleteList)
        throws SyncException, RemoteException
    {        
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Delete from Server
        deleteFromServer( deleteList, operations);
        
        // Upload to Server
        uploadToServer( setList, operations);
        
        // Update to Local. 
        boolean bSkipOperations = handleDeleteList(deleteList, setList);
        if( bSkipOperations == false)
        {
            updateLocal(operations);
        }
        
        operations.clear();
    }
        
    protected boolean handleDeleteList(List<RecordBase> deleteList,
                                       List<RecordSetItem> setList)
            throws SyncException, RemoteException
    {
        // Returning false lets updateLocal apply the queued operations.
        return false;
    }

    protected abstract String getDirtyColumnName();
    protected abstract String getIdColumnName();
    protected abstract String getKeyColumnName();
    protected abstract String getTimeStampColumnName();
    protected abstract String getDeletedColumnName();
    
    protected abstract String getTag();
    protected abstract String getCid();
    protected abstract String getCtidKey();
    protected abstract String getSyncAdapterName();
    protected abstract String getCallerSyncAdapter();
    
    protected abstract String getAccountName();
    protected abstract String getAccountType();
    protected abstract Uri getContentUri();
    protected abstract AbstractBuilder getBuilder();
    
    protected abstract Uri getSyncStateURI();
    protected abstract String getSyncStateDataColumn();
    
    private String getSyncUnitKeyHeader()
    {
        // By default this gives "DATASYNC_" followed by the adapter name.
        return getBaseKeyHeader() + "_" + getSyncAdapterName();
    }
    
    /**
     * Throws code 10 when the device ID is null, empty or "0".
     */
    private String getSyncUnitDeviceKeyHeader() throws SyncException
    {
        if(mClientDeviceId == null || mClientDeviceId.isEmpty() || mClientDeviceId.equals("0")){
            throw new SyncException(Exceptions.CODE.NO_UNIQUEKEY);
        }
        
        return getSyncUnitKeyHeader() + "_" + mClientDeviceId;
    }
    
    /**
     * Keys are the base header, the adapter name, the device ID and a random UUID joined by "_",
     * for example "DATASYNC_Memo_<device id>_<uuid>". This default does not read the row ID or
     * cursor it receives.
     */
    protected String generateKey(Long rowId, Cursor c) throws SyncException
    {
        String id = UUID.randomUUID().toString();
        
        String key = getSyncUnitDeviceKeyHeader() + "_" +
                        id;
        
        return key;
    }

    /**
     * Marks an accepted row clean and stores the server timestamp for it; removePreSyncedRecords
     * compares that column against server timestamps in later runs.
     */
    protected void handleUpdateToServerRecord(ContentValues values, RecordItemResponse item) 
    {
       values.put(getDirtyColumnName(), 0);
       values.put(getTimeStampColumnName(), item.getTimeStamp());
    }
    
    /**
     * Acts only on a response code of 0. For each item with code 0 whose key is in
     * mLocalChangedRecords, it queues an update or a delete for that row, depending on opType.
     * Per-item or whole-response storage-full codes go to notifyServerStoragefull, which throws.
     * The remaining items and slices are then not processed, and the queued operations are not
     * applied.
     */
    private void handleResponse(KVSResponse kvsResponse, List<ContentProviderOperation> operations, int opType, long len) throws SyncException
    {
        if( kvsResponse != null)
        {
            if( kvsResponse.getResponseCode() == 0)
            {
                List<RecordItemResponse> response = kvsResponse.getItemResponseList();
                
                if( response == null || response.isEmpty() == true)
                {
                    return;
                }
                
                // One ContentValues is cleared and refilled per item; withValues is given it when
                // each update operation is built.
                ContentValues values = new ContentValues();
                
                for(RecordItemResponse item : response)
                {
                    if( mbSyncCanceled)
                    {
                        throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                    }
                    if ( item.getRcode() == 0)
                    {                        
                        Long rowId = mLocalChangedRecords.get(item.getKEY());
                        
                        if(rowId != null)
                        {
                            Uri uri = ContentUris.withAppendedId(getContentUri(), rowId);
                            uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter())
                                    .buildUpon()
                                    .appendQueryParameter(getAccountName(), mAccount.name)
                                    .appendQueryParameter(getAccountType(), mAccount.type)
                                    .build();
                        
                            if( opType == UPDATE_TO_SERVER)
                            {
                                values.clear();
                                handleUpdateToServerRecord(values, item);
                                    
                                operations.add(ContentProviderOperation.newUpdate(uri)
                                        .withValues(values)
                                        .build());
                            }                    
                            else
                            {
                                operations.add(ContentProviderOperation.newDelete(uri).build());
                            }
                        }
                    }
                    else if(item.getRcode() == 20003 || item.getRcode() == 20004) // server storage full
                    {
                        notifyServerStoragefull();
                    }
                }
            }
            else if ( kvsResponse.getResponseCode() == 20003 || kvsResponse.getResponseCode() == 20004 ) // server storage full
            {
                notifyServerStoragefull();
            }
        }
        
        return;
    }

    protected Uri getLocalupdatesUri()
    {
        // The caller-sync-adapter name is added as a parameter set to "true" along with the
        // account. The same URI is used for the dirty-row query, the key-update operations and the
        // builder deletes in getLocalUpdates.
        Uri uri = getContentUri().buildUpon()
                .appendQueryParameter(getCallerSyncAdapter(), "true")
                .appendQueryParameter(getAccountName(), mAccount.name)
                .appendQueryParameter(getAccountType(), mAccount.type)
                .build();
        
        return uri;
    }
    
    /**
     * Walks the dirty rows selected by the overridable selection. Live rows become RecordSetItems,
     * getting a generated key first if needed. Deleted rows with a key become RecordBase deletes,
     * and deleted rows without a key are removed locally. Whenever checkUploadLimit fires, and
     * once more at the end, it writes the generated keys through doApplyBatch and then calls
     * updatetoServer. The cursor is closed on every exit path it handles.
     */
    private void getLocalUpdates() throws RemoteException, SyncException
    {
        long uploadsize = 0;
        
        int mDeleted;
        int mTotalSize;
        
        String mSyncKey;
        long mRowId, mTimeStamp, totalSize;
        Uri uri = getLocalupdatesUri();
        List<RecordBase> mRecordBaseList = new ArrayList<RecordBase>();
        List<RecordSetItem> mRecordsetItemList = new ArrayList<RecordSetItem>();
        mLocalChangedRecords = new HashMap<String, Long>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues();
        
        int mDeletedIndex, mKeyIndex ,mIdIndex, mTimestampIndex;
        long currentCursorCount = 0;
        
        // A null cursor returns before any state changes; mLocalChangedRecords is still replaced
        // with an empty map.
        Cursor cursor = mProvider.query(uri, null, getLocalUpdatesSelection(), getLocalUpdatesSelectionArgs(), getLocalUpdatesSortOrder() );   
        
        if( cursor == null )
        {
            return;
        }
        
        try
        {
            mTotalSize = cursor.getCount();
            totalSize = mTotalSize;
            if( mTotalSize < 1 )
            {
                cursor.close();
                return;
            }
            mDeletedIndex    = cursor.getColumnIndex(getDeletedColumnName());
            mKeyIndex        = cursor.getColumnIndex(getKeyColumnName());
            mIdIndex        = cursor.getColumnIndex(getIdColumnName());
            mTimestampIndex  = cursor.getColumnIndex(getTimeStampColumnName());
            
            if( mBuilder == null)
            {
                mBuilder = getBuilder();
            }
            while(cursor.moveToNext()) {
                mDeleted = cursor.getInt(mDeletedIndex);
                mSyncKey = cursor.getString(mKeyIndex);
                mRowId = cursor.getLong(mIdIndex);
                mTimeStamp = cursor.getLong(mTimestampIndex);
                // A zero timestamp is replaced by the current time, so the item sent to the server
                // carries a real time.
                if (0 == mTimeStamp)
                {
                    LOG.i(getTag(), "TimeStamp is NULL....cannot be NULL");
                    mTimeStamp = TimeManager.getCurrentTime(mContext);
                }
                
                if( mDeleted == 0)
                {
                    // Skip records that were changed on the server.
                    if( mServerChangedRecords == null ||
                            mServerChangedRecords.containsKey(mSyncKey) == false)
                    {
                        // Check for Key
                        if(mSyncKey == null || mSyncKey.contains(getBaseKeyHeader()) == false)
                        {
                            // Generate Unique Key and Update DB
                            
                            try
                            {
                                mSyncKey = generateKey(mRowId, cursor);
                            }
                            catch (SyncException e)
                            {
                                cursor.close();
                                throw e;
                            }
                            
                            values.clear();
                            
                            values.put(getKeyColumnName(), mSyncKey);
                            addToOperations( operations, uri, values, mRowId);
                        }
                        
                        // Parse data and fetch binary data
                        String value = null;
                        try
                        {
                            value = mBuilder.parse(cursor, mRowId, mSyncKey);
                        }
                        catch(IllegalStateException e)
                        {
                            // An IllegalStateException from parsing reaches the outer handler,
                            // which closes the cursor and throws DATABASE_ERROR.
                            throw e;
                        }
                        
                        // A null value from the builder means nothing is sent and the key is not
                        // tracked, so no operation clears the row's dirty flag.
                        if( value != null)
                        {
                            uploadsize += value.length();
                            
                            RecordSetItem item = new RecordSetItem(
                                    mSyncKey, mTimeStamp, value);
                            
                            mRecordsetItemList.add(item);
                            mLocalChangedRecords.put(mSyncKey, mRowId);
                        }
                    }
                }
                else if ( mDeleted == 1)
                {
                    // Record without a sync key was never uploaded: delete it locally only.
                    if( mSyncKey == null ||
                            mSyncKey.contains(getBaseKeyHeader()) == false)
                    {
                        try
                        {
                            mBuilder.delete(uri, mRowId, getIdColumnName() + " = " + mRowId, null);
                            // This row needs no server call; the builder deletes it directly with
                            // the account-scoped URI.
                            --mTotalSize;
                        }
                        catch (RemoteException e)
                        {
                            cursor.close();
                            throw e;
                        }
                    }
                    // Skip records that were changed on the server.
                    else if( mServerChangedRecords == null || 
                            mServerChangedRecords.containsKey(mSyncKey) == false)
                    {
                        // A deleted row with a key joins the server delete list; its local row is
                        // removed only when handleResponse sees the server accept the key.
                        mRecordBaseList.add(   new RecordBase(
                                                                mSyncKey,
                                                                mTimeStamp));
                        mLocalChangedRecords.put(mSyncKey, mRowId);
                    }
                }
                
                ++currentCursorCount;
                
                // Checked after each row: once the limit is reached, the key writes go first, then
                // the server calls, and the upload lists reset. mLocalChangedRecords keeps its
                // entries until the end of the method.
                if( checkUploadLimit(uploadsize, totalSize, currentCursorCount))
                {
                    try
                    {
                        doApplyBatch(operations);
                        updatetoServer(mRecordsetItemList
                                , mRecordBaseList );
                    }
                    catch (RemoteException e)
                    {
                        cursor.close();
                        throw e;
                    }
                    catch (SyncException e) 
                    {
                        cursor.close();
                        throw e;
                    }
                    
                    mRecordsetItemList.clear();
                    mRecordBaseList.clear();
                    
                    uploadsize = 0;
                    
                    operations.clear();
                }
            }
            
            cursor.close();
        } 
        catch(IllegalStateException e)
        {
            if( cursor != null)
            {
                cursor.close();
            }

            LOG.f(getTag(), "Illegal State Exception from Provider");
            throw new SyncException(Exceptions.CODE.DATABASE_ERROR);
        }
        
        // Flushes what is left after the cursor closes; with empty lists, the batch and server
        // loops do no work.
        doApplyBatch(operations);
        
        try
        {
            updatetoServer(mRecordsetItemList
                    , mRecordBaseList );
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (SyncException e) 
        {
            throw e;
        }
        
        mLocalChangedRecords.clear();        
        mRecordsetItemList.clear();
        mRecordBaseList.clear();

        operations.clear();
    }

    /**
     * By default only the summed length of the parsed values counts: more than 1 MB triggers a
     * flush. totalSize and currentCount let a subclass flush by row count instead.
     */
    protected boolean checkUploadLimit(long uploadsize, long totalSize, long currentCount)
    {
        if(uploadsize > MAX_UPLOAD)
        {
            return true;
        }
        return false;
    }

    /**
     * The selection names the "_id" column directly rather than getIdColumnName().
     */
    protected void addToOperations(List<ContentProviderOperation> operations,Uri uri, ContentValues values, long rowId) {
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withValues(values)
                .withSelection("_id ="+rowId,null)
                .build());
    }

    private boolean handleCloudStart(KVSResponse response)
    {
        boolean result = false;
        
        switch(response.getResponseCode())
        {
            case ICloudServiceManager.CLOUD_START_R_SUCCESS:
            {
                result = true;
            }
            break;
            
            case ICloudServiceManager.CLOUD_START_R_FULLSYNC:
            {
                // Marks every row dirty and leaves result false, so no sync happens in this run; a
                // later run uploads all rows.
                readyToFullSync();
            }
            break;
            case ICloudServiceManager.CLOUD_START_R_SERVER_MAINTENCE:
            {
                String msg = response.getResultMessage();
                // The result message carries the maintenance window that notifyServerMaintenance
                // parses.
                notifyServerMaintenance(msg);
            }
            break;
            
            case ICloudServiceManager.CLOUD_START_R_CLEARED:
                result = true;
            break;
            
            default:
            break;
        }
        
        return result;
    }

    /**
     * Returns true only when at least one row has dirty equal to "1"; a null cursor or
     * RemoteException gives false, which makes performSync end early.
     */
    private boolean isChangeForSync()
    {
        Uri url = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter()).buildUpon()
                .appendQueryParameter(getAccountName(), mAccount.name)
                .appendQueryParameter(getAccountType(), mAccount.type)
                .build();
        
        String selectionArg[] = { "" + 1};
        Cursor rows = null;
        try
        {
            rows = mProvider.query(url,
                                getProjection(),
                                getDirtyColumnName() + "= ?",
                                selectionArg,
                                null);
            
            LOG.f(getTag(), "Sync Object count : " + (rows == null ? "null" : rows.getCount()));
            
            if(rows == null || rows.getCount() <= 0)
            {
                return false;
            }
            rows.close();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if( rows != null)
                rows.close();
        }
        
        return true;
    }
    
    /**
     * Sets dirty to 1 on all rows the account-scoped URI reaches, since no selection is given; a
     * RemoteException is only logged.
     */
    private void readyToFullSync()
    {
        Uri url = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter()).buildUpon()
                .appendQueryParameter(getAccountName(), mAccount.name)
                .appendQueryParameter(getAccountType(), mAccount.type)
                .build();
        
        ContentValues dirtyValues = new ContentValues();
        dirtyValues.put(getDirtyColumnName(), 1);
        
        int result = 0;
        try
        {
            result = mProvider.update(url, dirtyValues, null, null);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            LOG.f(getTag(), "COULDN'T UPDATE DIRTY = 1");
        }
        
        LOG.f(getTag(), "Ready FullSync : " + result + " records are updated to dirty = 1 ");
    }
    
    /**
     * Expects two millisecond times separated by a comma; for example, "1000,2000" gives a start
     * date and an end date. Any other input, null included, throws inside the try and only prints
     * the stack trace. It uses notification ID 0, the same ID notifyServerStoragefull uses, so
     * each notification replaces the other.
     */
    private void notifyServerMaintenance(String timeStr)
    {
        try{
            String[] arr = timeStr.split(",");
            
            NotificationManager notificationManager = null;
            Notification.Builder builder = null;
            
            Date startTime = new Date(Long.parseLong(arr[0]));
            Date endTime = new Date(Long.parseLong(arr[1]));
                
            notificationManager = (NotificationManager)mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

            builder = new Notification.Builder(mContext); 
            builder .setSmallIcon(R.drawable.icon)
                    .setTicker("Server Maintence")
                    .setContentTitle("Server Maintence")
                    .setContentText(startTime+" ~ "+endTime);
            
            Notification notification = builder.getNotification();
            notificationManager.notify(0, notification);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void handleSync(SyncResult syncResult, Bundle extras) 
        throws TimeoutException, SyncException, RemoteException, IOException
    {
        // Updates the time settings from the server timestamp before any listing or upload.
        mTimeManager.updateSettingsUsingServer(mServiceManager.getRecordServiceManager().getServerTimeStamp());
        
        SyncException syncExceptionStorageFull = null;
        
        // Server changes are listed before the upload so getLocalUpdates can skip the keys the
        // download will overwrite.
        mServerChangedRecords = getServerUpdates();
        
        try
        {
            getLocalUpdates();
        }
        catch(SyncException e)
        {
            // A STORAGE_FULL from the upload is held until the download and the sync-time save
            // have run, and then rethrown. Any other upload error ends the run before both.
            if(e.getmExceptionCode() == Exceptions.CODE.STORAGE_FULL)
            {
                syncExceptionStorageFull = e;
            }
            else
            {
                throw e;
            }
        }
        
        if( mServerChangedRecords != null && mServerChangedRecords.isEmpty() == false)
        {
            updateLocalDb(syncResult.stats);
        }
        
        // The time saved here is the highest timestamp seen while paging server keys during this
        // run, not the time of the upload. Without a listing (no changes, or a later page failed
        // or came back empty) it is not saved, so the changes of earlier pages are listed again.
        if( mLastSyncTime != null && mServerChangedRecords != null)
        {
            setLastSyncTime(mLastSyncTime);
        }
        
        if( syncExceptionStorageFull != null)
        {
            throw syncExceptionStorageFull;
        }
    }
    
    /**
     * Merges this adapter's time into the shared column. Example: old "Calendar100__Memo200__",
     * adapter Memo and time 300 give "Calendar100__Memo300__". If there is no Memo token,
     * "Memo300__" is appended, and with no previous value the column becomes just "Memo300". The
     * row matching the account type is updated, and a new row is inserted when none matched. An
     * empty or null time stores nothing.
     */
    private void setLastSyncTime(String lastSyncTime)
    {
        if ( lastSyncTime != null && lastSyncTime.isEmpty() == false )
        {
            if(getSyncStateURI() != null && getSyncStateDataColumn() != null)
            {
                Uri mSyncStateUri = UriTool.addCallerIsSyncAdapterParameter(getSyncStateURI(), getCallerSyncAdapter());
                String where = getAccountType() + "= '" + mAccount.type + "'";
                ContentValues cv = new ContentValues();
                cv.put(getAccountName(), mAccount.name);
                cv.put(getAccountType(), mAccount.type);
                String oldLastTime = getLastSyncTime(getSyncAdapterName(), true);
                if(oldLastTime == null)
                {           
                    cv.put(getSyncStateDataColumn(), getSyncAdapterName() + lastSyncTime);
                }
                else
                {           
                    String data = "";
                    boolean bAdded = false;
                    
                    String[] splitStrings = oldLastTime.split(DELIMTER);
                    if(splitStrings != null)
                    {
                        for(String mString : splitStrings)
                        {
                            if(mString.startsWith(getSyncAdapterName()))
                            {
                                bAdded = true;
                                data += getSyncAdapterName() + lastSyncTime +DELIMTER;
                                continue;
                            }
                            data += mString + DELIMTER;
                        }
                        
                        if(!bAdded)
                            data += getSyncAdapterName() + lastSyncTime +DELIMTER;
                        cv.put(getSyncStateDataColumn(), data);
                    }
                    else
                        cv.put(getSyncStateDataColumn(), getSyncAdapterName() + lastSyncTime);
                }
                
                try
                {    
                    int result = 0;
                    result = mProvider.update(mSyncStateUri, cv, where, null);
    
                    if(result < 1)
                    {
                        Uri value = mProvider.insert(mSyncStateUri, cv);
                        LOG.d(getTag(), "timestanp updated" + value);
                    }
                }
                catch (RemoteException e)
                {
                    LOG.f(getTag(), "Exception while setting timestamp" + e.getMessage());
                }
                catch (IllegalStateException e)
                {
                    LOG.f(getTag(), "Exception while setting timestamp" + e.getMessage());
                }
                catch (IllegalArgumentException e)
                {
                    LOG.f(getTag(), "Exception while setting timestamp" + e.getMessage());
                }
                catch (UnsupportedOperationException e)
                {
                    LOG.f(getTag(), "Exception while setting timestamp" + e.getMessage());
                }
            }
            else
            {
                // Internal Store...
                SharedPreferences prefs = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
                // Stores mLastSyncTime under the adapter name; handleSync passes that same field
                // as the argument.
                prefs.edit().putString(getSyncAdapterName(), mLastSyncTime).commit();
                
                LOG.f(getTag(), "Save Last Sync Time : " + mLastSyncTime);
            }
        }
    }

    /**
     * Check if there are any updates in local db corresponding to server updates from
     * a different device with same account/same tablet with different account. 
     * Also check if there are any deletes in server which are already deleted in local
     * 
     * If yes, remove those records/update appropriate flags
     * 
     * @param uServerRecords
     * @return
     */
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords)
    {
        // One query selects the local rows whose key is in the map. A local timestamp at or above
        // the server's drops the key from the map: for example, local 500 against server 400. A
        // live local row against a server delete is also set dirty so it is uploaded again. A
        // lower local timestamp, such as 300 against 400, stores the local ID on the item so the
        // download replaces that row. An empty or null map, a failed query or a null cursor
        // returns false without pruning.
        if (uServerRecords != null && !uServerRecords.isEmpty() )
        {
            ContentValues dirtyValues = new ContentValues();
            Cursor getIdCursor = null;
            String where = null;
            int size = uServerRecords.keySet().size();
            Set<String> keyset = uServerRecords.keySet();

            // The capacity is only an initial size for the builder; it grows as needed.
            StringBuilder keyselection = new StringBuilder( ( size + 1) * 260);
                          
            keyselection.append(getKeyColumnName()).append(" IN ("); 
            AppTool.appendIds(keyselection, keyset);
            keyselection.append(')');
            where = keyselection.toString();
            
            Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter())
                                                            .buildUpon()
                                                            .appendQueryParameter(getAccountName(), mAccount.name)
                                                            .appendQueryParameter(getAccountType(), mAccount.type)
                                                            .build();

            Cursor preCursor = null;
            
            try
            {
                preCursor = mProvider.query( uriFromSyncAdapter, getProjection(), where, null, null);
                //Check if there are any updates that have newer timestamp in local corresponding to updates from
                //a different device with same account/same tablet with different account
                //In this case, ignore updating this record corressponding to server update
                //but update above updated local record to be updated it to server
            }
            catch ( RemoteException e)
            {
                LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query " + e.getMessage());
                return false;
            }
            
            if(preCursor != null)
            {
                List<String> localKeys = new ArrayList<String>();
                if(preCursor.moveToFirst() == false)
                {
                    preCursor.close();
                    LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed." );
                }
                else
                {
                    {
                        int id_index = preCursor.getColumnIndex(getIdColumnName());
                        int key_index = preCursor.getColumnIndex(getKeyColumnName());
                        int time_index = preCursor.getColumnIndex(getTimeStampColumnName());
                        int deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());
                        
                        while(true)
                        {
                            long modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
                            String key = preCursor.getString(key_index);
                            int deletedField = preCursor.getInt(deletedIndex);
                            localKeys.add(key);
                            
                            KVSItem serverItem = uServerRecords.get(key);
                            
                            if (serverItem != null)
                            {
                                if ( modifiedTimeUploadedtoServer >= serverItem.getTimeStamp() )
                                {
                                    //Check whether this is a deletedRecord but just updated in local
                                    if ( deletedField != 1 && serverItem.isDeleted() )
                                    {
                                        //Mark the local record dirty so it is uploaded again
                                        dirtyValues.clear();
                                        dirtyValues.put(getDirtyColumnName(), 1);
                                        
                                        try
                                        {
                                            //select id from uriFromSyncAdapter where key='key'
                                            getIdCursor = mProvider.query(uriFromSyncAdapter,
                                                                          new String[] {getIdColumnName()},
                                                                          getKeyColumnName() + "=?",
                                                                          new String[] {key},
                                                                          null);
                                            if( getIdCursor != null )
                                            {
                                                if(getIdCursor.moveToNext() )
                                                {
                                                    int rowId = getIdCursor.getInt(0);
                                                    Uri updateUri = ContentUris.withAppendedId(uriFromSyncAdapter, rowId);
                                                    int count= mProvider.update(updateUri , dirtyValues, null, null);
                                                    LOG.f(getTag(), "UPDATE DIRTY, Key : " + key +", count : "+count);
                                                }
                                                getIdCursor.close();
                                            }
                                        }
                                        catch(RemoteException e)
                                        {
                                            e.printStackTrace();
                                            LOG.f(getTag(), "COULDN'T UPDATE DIRTY = 1");
                                            if(getIdCursor != null)
                                                getIdCursor.close();
                                        }
                                    }
                                        uServerRecords.remove(key);
                                }
                                else
                                {
                                    //This matching id will be used to update while inserting 
                                    //otherwise it will insert duplicates
                                    uServerRecords.get(key).setID(preCursor.getLong(id_index));
                                }
                            }
                            else
                            {
                                // not found.
                                LOG.i(getTag(), "Sync Broken : There is a duplicated record on Local.");
                            }

                            if(preCursor.moveToNext() == false)
                            {
                                break;//while
                            }
                        }
                        preCursor.close();
                    }
                } 
                
                // The copy is taken from the live key set after the removals, so it holds only
                // keys still in the map, and removing from the map while looping over the copy is
                // allowed. Server deletes with no local row are dropped, since there is nothing
                // local to delete.
                List<String> serverKeys = new ArrayList<String>(keyset);
                int cnt = 0;
                for ( String serverKey : serverKeys)
                {
                    if(uServerRecords.get(serverKey).isDeleted() )
                    {
                        if ( ! localKeys.contains(serverKey) )
                        {
                            uServerRecords.remove(serverKey);
                            cnt++;
                        }
                    }
                }
                if ( cnt > 0 )
                {
                    LOG.i(getTag(), "RemovePreSyncedRecords: remove from serverChanges that already deleted in local : " + cnt);
                }
            }
            else
            {
                LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
                return false;
            }
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Sends a broadcast when the quota package is installed, and shows a notification otherwise;
     * either way it throws STORAGE_FULL, so callers never return from it normally.
     */
    protected void notifyServerStoragefull() throws SyncException
    {
        NotificationManager notificationManager = null;
        Notification.Builder builder = null;
        boolean bShowNotication = false;
        
        notificationManager = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager packageManager = mContext.getPackageManager();
        
        try
        {
            packageManager.getPackageInfo("com.sec.android.scloud.quota", PackageManager.GET_META_DATA);
            {
                Intent intent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_FULL");
                mContext.sendBroadcast(intent);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            bShowNotication = true;
        }
        
        if(bShowNotication == true)
        {
            builder = new Notification.Builder(mContext);
            
            builder    .setSmallIcon(R.drawable.icon)
                        .setTicker(mContext.getString(R.string.server_full_notification_ticker_text))
                        .setContentTitle(mContext.getString(R.string.server_full_notification_title))
                        .setContentText(mContext.getString(R.string.server_full_notification_content));
            Notification notification = builder.getNotification();            
            notificationManager.notify(0, notification);
        }
        
        throw new SyncException(Exceptions.CODE.STORAGE_FULL);
    }
    
    protected String getBaseKeyHeader()
    {
        return SYNC_BASE_KEY;
    }
    
    protected String[] getProjection()
    {
        // The order is ID, key, timestamp, deleted; readers look the columns up by name, not by
        // position.
        String[] projection = new String[4];
        
        projection[0] = getIdColumnName();
        projection[1] = getKeyColumnName();
        projection[2] = getTimeStampColumnName();
        projection[3] = getDeletedColumnName();
        
        return projection;
    }
    
        
    protected final ICloudServiceManager getCloudServiceManager()
    {
        return mServiceManager;
    }
}
