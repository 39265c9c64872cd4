/*
 * Parses a key-value server reply, held as a JSON string, into status fields and three record
 * lists. fromJSON reads rcode, rmsg, maxTimestamp, nextKey and serverTimestamp, broadcasts a quota
 * warning through the stored Context when storageinfo is present, then sorts each list entry into
 * item responses, full items or key details. fromJSON overwrites only the fields the reply
 * contains and appends to the lists, so clear() must run between replies to keep earlier data out.
 * The getters hand out the live lists, not copies.
 */
package com.sec.android.sCloudSync.Records;

import android.content.Context;
import android.content.Intent;

import com.sec.android.sCloudSync.Util.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KVSResponse extends AbstractJSON {
    
    private static final String TAG = "KVSResponse";
    
    private static final String RCODE = "rcode";
    private static final String RMSG = "rmsg";
    private static final String VALUE = "value";
    private static final String KEY = "key";
    private static final String MAX_TIMESTAMP = "maxTimestamp";
    private static final String NEXTKEY = "nextKey";
    private static final String SIZE = "size";
    private static final String TIMESTAMP = "timestamp";
    private static final String DELETED = "deleted";
    private static final String SERVER_TIMESTAMP = "serverTimestamp";
    // JSON for storage/quota
    private static final String STORAGEINFO = "storageinfo";
    private static final String QUOTA = "quota";
    private static final String USAGE = "usage";
    private static final String AVAILABLE = "available";
    private static final String LEVEL = "level";
    
    private static final String LIST = "list";
    
    private String mMaxTimeStamp = null;
    private String mNextKey = null;
    /**
     * Holds Java's default 0 until clear() sets it to -1 or a reply sets rcode.
     */
    private int mResponseCode;
    private long mServerTimeStamp;
    private String mResultMessage = null;
    
    private final List<RecordItemResponse> mItemResponseList = new ArrayList<RecordItemResponse>();
    private final List<RecordItem> mItemDetailsList = new ArrayList<RecordItem>();
    private final List<RecordKey> mKeyDetailList = new ArrayList<RecordKey>();
    /**
     * Used only by notifyQuota to send the quota broadcast.
     */
    private Context mContext;
    
    /**
     * A response code of -1 means none was parsed.
     */
    @Override
    public void clear() {
        mMaxTimeStamp = null;
        mNextKey = null;
        mResponseCode = -1;
        mServerTimeStamp = 0L;
        mResultMessage = null;
        mItemResponseList.clear();
        mItemDetailsList.clear();
        mKeyDetailList.clear();
    }
    
    public int getResponseCode() {
        return mResponseCode;
    }
    
    /**
     * 0 until a reply sets serverTimestamp, and again after clear().
     */
    public long getServerTimeStamp() {
        return mServerTimeStamp;
    }
    
    public String getResultMessage() {
        return mResultMessage;
    }
    
    public String getMaxTimeStamp() {
        return mMaxTimeStamp;
    }
    
    public String getNextKey() {
        return mNextKey;
    }
    
    public List<RecordItem> getItemDetailsList() {
        return mItemDetailsList;
    }
    
    public List<RecordItemResponse> getItemResponseList() {
        return mItemResponseList;
    }
    
    public List<RecordKey> getKeyDetailList() {
        return mKeyDetailList;
    }
    
    /**
     * The Context must be set here because neither clear() nor fromJSON replaces it.
     */
    public KVSResponse(Context context) {
        mContext = context;
    }
    
    @Override
    /**
     * Populate the Records from the JSON obtained as a response from the Server.
     */
    public void fromJSON(Object obj) throws JSONException {
        // Parsing JSON response from server, including response code and message
        JSONObject json = new JSONObject((String) obj);
        if (json.has(RCODE)) {
            mResponseCode = json.optInt(RCODE);
        }
        
        if (json.has(RMSG)) {
            mResultMessage = json.optString(RMSG);
        }
        
        if (json.has(MAX_TIMESTAMP)) {
            mMaxTimeStamp = json.optString(MAX_TIMESTAMP);
        }
        
        if (json.has(NEXTKEY)) {
            mNextKey = json.optString(NEXTKEY);
        }
        
        if (json.has(SERVER_TIMESTAMP)) {
            // serverTimestamp is read as text and then parsed, so a non-numeric value throws
            // NumberFormatException rather than JSONException.
            mServerTimeStamp = Long.parseLong(json.optString(SERVER_TIMESTAMP));
        }
        
        // parsing quota status
        if (json.has(STORAGEINFO)) {
            JSONObject storageJson = json.getJSONObject(STORAGEINFO);
            // The broadcast is sent before the list is parsed, so it goes out even if a later
            // entry fails to parse.
            notifyQuota(storageJson);
        }
        
        // Without a list the three lists stay as they were, which after clear() means empty.
        if (!json.has(LIST)) {
            return;
        }
        JSONArray dataitemarray = json.getJSONArray(LIST);
        
        for (int i = 0; i < dataitemarray.length(); i++) {
            JSONObject entry = dataitemarray.getJSONObject(i);
            
            // optLong yields 0 when an entry has no timestamp.
            Long timestamp = entry.optLong(TIMESTAMP);
            String key = entry.optString(KEY);
            
            // One entry can feed several lists: rcode makes a RecordItemResponse, value makes a
            // RecordItem and size makes a RecordKey. For example {key:a, timestamp:5, value:x,
            // size:3} adds a RecordItem and a RecordKey but no response.
            if (entry.has(RCODE)) {
                int retcode = entry.optInt(RCODE);
                mItemResponseList.add(new RecordItemResponse(key, timestamp,retcode));
            } 
          
            // deleted falls back to false when the entry has no deleted field, because optBoolean
            // defaults to false.
            boolean deleted=false;
            if (entry.has(VALUE)) {
                deleted = entry.optBoolean(DELETED);
                String value = entry.optString(VALUE);
                mItemDetailsList.add(new RecordItem(key, timestamp, value, deleted));
            }
            
            if (entry.has(SIZE)) {
                deleted = entry.optBoolean(DELETED);
                long size = entry.optLong(SIZE);
                mKeyDetailList.add(new RecordKey(key, timestamp, size, deleted));
            }
            
        }
    }
    
    /**
     * Copies level, quota, usage and available from storageinfo into a QUOTA_WARNING broadcast as
     * strings; any field missing from storageinfo is sent as optString's default.
     */
    private void notifyQuota(JSONObject storageJson) {
        Intent quotaIntent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_WARNING");
        LOG.f(TAG, "Quota warning recieved. Available= :-" + storageJson.optString(AVAILABLE));
        quotaIntent.putExtra(LEVEL, storageJson.optString(LEVEL));
        quotaIntent.putExtra(QUOTA, storageJson.optString(QUOTA));
        quotaIntent.putExtra(USAGE, storageJson.optString(USAGE));
        quotaIntent.putExtra(AVAILABLE, storageJson.optString(AVAILABLE));
        mContext.sendBroadcast(quotaIntent);
    }
    
    @Override
    public Object toJSON() throws JSONException {
        return null;
    }
    
}
