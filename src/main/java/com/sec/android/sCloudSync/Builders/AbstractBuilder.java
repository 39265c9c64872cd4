/*
 * Base for builders that turn records into writes on one ContentProviderClient for an account,
 * with a JSON parser shared by subclasses. Subclasses implement insert, update and parse, collect
 * ContentProviderOperations, and pass them to the protected doApplyBatch. That method sends the
 * operations in chunks of getBatchSize. Deletes go straight to the provider with a literal where
 * clause.
 */
package com.sec.android.sCloudSync.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Records.JSONParser;
import com.sec.android.sCloudSync.Util.LOG;

import java.util.ArrayList;

public abstract class AbstractBuilder {
    private static final String TAG = "AbstractBuilder";
    protected ContentProviderClient mProvider = null;
    protected Account mAccount;
    protected Context mContext = null;
    protected JSONParser mJsonParser = null;

    /**
     * Builder Contructor
     */
    public AbstractBuilder(ContentProviderClient provider, Account account, Context context) {
        this.mProvider = provider;
        this.mAccount = account;
        this.mContext = context;
        this.mJsonParser = new JSONParser();
    }

    public abstract boolean insert(String jsonString, String syncKey, long timeStamp);

    public abstract boolean update(String jsonString, long timeStamp, long rowId, String syncKey);

    public abstract boolean doApplyBatch();

    public abstract String parse(Cursor c, long rowId, String syncKey);

    /**
     * Chunk size used by doApplyBatch. Subclasses may override it to send smaller or larger
     * batches.
     */
    public int getBatchSize() {
        return 250;
    }

    /**
     * An empty list makes no provider call and returns true.
     */
    protected boolean doApplyBatch(ArrayList<ContentProviderOperation> ops) {
        boolean res = true;
        int pos = 0;
        int total = ops.size();
        int batchSize = getBatchSize();
        ArrayList<ContentProviderOperation> subOps = new ArrayList<ContentProviderOperation>(batchSize);

        while (total > pos) {
            // With 600 ops and a size of 250, the chunks are [0,250), [250,500) and [500,600), and
            // the last end is clamped to total.
            int end = pos + batchSize;
            if (total < end) {
                end = total;
            }
            subOps.clear();
            // One list is reused for every chunk, so it is cleared first to avoid resending
            // earlier operations.
            subOps.addAll(ops.subList(pos, end));
            try {
                mProvider.applyBatch(subOps);
                pos = end;
            } catch (Exception ex) {
                LOG.e(TAG, "Exception received : " + ex.getMessage());
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Only uri and where are used. rowId and syncKey are ignored here.
     */
    public void delete(Uri uri, long rowId, String where, String syncKey) throws RemoteException {
        // Selection args are null, so where must hold its values inline.
        mProvider.delete(uri, where, null);
    }
}
