/*
 * Holds one key-value store entry as plain mutable state: an id, a deleted flag, a timestamp, a
 * string value and a size, with no JSON handling.
 */
package com.sec.android.sCloudSync.Records;

public class KVSItem {
    
    private long mId;
    
    private boolean mDeleted;
    
    private long mTimeStamp;
    
    private String mValue;
    
    private long mSize;
    
    /**
     * Marks an unset item with id -1 and size -1; mTimeStamp keeps Java's default of 0 because it
     * is not assigned here.
     */
    public KVSItem() {
        mId = -1;
        mDeleted = false;
        mValue = null;
        mSize = -1;
    }
    
    public KVSItem(long id, boolean bDeleted, long timestamp, String value, long nSize) {
        mId = id;
        mDeleted = bDeleted;
        mTimeStamp = timestamp;
        mValue = value;
        mSize = nSize;
    }
    
    public long getID() {
        return mId;
    }
    
    public void setID(long id) {
        mId = id;
    }
    
    public boolean isDeleted() {
        return mDeleted;
    }
    
    public long getTimeStamp() {
        return mTimeStamp;
    }
    
    public void setTimeStamp(long timestamp) {
        mTimeStamp = timestamp;
    }
    
    public String getValue() {
        return mValue;
    }
    
    public void setValue(String value) {
        mValue = value;
    }
    
    public long getSize() {
        return mSize;
    }
    
}
