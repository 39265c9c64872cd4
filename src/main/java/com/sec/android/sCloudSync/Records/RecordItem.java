/*
 * Record carrying key, timestamp, deleted flag and a string value, the form KVSResponse builds
 * from list entries that have a value.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItem extends RecordBaseKeyItem {
    
    private static final String VALUE = "value";
    
    String mValue;

    public String getValue() {
        return mValue;
    }
    public RecordItem(String key, Long timeStamp, String strValue, boolean deleted) {
        super(key, timeStamp, deleted);
        mValue = strValue;
        }
    
    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
      
        if(json.has(VALUE)){
            mValue= json.optString(VALUE);
        }
    }
    public Object toJSON() throws JSONException {        
        JSONObject json = (JSONObject) super.toJSON();
        // org.json drops the key when the value is null, so a null mValue produces no value field.
        json.put(VALUE, mValue);
        return json;
    }
}
