/*
 * Plain key and string value pair read from and written to a JSONObject, standing apart from the
 * timestamped records. ORSResponse builds it from metadata entries.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordORSItem extends AbstractJSON {
    private static final String KEY = "key";
    private static final String VALUE = "value";
    
    String mKey;
    
    String mValue;
    
    public String getKEY() {
        return mKey;
    }
    
    public String getValue() {
        return mValue;
    }
    
    public RecordORSItem(String key, String value) {
        mKey = key;
        mValue = value;
    }
    
    @Override
    public void fromJSON(Object obj) throws JSONException {   
            // Fields absent from the JSONObject keep their constructor values.
            JSONObject json = (JSONObject) obj;
            if (json.has(KEY)) {
                mKey = json.optString(KEY);
            }
            if (json.has(VALUE)) {
                mValue= json.optString(VALUE);
            }    
    }
    
    public Object toJSON() throws JSONException {
        
        // Both fields are required, so an item missing either one cannot be written and throws
        // instead of producing a partial object.
        if (mKey == null || mValue == null) {
            // Input parsing error
            throw new JSONException("RecordORSItem :Input parsing error");
        }
        
        JSONObject json = new JSONObject();
        json.put(KEY, mKey);
        json.put(VALUE, mValue);
        return json;
    }
    
    @Override
    public void clear() {
    }    
    
}
