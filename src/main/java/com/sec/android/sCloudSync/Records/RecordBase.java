/*
 * Base record with a string key and a boxed Long timestamp, read from and written to a JSONObject.
 * Subclasses call super.fromJSON and super.toJSON first and then add their own field, so these
 * checks apply to them too.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the records carrying a key and a timestamp.
 */
public class RecordBase extends AbstractJSON {
    
    protected static final String KEY = "key";
    protected static final String TIMESTAMP = "timestamp";
    
    protected String mKey;
    protected Long mTimeStamp;
    
   
    public String getKEY() {
        return mKey;
    }
    
    public Long getTimeStamp() {
        return mTimeStamp;
    }
    
    public RecordBase(String key, Long timeStamp) {
        mKey = key;
        mTimeStamp = timeStamp;
    }
        
    @Override
    public void fromJSON(Object obj) throws JSONException {
        // Takes a JSONObject, not a String as the response classes do; fields absent from it keep
        // their current values.
        JSONObject json = (JSONObject) obj;
        
        if (json.has(KEY)) {
            mKey = json.optString(KEY);
        }
        
        if (json.has(TIMESTAMP)) {
            mTimeStamp = json.optLong(TIMESTAMP);
        }
    }
    
    public Object toJSON() throws JSONException {
        if (mKey == null || mTimeStamp == null) {
            // Input parsing error
            throw new JSONException("RecordItemWithResponse :Input parsing error");
        }
        
        JSONObject json = new JSONObject();
        json.put(KEY, mKey);
        json.put(TIMESTAMP, mTimeStamp);
        return json;
    }

    @Override
    public void clear() {
    }
    
}
