/*
 * Keeps a single registry that maps each source key to its model and to a SyncManager. The three
 * models are built once in the constructor. Sync managers are made either one at a time by
 * getSyncManager or all at once by initSyncManager. Once a manager is stored it is reused,
 * whatever Context is passed later.
 */
package com.samsung.android.scloud.sync.model;

import android.content.Context;

import com.samsung.android.scloud.sync.core.SyncManager;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {

    private static ModelManager INSTANCE = null;

    private Map<String, IModel> mModelMap;
    private Map<String, SyncManager> mSyncManagerMap;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ModelManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModelManager();
        }
        return INSTANCE;
    }

    private ModelManager() {
        mModelMap = new HashMap<>();
        mModelMap.put("MEMO_DATA", new Memo());
        mModelMap.put("MEMO_CATE", new Category());
        mModelMap.put("READINGLIST_DATA", new ReadingList());
        mSyncManagerMap = new HashMap<>();
    }

    public IModel getModel(String sourceKey) {
        return mModelMap.get(sourceKey);
    }

    /**
     * An unknown key is not rejected: the model lookup gives null, and a SyncManager built with
     * that null model is cached under the key.
     */
    public SyncManager getSyncManager(Context context, String sourceKey) {
        if (!mSyncManagerMap.containsKey(sourceKey)) {
            mSyncManagerMap.put(sourceKey, new SyncManager(context, mModelMap.get(sourceKey)));
        }
        return mSyncManagerMap.get(sourceKey);
    }

    /**
     * Fills in only the keys that are missing, so calling this after getSyncManager keeps the
     * managers that already exist.
     */
    public void initSyncManager(Context context) {
        if (!mSyncManagerMap.containsKey("MEMO_DATA")) {
            mSyncManagerMap.put("MEMO_DATA", new SyncManager(context, mModelMap.get("MEMO_DATA")));
        }
        if (!mSyncManagerMap.containsKey("MEMO_CATE")) {
            mSyncManagerMap.put("MEMO_CATE", new SyncManager(context, mModelMap.get("MEMO_CATE")));
        }
        if (!mSyncManagerMap.containsKey("READINGLIST_DATA")) {
            mSyncManagerMap.put("READINGLIST_DATA", new SyncManager(context, mModelMap.get("READINGLIST_DATA")));
        }
    }
}
