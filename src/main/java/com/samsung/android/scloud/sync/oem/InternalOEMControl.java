/*
 * Runs each sync step in-process by looking up a builder for model.getSourceKey() and forwarding
 * the call to it unchanged. The builder map is filled once when the single instance is created,
 * binding MemoBuilder to MEMO_DATA and CategoryBuilder to MEMO_CATE with the models ModelManager
 * returns for those keys, so ModelManager must already hold them when this class is first used. A
 * source key with no builder makes get return null and the call throw NullPointerException.
 */
package com.samsung.android.scloud.sync.oem;

import android.content.Context;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IInternalModel;
import com.samsung.android.scloud.sync.model.IModel;
import com.samsung.android.scloud.sync.model.ModelManager;
import com.samsung.android.scloud.sync.model.builder.CategoryBuilder;
import com.samsung.android.scloud.sync.model.builder.IBuilder;
import com.samsung.android.scloud.sync.model.builder.MemoBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalOEMControl implements IOEMControl {
    private static String TAG = "InternalOEMControl";
    private static IOEMControl INSTANCE = new InternalOEMControl();
    /**
     * Filled only in the constructor and only read afterwards.
     */
    private HashMap<String, IBuilder> mBuilderMap = new HashMap<>();

    private InternalOEMControl() {
        // getModel results are cast to IInternalModel, so a model for either key that does not
        // implement it fails here with ClassCastException while the instance is being created.
        mBuilderMap.put("MEMO_DATA", new MemoBuilder((IInternalModel)ModelManager.getInstance().getModel("MEMO_DATA")));
        mBuilderMap.put("MEMO_CATE", new CategoryBuilder((IInternalModel)ModelManager.getInstance().getModel("MEMO_CATE")));
    }

    public static IOEMControl getInstance() {
        return INSTANCE;
    }

    @Override
    public List<SyncItem> prepareToSync(Context context, IModel model, List<String> keys,
            String accountType, String accountName) {
        LOG.i(TAG, "prepareToSync : " + model.getSourceKey());
        return mBuilderMap.get(model.getSourceKey()).prepareToSync(context, keys, accountType, accountName);
    }

    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, IModel model, String localId) {
        LOG.i(TAG, "getAttachmentFileInfo : " + model.getSourceKey());
        return mBuilderMap.get(model.getSourceKey()).getAttachmentFileInfo(context, localId);
    }

    @Override
    public boolean getLocalChange(Context context, IModel model, String localId,
            List<String> toUploadAttFileList, String filePath) {
        LOG.i(TAG, "getLocalChange : " + model.getSourceKey());
        return mBuilderMap.get(model.getSourceKey()).
                getLocalChange(context, localId, toUploadAttFileList, filePath);
    }

    @Override
    public String updateLocal(Context context, IModel model, SyncItem item,
            List<String> toDownloadAttFileList, List<String> toDeleteAttFileList, String filePath) {
        // Passes the builder's result straight back, so for a new item the returned id is the one
        // the builder assigned.
        return mBuilderMap.get(model.getSourceKey()).
                updateLocal(context, item, toDownloadAttFileList, toDeleteAttFileList, filePath);
    }

    @Override
    public boolean deleteLocal(Context context, IModel model, String localId) {
        LOG.i(TAG, "deleteLocal : " + model.getSourceKey());
        return mBuilderMap.get(model.getSourceKey()).deleteLocal(context, localId);
    }

    @Override
    public boolean complete(Context context, IModel model, SyncItem item) {
        LOG.i(TAG, "complete : " + model.getSourceKey());
        return mBuilderMap.get(model.getSourceKey()).complete(context, item);
    }
}
