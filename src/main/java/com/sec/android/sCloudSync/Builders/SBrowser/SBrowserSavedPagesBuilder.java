/*
 * Converts rows of the browser's saved-pages provider to JSON for upload and writes JSON records
 * back into that provider through the sync-adapter URI. parse serializes a cursor row and also
 * fills an upload list that maps each row id to its page path, or to null when the row's sync2
 * column is already set. insert records each new sync key with its page path in a download list.
 * Nothing in this class clears either list, and the getters hand out the fields themselves. Each
 * conversion sets the shared JSON parser's column list first and resets it to null afterwards.
 */
package com.sec.android.sCloudSync.Builders.SBrowser;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.SparseArray;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SBrowserSavedPagesBuilder extends AbstractBuilder
{
    
    private static final String TAG = "SBrowserSavedPagesBuilder";
    /**
     * Appends the caller_is_syncadapter query parameter to the saved-pages URI; every update and
     * insert goes through this URI.
     */
    private static final Uri SBROWSERSAVEDPAGES_URI = UriTool.addCallerIsSyncAdapterParameter(
            SBrowserContract.SBROWSER_SAVEDPAGES_URI, "caller_is_syncadapter");
    
    /**
     * Columns copied between a cursor row and the JSON record in both directions; sync2, sync5,
     * is_dirty and the other bookkeeping columns are not in it and are set or read separately.
     */
    private static final String SBROWSERSAVEDPAGES_COLUMNS[] = { "path", "dir_path", "title", "description",
            "favicon", "url", "account_name", "account_type", "device_id", "device_name", "source_id",
            "version", "date", "created", "modified", "user_added", "synced", "is_read",
            "is_image"
    };
    
    /**
     * Keyed by row id cast to int; a null value marks a row whose sync2 column was already set.
     */
    private final SparseArray<String> mSavedPagesUploadList = new SparseArray<String>();
    private final Map<String, String> mSavedPagesDownloadList = new HashMap<String, String>();
    
    public SBrowserSavedPagesBuilder(ContentProviderClient provider, Account currentAccount, Context context)
    {
        super(provider, currentAccount, context);
    }
    
    public SparseArray<String> getSavedPagesUploadList()
    {
        return mSavedPagesUploadList;
    }
    
    public Map<String, String> getSavedPagesDownloadList()
    {
        return mSavedPagesDownloadList;
    }
    
    @Override
    public boolean doApplyBatch()
    {
        return false;
    }
    
    @Override
    public String parse(Cursor cursor, long rowId, String syncKey)
    {
        String jsonString = null;
        if (cursor != null)
        {
            mJsonParser.setColumsList(SBROWSERSAVEDPAGES_COLUMNS);
            try
            {
                // toJSON reads the cursor's current row, so the cursor must already be positioned
                // on it; on a JSONException the row is still recorded below and null is returned.
                jsonString = mJsonParser.toJSON(cursor).toString();
            }
            catch (JSONException e)
            {
                LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
            }
            finally
            {
                // Reset so the shared parser does not keep this column list for the next caller.
                mJsonParser.setColumsList(null);
            }
            // For example, row 42 with sync2 null or empty becomes 42 -> its path, marking the
            // page for upload; with any non-empty sync2 it becomes 42 -> null.
            String isUploaded = cursor.getString(cursor.getColumnIndex("sync2"));
            if (isUploaded == null || isUploaded.isEmpty())
            {
                String pathUrl = cursor.getString(cursor.getColumnIndex("path"));
                mSavedPagesUploadList.put((int) rowId, pathUrl);
            }
            else
            {
                mSavedPagesUploadList.put((int) rowId, null);
            }
        }
        return jsonString;
        
    }
    
    @Override
    public boolean update(String data, long syncTimeStamp, long rowId, String syncKey)
    {
        mJsonParser.setColumsList(SBROWSERSAVEDPAGES_COLUMNS);
        ContentValues sBrowserSavedPagesValues;
        try
        {
            sBrowserSavedPagesValues = mJsonParser.fromJSONString(data);
            // The record carries the icon as Base64 text; decoding it stores a byte blob in place
            // of the string under the same key.
            String favIcon = sBrowserSavedPagesValues.getAsString("favicon");
            if (favIcon != null)
            {
                byte[] buffer = Base64.decode(favIcon, Base64.DEFAULT);
                sBrowserSavedPagesValues.put("favicon", buffer);
            }
            
            // Update as synced local item
            sBrowserSavedPagesValues.put("sync5", syncTimeStamp);
            sBrowserSavedPagesValues.put("is_dirty", 0);
            sBrowserSavedPagesValues.put("is_deleted", 0);
            
        }
        catch (JSONException e)
        {
            LOG.f(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        }
        finally
        {
            mJsonParser.setColumsList(null);
        }
        try
        {
            mProvider.update(SBROWSERSAVEDPAGES_URI, sBrowserSavedPagesValues, "_id = ? ",
                    new String[] { Long.toString(rowId) });
        }
        catch (RemoteException e)
        {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
        return  true;
    }
    
    @Override
    public boolean insert(String data, String syncKey, long syncTimeStamp)
    {
        mJsonParser.setColumsList(SBROWSERSAVEDPAGES_COLUMNS);
        ContentValues sBrowserSavedPagesValues;
        try
        {
            sBrowserSavedPagesValues = mJsonParser.fromJSONString(data);
            String favIcon = sBrowserSavedPagesValues.getAsString("favicon");
            if (favIcon != null)
            {
                byte[] buffer = Base64.decode(favIcon, Base64.DEFAULT);
                sBrowserSavedPagesValues.put("favicon", buffer);
            }
            // sync1 keeps the sync key and sync5 the sync time; is_deleted is stored as 1 on every
            // row written here.
            sBrowserSavedPagesValues.put("sync1", syncKey);
            
            sBrowserSavedPagesValues.put("sync5", syncTimeStamp);
            sBrowserSavedPagesValues.put("is_deleted", 1);
        }
        catch (JSONException e)
        {
            LOG.f(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        }
        finally
        {
            mJsonParser.setColumsList(null);
        }
        // The path is recorded before the insert, so the download list keeps this key even if the
        // provider call below fails.
        String pathUrl = sBrowserSavedPagesValues.getAsString("path");
        mSavedPagesDownloadList.put(syncKey, pathUrl);
        try
        {
            mProvider.insert(SBROWSERSAVEDPAGES_URI, sBrowserSavedPagesValues);
        }
        catch (RemoteException e)
        {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
        
        return true;
    }
    
}
