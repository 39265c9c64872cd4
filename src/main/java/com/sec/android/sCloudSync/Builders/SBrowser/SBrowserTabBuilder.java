/*
 * Converts rows of the browser's tab provider to JSON for upload and writes JSON records back as
 * tab rows. The provider URI is built in the constructor from the given write authority. parse,
 * update and insert each set the shared JSON parser's column list before converting between a
 * cursor row or JSON string and ContentValues. Unlike the saved-pages builder, it keeps no upload
 * or download lists.
 */
package com.sec.android.sCloudSync.Builders.SBrowser;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;

public class SBrowserTabBuilder extends AbstractBuilder
{

    private static final String TAG = "SBrowserTabBuilder";
    /**
     * Static yet assigned in each constructor, so creating a builder replaces the URI that every
     * instance of this class uses.
     */
    private static Uri SBROWSERTAB_URI;

    /**
     * Upper-case column names copied between cursor rows and JSON records; SYNC1, SYNC5, DIRTY and
     * IS_DELETED are set separately.
     */
    private static final String SBROWSERTAB_COLUMNS[] = { "TAB_ID", "TAB_INDEX", "TAB_URL", "TAB_TITLE",
            "TAB_FAV_ICON", "TAB_ACTIVATE", "IS_INCOGNITO", "DATE_CREATED", "DATE_MODIFIED", "ACCOUNT_NAME",
            "ACCOUNT_TYPE", "DEVICE_NAME", "DEVICE_ID", "TAB_USAGE"
    };

    public SBrowserTabBuilder(ContentProviderClient provider, Account currentAccount,
            Context context, String writeAuthority)
    {
        super(provider, currentAccount, context);
        SBROWSERTAB_URI = UriTool.addCallerIsSyncAdapterParameter(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + writeAuthority + "/tabs"),
                "caller_is_syncadapter");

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
            mJsonParser.setColumsList(SBROWSERTAB_COLUMNS);
            try
            {
                // Reads the cursor's current row; on a JSONException the error is logged and null
                // is returned.
                jsonString = mJsonParser.toJSON(cursor).toString();
            }
            catch (JSONException e)
            {
                LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
            }
            finally
            {
                mJsonParser.setColumsList(null);
            }
        }
        return jsonString;

    }

    @Override
    public boolean update(String data, long syncTimeStamp, long rowId, String syncKey)
    {
        mJsonParser.setColumsList(SBROWSERTAB_COLUMNS);
        ContentValues sBrowserTabValues;
        try
        {
            sBrowserTabValues = mJsonParser.fromJSONString(data);
            // Replaces the Base64 text icon with its decoded bytes under the same key; a null or
            // missing icon is left as it is.
            String favIcon = sBrowserTabValues.getAsString("TAB_FAV_ICON");
            byte[] buffer;
            if (favIcon != null)
            {
                buffer = Base64.decode(favIcon, Base64.DEFAULT);
                sBrowserTabValues.put("TAB_FAV_ICON", buffer);
            }
            // SYNC5 gets the sync time. DIRTY 0 and IS_DELETED 0 mark the row as synced and
            // present.
            sBrowserTabValues.put("SYNC5", syncTimeStamp);
            sBrowserTabValues.put("DIRTY", 0);
            sBrowserTabValues.put("IS_DELETED",
                    0);

        }
        catch (JSONException e)
        {
            // Returns false before the provider is called when the JSON cannot be parsed.
            LOG.f(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        }
        try
        {
            // Matches the row by _ID; the count of changed rows is not checked, so a missing row
            // still yields true.
            mProvider.update(SBROWSERTAB_URI, sBrowserTabValues, "_ID = ? ",
                    new String[] { Long.toString(rowId) });
        }
        catch (RemoteException e)
        {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean insert(String data, String syncKey, long syncTimeStamp)
    {
        mJsonParser.setColumsList(SBROWSERTAB_COLUMNS);
        ContentValues sBrowserTabValues;
        try
        {
            sBrowserTabValues = mJsonParser.fromJSONString(data);
            // The icon is decoded the same way as in update.
            String favIcon = sBrowserTabValues.getAsString("TAB_FAV_ICON");
            if (favIcon != null)
            {
                byte[] buffer = Base64.decode(favIcon, Base64.DEFAULT);
                sBrowserTabValues.put("TAB_FAV_ICON", buffer);
            }
            // SYNC1 keeps the sync key and SYNC5 the sync time. DIRTY and IS_DELETED are not set
            // here.
            sBrowserTabValues.put("SYNC1", syncKey);
            sBrowserTabValues.put("SYNC5", syncTimeStamp);
        }
        catch (JSONException e)
        {
            LOG.f(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        }
        finally
        {
            // Reset so the shared parser does not carry this column list into the next call.
            mJsonParser.setColumsList(null);
        }
        try
        {
            // A RemoteException from the provider is logged and reported as false.
            mProvider.insert(SBROWSERTAB_URI, sBrowserTabValues);
        }
        catch (RemoteException e)
        {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
        return true;
    }
}
