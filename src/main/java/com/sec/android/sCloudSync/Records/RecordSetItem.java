/*
 * Record with key, timestamp and a string value but no deleted flag; its value can be replaced
 * with setValue before writing.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordSetItem extends RecordBase {
    
    private static final String VALUE = "value";
    
    String mValue;
    
    public String getValue() {
        return mValue;
    }
    
    public void setValue(String  value) {
        mValue = value;
    }
    public RecordSetItem(String key, Long timeStamp, String strValue) {
        super(key, timeStamp);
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
        
        // Key and timestamp must be non-null, but a null value just leaves the value field out, so
        // {key:a, timestamp:5} is valid output.
        JSONObject json = (JSONObject) super.toJSON();
       
        json.put(VALUE, mValue);
        
        return json;
    }
    
}
