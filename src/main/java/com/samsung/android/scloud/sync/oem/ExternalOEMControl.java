/*
 * Carries out each sync step for a data source held by another app, by calling that app's content
 * provider through ContentResolver.call on model.getOemContentUri() with a method name from
 * METHOD. Arguments go in and results come back as Bundles under the Key names, so both sides must
 * agree on those strings and on the array layouts. Files are exchanged by URI: the working
 * directory is passed as a content URI built by stripping the files-dir path from filePath. Every
 * step except getAttachmentFileInfo throws FAIL_FROM_OEM when the reply reports failure; one
 * instance is created eagerly.
 */
package com.samsung.android.scloud.sync.oem;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalOEMControl implements IOEMControl {
    private static final String TAG = "ExternalIOEMControl";
    private static IOEMControl INSTANCE = new ExternalOEMControl();

    private ExternalOEMControl() {
    }

    public static IOEMControl getInstance() {
        return INSTANCE;
    }

    /**
     * Method names the provider's call() must handle; renaming one breaks the exchange with it.
     */
    private interface METHOD {
        String PREPARE = "prepare";
        String GET_ATTACHMENT_INFO = "getAttachmentInfo";
        String UPLOAD = "upload";
        String DOWNLOAD = "download";
        String DELETE = "delete";
        String COMPLETE = "complete";
    }

    /**
     * Bundle keys shared with the provider, used for requests and replies alike.
     */
    private interface Key {
        String TO_UPLOAD_FILE_URI = "to_upload_file_uri";
        String TO_DOWNLOAD_FILE_URI = "to_download_file_uri";
        String ACCOUNT_TYPE = "account_type";
        String ACCOUNT_NAME = "account_name";
        String UPLOAD_FILE_LIST = "upload_file_list";
        String DOWNLOAD_FILE_LIST = "download_file_list";
        String DELETED_FILE_LIST = "deleted_file_list";
        String LOCAL_ID = "local_id";
        String SYNC_KEY = "sync_key";
        String TIMESTAMP = "timestamp";
        String DELETED = "deleted";
        String FILE_LIST = "file_list";
        String TIMESTAMP_LIST = "timestamp_list";
        String IS_SUCCESS = "is_success";
    }

    @Override
    public List<SyncItem> prepareToSync(Context context, IModel model, List<String> keys,
            String accountType, String accountName) {
        LOG.i(TAG, "prepareToSync : " + model.getSourceKey());
        Bundle input = new Bundle();
        // Keys are put only when the list is non-empty, so null and an empty list send the same
        // bundle.
        if (keys != null && !keys.isEmpty()) {
            input.putStringArray(Key.SYNC_KEY, keys.toArray(new String[keys.size()]));
        }
        // The account type sent is a fixed string, not the accountType argument.
        input.putString(Key.ACCOUNT_TYPE, "com.osp.app.signin");
        input.putString(Key.ACCOUNT_NAME, accountName);
        Bundle result = context.getContentResolver()
                .call(model.getOemContentUri(), METHOD.PREPARE, null, input);

        boolean isSuccess = result.getBoolean(Key.IS_SUCCESS);
        if (!isSuccess) {
            throw new PDMException(ResultCode.FAIL_FROM_OEM);
        }

        // The reply holds parallel arrays: entry i of localId, syncKey, timestamp and deleted
        // together describe one item. A missing localId array gives an empty list; the other
        // arrays must be at least as long.
        String[] localId = result.getStringArray(Key.LOCAL_ID);
        String[] syncKey = result.getStringArray(Key.SYNC_KEY);
        long[] timestamp = result.getLongArray(Key.TIMESTAMP);
        boolean[] deleted = result.getBooleanArray(Key.DELETED);

        List<SyncItem> items = new ArrayList<>();
        if (localId != null) {
            for (int i = 0; i < localId.length; i++) {
                items.add(new SyncItem(localId[i], syncKey[i], timestamp[i], deleted[i]));
            }
        }

        return items;
    }

    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, IModel model, String localId) {
        LOG.i(TAG, "getAttachmentFileInfo : " + model.getSourceKey());
        Bundle input = new Bundle();
        input.putString(Key.LOCAL_ID, localId);
        Bundle result = context.getContentResolver()
                .call(model.getOemContentUri(), METHOD.GET_ATTACHMENT_INFO, null, input);

        // fileList and timestampList are parallel; no IS_SUCCESS check is made, and a reply
        // without a file list yields an empty map.
        String[] fileList = result.getStringArray(Key.FILE_LIST);
        long[] timestampList = result.getLongArray(Key.TIMESTAMP_LIST);

        Map<String, Long> map = new HashMap<>();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                map.put(fileList[i], timestampList[i]);
            }
        }

        return map;
    }

    @Override
    public boolean getLocalChange(Context context, IModel model, String localId,
            List<String> toUploadAttFileList, String filePath) {
        LOG.i(TAG, "getLocalChange : " + model.getSourceKey());
        Bundle input = new Bundle();
        input.putString(Key.LOCAL_ID, localId);
        if (toUploadAttFileList != null && !toUploadAttFileList.isEmpty()) {
            input.putStringArray(Key.UPLOAD_FILE_LIST,
                    toUploadAttFileList.toArray(new String[toUploadAttFileList.size()]));
        }
        // With filePath <filesDir>/MEMO_DATA_7_ the provider receives the fixed sync authority
        // followed by /MEMO_DATA_7_.
        input.putString(Key.TO_UPLOAD_FILE_URI, "content://com.samsung.android.scloud.sync" + filePath
                .replace(context.getFilesDir().toString(), ""));

        boolean oemResult = context.getContentResolver()
                .call(model.getOemContentUri(), METHOD.UPLOAD, null, input)
                .getBoolean(Key.IS_SUCCESS);
        if (!oemResult) {
            throw new PDMException(ResultCode.FAIL_FROM_OEM);
        }
        return oemResult;
    }

    @Override
    public String updateLocal(Context context, IModel model, SyncItem item,
            List<String> toDownloadAttFileList, List<String> toDeleteAttFileList, String filePath) {
        LOG.i(TAG, "getLocalChange : " + model.getSourceKey());
        Bundle input = new Bundle();
        input.putString(Key.LOCAL_ID, item.getLocalId());
        input.putString(Key.SYNC_KEY, item.getSyncKey());
        if (toDownloadAttFileList != null && !toDownloadAttFileList.isEmpty()) {
            input.putStringArray(Key.DOWNLOAD_FILE_LIST,
                    toDownloadAttFileList.toArray(new String[toDownloadAttFileList.size()]));
        }
        if (toDeleteAttFileList != null && !toDeleteAttFileList.isEmpty()) {
            input.putStringArray(Key.DELETED_FILE_LIST,
                    toDeleteAttFileList.toArray(new String[toDeleteAttFileList.size()]));
        }
        input.putString(Key.TO_DOWNLOAD_FILE_URI, "content://com.samsung.android.scloud.sync" + filePath
                .replace(context.getFilesDir().toString(), ""));

        // Success for this step is a non-null local_id in the reply, which is returned as the
        // item's local id; no IS_SUCCESS flag is read.
        String oemResult = context.getContentResolver()
                .call(model.getOemContentUri(), METHOD.DOWNLOAD, null, input)
                .getString(Key.LOCAL_ID);
        if (oemResult == null) {
            throw new PDMException(ResultCode.FAIL_FROM_OEM);
        }
        return oemResult;
    }

    @Override
    public boolean deleteLocal(Context context, IModel model, String localId) {
        LOG.i(TAG, "getLocalChange : " + model.getSourceKey());
        Bundle input = new Bundle();
        input.putString(Key.LOCAL_ID, localId);

        // A false or missing IS_SUCCESS both read as false and fail the step.
        boolean oemResult = context.getContentResolver()
                .call(model.getOemContentUri(), METHOD.DELETE, null, input)
                .getBoolean(Key.IS_SUCCESS);
        if (!oemResult) {
            throw new PDMException(ResultCode.FAIL_FROM_OEM);
        }
        return oemResult;
    }

    @Override
    public boolean complete(Context context, IModel model, SyncItem item) {
        LOG.i(TAG, "getLocalChange : " + model.getSourceKey() + ", " + item);
        Bundle input = new Bundle();
        input.putString(Key.LOCAL_ID, item.getLocalId());
        // The sync key is sent only for a new item; for an existing one the key is put as null.
        input.putString(Key.SYNC_KEY, item.isNew()?item.getSyncKey():null);

        boolean oemResult = context.getContentResolver()
                .call(model.getOemContentUri(), METHOD.COMPLETE, null, input)
                .getBoolean(Key.IS_SUCCESS);
        if (!oemResult) {
            throw new PDMException(ResultCode.FAIL_FROM_OEM);
        }
        return oemResult;
    }
}
