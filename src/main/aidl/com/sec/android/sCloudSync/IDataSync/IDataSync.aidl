package com.sec.android.sCloudSync.IDataSync;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;

interface IDataSync {
    DataSyncResult performSync(String account, String authority, in DataSyncResult result);
    void cancelSync();
}
