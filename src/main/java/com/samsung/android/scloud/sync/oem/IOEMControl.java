/*
 * Defines the per-item sync steps a data source must support: prepareToSync lists the items to
 * sync, getAttachmentFileInfo gives each item's attachment sync values, getLocalChange and
 * updateLocal move an item and its attachment files through a working-directory prefix filePath in
 * each direction, deleteLocal removes an item and complete marks it finished.
 */
package com.samsung.android.scloud.sync.oem;

import android.content.Context;

import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IModel;

import java.util.List;
import java.util.Map;

public interface IOEMControl {
    List<SyncItem> prepareToSync(Context context, IModel model, List<String> keys, String accountType, String accountName);

    Map<String, Long> getAttachmentFileInfo(Context context, IModel model, String localId);

    boolean getLocalChange(Context context, IModel model, String localId,
            List<String> toUploadAttFileList, String filePath);

    String updateLocal(Context context, IModel model, SyncItem item,
            List<String> toDownloadAttFileList, List<String> toDeleteAttFileList, String filePath);

    boolean deleteLocal(Context context, IModel model, String localId);

    boolean complete(Context context, IModel model, SyncItem item);
}
