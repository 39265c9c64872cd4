/*
 * Parses a server reply, held as a JSON string, into a response code and a single key-value item
 * taken from its metadata array. Each array entry builds a new RecordORSItem that replaces the
 * previous one, so only the last entry is kept; with no metadata the item stays as it was.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ORSResponse extends AbstractJSON {
    
    private static final String RCODE = "rcode";
    private static final String VALUE = "value";
    private static final String KEY = "key";
    private static final String METADATA = "metadata";
    
    private int mResponseCode;
    private RecordORSItem mORSResponse;
    
    @Override
    public void clear() {
        // Unlike KVSResponse, clear() resets the code to 0, and it sets the item to null.
        mResponseCode = 0;
        mORSResponse = null;
    }
    
    public int getResponseCode() {
        return mResponseCode;
    }
    
    public RecordORSItem getORSResponse() {
        return mORSResponse;
    }    
    
    @Override
    public void fromJSON(Object obj) throws JSONException {
        // Parsing the response message from server
        JSONObject json = new JSONObject((String) obj);
        if (json.has(RCODE)) {
            mResponseCode = json.optInt(RCODE);
        }
        if (!json.has(METADATA)) {
            return;
        }
        JSONArray dataitemarray = json.getJSONArray(METADATA);
        for (int i = 0; i < dataitemarray.length(); i++) {
            JSONObject entry = dataitemarray.getJSONObject(i);
            
            String key = entry.optString(KEY);
            String value = entry.optString(VALUE);
            
            // For metadata [{key:a,value:1},{key:b,value:2}] only the b item survives.
            mORSResponse = new RecordORSItem(key, value);
       
        }
        
    }
    
    @Override
    public Object toJSON() throws JSONException {
        return null;
    }
    
}
