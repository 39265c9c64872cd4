/*
 * Keeps sync bookkeeping in a single process-wide instance: per-source progress in a concurrent
 * map, last server sync times staged in memory and stored in a private preferences file, and
 * account sign-in and removal hooks. Sync times follow an order: initLastSyncTime loads the stored
 * value into memory, setLastServerSyncTime changes it, and commitLastSyncTime writes it back. On
 * sign-in, automatic sync is switched on or off for each user-visible adapter of the account type
 * whose provider resolves, based on the operator sales code and total memory. Removal wipes the
 * preferences file.
 */
package com.samsung.android.scloud.sync.common;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.ProviderInfo;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.framework.util.PDMUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaManager {
    private static final String TAG = "MetaManager";

    private static final class META {
        private static final String NAME = "BackupMeta";

        private static final class KEY {
            private static final String LAST_SYNC_TIME_SERVER = "LastSyncTime_Server_";
        }
    }

    /**
     * Sales codes for which auto sync is turned off; a code absent from the map counts as not
     * disabled.
     */
    private static final Map<String, Boolean> DISABLED_OPERATOR_MAP = new HashMap<String, Boolean>();
    static {
        DISABLED_OPERATOR_MAP.put("DCM", true);
        DISABLED_OPERATOR_MAP.put("VZW", true);
        DISABLED_OPERATOR_MAP.put("LRA", true);
    }
    /**
     * 768 * 1024 = 786,432. It is both the fallback passed to getTotalMemory and a strict
     * threshold, so a value exactly equal to it still disables auto sync.
     */
    private static final long MIN_MEMORY = 768 * 1024;
    private static MetaManager sMetaManager = null;
    private SharedPreferences mSyncMeta = null;
    private Context mContext = null;
    private Map<String, Integer> progressMap;
    private Map<String, Long> lastServerSyncTimeMap;

    private MetaManager(Context context) {
        // Keeps the application context so the singleton does not hold on to the shorter-lived
        // context it was given.
        mContext = context.getApplicationContext();
        mSyncMeta = mContext.getSharedPreferences(META.NAME, Context.MODE_PRIVATE);
        progressMap = new ConcurrentHashMap<String, Integer>();
        lastServerSyncTimeMap = new HashMap<String, Long>();
    }

    public static synchronized MetaManager getInstance(Context context) {
        if (sMetaManager == null) {
            sMetaManager = new MetaManager(context);
        }
        return sMetaManager;
    }

    public int getProgress(String sourceKey) {
        // The value is unboxed, so the key must first be set through initProgress or setProgress.
        return progressMap.get(sourceKey);
    }

    public void setProgress(String sourceKey, int progress) {
        progressMap.put(sourceKey, progress);
    }

    public void initProgress(String[] sources) {
        // The array replaces the whole source set, so sources from an earlier run drop out of the
        // total.
        progressMap.clear();
        for (String src : sources) {
            progressMap.put(src, 0);
        }
    }

    public void initProgress(String src) {
        progressMap.put(src, 0);
    }

    public int getTotalProgress() {
        int total = 0;
        for (int proc : progressMap.values()) {
            total += proc;
        }
        // Integer average over all sources, for example 100, 50 and 0 give 150 / 3 = 50. There
        // must be at least one source.
        return total / progressMap.size();
    }

    public void setLastServerSyncTime(String sourceKey, long time) {
        lastServerSyncTimeMap.put(sourceKey, time);
    }

    public long getLastServerSyncTime(String sourceKey) {
        // Reads the stored value under the prefix plus the source key, not the staged in-memory
        // value, and returns 0 if none was ever committed.
        return mSyncMeta.getLong(META.KEY.LAST_SYNC_TIME_SERVER + sourceKey, 0);
    }

    public void initLastSyncTime(String sourceKey) {
        setLastServerSyncTime(sourceKey, getLastServerSyncTime(sourceKey));
    }

    public void commitLastSyncTime(String sourceKey) {
        // Writes the staged value synchronously; the source must have been staged through
        // initLastSyncTime or setLastServerSyncTime first.
        mSyncMeta.edit().putLong(META.KEY.LAST_SYNC_TIME_SERVER + sourceKey, lastServerSyncTimeMap.get(sourceKey))
                .commit();
    }

    public String getDateStringFromTimeSpan(long time) {
        DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(mContext);
        String ret = df.format(new Date(time)) + " " + tf.format(new Date(time));
        return ret;
    }

    public void accountSignedIn(Context context, Account account) {
        LOG.f(TAG, "accountSignedIn.. ");

        SyncAdapterType[] syncAdapterTypeList = ContentResolver.getSyncAdapterTypes();

        long memory = PDMUtil.getTotalMemory(context, MIN_MEMORY);
        String salesCode = PDMUtil.getSalesInfo(context);
        boolean enableAutoSync = false;
        if (!isDisabledDevice(context) && memory > MIN_MEMORY) {
            enableAutoSync = true;
        }
        LOG.f(TAG, "Sync Auto Enabled : " + enableAutoSync + ", Sales : " + salesCode + ", Mem : " + memory);

        for (SyncAdapterType syncAdapterType : syncAdapterTypeList) {
            // Only adapters of the shared account type are touched; the match ignores case.
            if (syncAdapterType.accountType.equalsIgnoreCase(SyncConstants.ACCOUNT_TYPE)) {
                String authority = syncAdapterType.authority;
                boolean isUserVisible = syncAdapterType.isUserVisible();
                ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(authority, 0);

                // Adapters whose authority does not resolve to an installed provider are skipped.
                if (providerInfo != null) {
                    if (isUserVisible) {
                        // A running sync is cancelled before automatic sync is turned off.
                        if (!enableAutoSync) {
                            ContentResolver.cancelSync(account, authority);
                        }
                        ContentResolver.setSyncAutomatically(account, authority, enableAutoSync);
                        LOG.f(TAG, "Sync Auto Enabled set : " + enableAutoSync + ", authority : " + authority);
                    }
                }
            }
        }
    }

    public void accountRemoved() {
        LOG.f(TAG, "accountRemoved... ");
        clear();
    }

    private boolean isDisabledDevice(Context context) {
        String salesCode = PDMUtil.getSalesInfo(context);
        Boolean disabled = DISABLED_OPERATOR_MAP.get(salesCode);
        // An unknown code gives null, which counts as not disabled.
        if (disabled != null && disabled)
            return true;
        return false;
    }

    public void clear() {
        // Clears every stored key, including all sync times; the in-memory maps are left as they
        // are.
        mSyncMeta.edit().clear().commit();
    }
}
