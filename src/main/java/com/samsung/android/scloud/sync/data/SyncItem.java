/*
 * Holds one record's sync state as the sync code passes it around: the local row id, the
 * server-side sync key, a millisecond timestamp, a deleted flag and an optional list of attachment
 * file paths. A record counts as new when it has no sync key yet, either because the first
 * constructor got a null key or because the insert constructor was used. Builders read that new
 * flag to choose between inserting and updating the local row.
 */
package com.samsung.android.scloud.sync.data;

import java.util.ArrayList;
import java.util.List;

public class SyncItem {
    private String localId;
    private String syncKey;
    private long timeStamp;
    private boolean deleted;
    private boolean isNew;
    private List<String> fileList;

    public SyncItem(String localId, String syncKey, long timeStamp,
                    boolean deleted) {
        this.localId = localId;
        this.syncKey = syncKey;
        this.timeStamp = timeStamp;
        this.deleted = deleted;

        // A null sync key means the server has never seen this record, so it is marked new.
        if (syncKey == null) {
            isNew = true;
        }
    }

    /* for Insert */
    public SyncItem(String syncKey, long timeStamp,
                    boolean deleted) {
        this.syncKey = syncKey;
        this.timeStamp = timeStamp;
        this.deleted = deleted;
        isNew = true;
    }

    /**
     * The list is created lazily, so getFileList returns null until the first path is added;
     * hasFile treats null and empty the same way.
     */
    public void addFilePath(String file) {
        if (fileList == null) {
            fileList = new ArrayList<>();
        }
        fileList.add(file);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    // Pads shorter values to a 13-digit (millisecond) timestamp
    public void setTimeStamp(long timeStamp) {
        // Counts decimal digits and scales up by powers of ten; e.g. 1700000000 has 10 digits, so
        // diff is 3 and the stored value becomes 1700000000000.
        int diff = 13 - String.valueOf(timeStamp).length();
        if (diff > 0) {
            this.timeStamp = (long) ((double) timeStamp * Math.pow(10, diff));
        } else {
            this.timeStamp = timeStamp;
        }
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Setting a key does not clear isNew, so complete still treats an item that started without a
     * key as new.
     */
    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public String getLocalId() {
        return localId;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public boolean hasFile() {
        return (fileList != null && fileList.size() > 0) ? true : false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SyncItem");
        sb.append(" - localId : ").append(localId);
        sb.append(", syncKey : ").append(syncKey);
        sb.append(", timeStamp : ").append(timeStamp);
        sb.append(", deleted : ").append(deleted);
        sb.append(", isNew : ").append(isNew);
        return sb.toString();
    }
}
