/*
 * Per-key result from the server, made of key and timestamp plus an integer result code, built by
 * KVSResponse for list entries carrying rcode.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItemResponse extends RecordBase {
    
    private static final String RCODE = "rcode";
    private int mRcode;
    
    public int getRcode() {
        return mRcode;
    }
    
    public RecordItemResponse(String key, Long timeStamp, int rcode) {
        super(key, timeStamp);
        mRcode = rcode;
    }
    
    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
        // When rcode is missing, the code keeps its value from the constructor.
        if (json.has(RCODE)) {
            mRcode = json.optInt(RCODE);
        }     
    }
    
    /**
     * Writes rcode after the base fields, so a null key or timestamp still throws.
     */
    public Object toJSON() throws JSONException {
        JSONObject json = (JSONObject) super.toJSON();
        json.put(RCODE, mRcode);
        return json;
    }
}
