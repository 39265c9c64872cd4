/*
 * Contract for a key-value record client. It covers batch delete and set of records, fetching
 * items by key, paging keys and updates from a start point with a count, reading the server clock
 * and closing. It also supplies a user agent and headers through IPDMServiceApiHelper.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.List;

public interface IRecordServiceManager extends IPDMServiceApiHelper {
    public KVSResponse deleteItems(List<RecordBase> deletedRecord) throws SyncException;

    public KVSResponse setItems(List<RecordSetItem> recordDataList) throws SyncException;
    
    public KVSResponse getItems(List<String> keyIds) throws SyncException;
    
    public KVSResponse getUpdates(String startTimeStamp, String synckey, int itemCount) throws SyncException;
    public KVSResponse getKeys(String startKey, int itemCount) throws SyncException;
    public long getServerTimeStamp() throws SyncException;
    public void close();
}
