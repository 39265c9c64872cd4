/*
 * Adds a deleted flag to the key and timestamp record, read and written under the deleted field
 * after the base fields.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBaseKeyItem extends RecordBase {
    
    private static final String DELETED = "deleted";
    
    boolean mDeleted;
    
    public boolean isDeleted() {
        return mDeleted;
    }
    
    public RecordBaseKeyItem(String key, Long timeStamp, boolean deleted) {
        super(key, timeStamp);
        mDeleted = deleted;
    }
    
    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
      
        if(json.has(DELETED)){
            mDeleted= json.optBoolean(DELETED);
        }
        
    }
    
    /**
     * Base toJSON throws first when key or timestamp is null; otherwise key a, timestamp 5 and
     * deleted true give {key:a, timestamp:5, deleted:true}.
     */
    public Object toJSON() throws JSONException {
           
        JSONObject json = (JSONObject) super.toJSON();
        json.put(DELETED, mDeleted);

        return json;
    }
    
}
