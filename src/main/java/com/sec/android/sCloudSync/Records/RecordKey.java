/*
 * Key listing entry made of key, timestamp and deleted flag plus a size, built by KVSResponse for
 * list entries carrying size.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordKey extends RecordBaseKeyItem {
    
    private static final String SIZE = "size";
    
    long mSize;
    
    public long getSize() {
        return mSize;
    }
    
    /**
     * size is a primitive long, so unlike the timestamp it is never null and toJSON always writes
     * it.
     */
    public RecordKey(String key, Long timeStamp, long size, boolean deleted) {
        super(key, timeStamp, deleted);
        mSize = size;
    }
    
    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
        if (json.has(SIZE)) {
            mSize = json.optLong(SIZE);
        }       
    }
    
    public Object toJSON() throws JSONException {  
        JSONObject json = (JSONObject) super.toJSON();
        json.put(SIZE, mSize);
        return json;
    }
    
}
