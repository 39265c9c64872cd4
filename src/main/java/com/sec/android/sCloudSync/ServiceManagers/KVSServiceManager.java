/*
 * Client for the server's key-value record API and its cloud session calls. Each request method
 * follows one pattern. It fetches the base URL from the AuthManager and fails with AUTHENTICATION
 * if there is none. It appends a path and the auth query parameters for this cid, then adds the
 * ctid and any call-specific parameters. It records the API code with setLastApi (serviceEnd skips
 * this step) and sends the request through handleRequest. Every request fills and returns the same
 * KVSResponse instance, so a caller must read one result before making the next call. The session
 * methods report the recorded API code and outcome back to the server in the result parameter.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import static com.sec.android.sCloudSync.ServiceManagers.KVSConstants.*;

import android.content.Context;
import android.os.Build;

import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SyncConstants.REQUEST_TYPE;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KVSServiceManager extends AbstractServiceManager implements IRecordServiceManager {

    private static final String TAG = "KVSServiceManager";
    /**
     * One response object reused by every request. handleRequest clears it before filling, so each
     * call overwrites the previous result.
     */
    KVSResponse mKVSResponse = null;
    private static final String DETAIL = "; sw=" + Build.VERSION.RELEASE + "; android=" + Build.VERSION.SDK_INT + "; DataSync=5.1.5";
    
    /**
     * Built from the device model and display build strings followed by DETAIL, giving the form
     * "model; display; sw=release; android=sdk; DataSync=...".
     */
    private static final String USER_AGENT = Build.MODEL + "; " + Build.DISPLAY + KVSServiceManager.DETAIL;
    private static final String APP_ID_HEADER = "x-sc-appid";
    private static final String APP_ID = "YOUR_APP_ID";
    
    /**
     * Registers itself as the NetworkClient's service API helper, so the client has access to
     * getUserAgent and addHeaderForApi.
     */
    public KVSServiceManager(Context context,String cid, ICloudServiceManager cloudMgr) {
        super(context,cid, cloudMgr);
        mKVSResponse = new KVSResponse(context);
        mNetClient.setServiceApiHelper(this);
    }
    

    /**
     * Sends the JSON of each record as one array in a POST body. A null list sends nothing and
     * returns null, while an empty list posts "[]". A record whose toJSON fails aborts the whole
     * batch with CODE.JSON before any request is made.
     */
    @Override
    public KVSResponse deleteItems(List<RecordBase> recordBaseList) throws SyncException {
        JSONArray kvsDeleteItems = null;
        JSONObject deleteObject = null;
        if (recordBaseList != null) {
        	String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
            if (baseUrl == null) {
                LOG.f(TAG, "There is NO Base URL.");
                throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }
            StringBuilder url = new StringBuilder(baseUrl);

            // Write calls use the put-style auth parameters, while reads use getGetApiParams.
            url.append(DELETE);
            url.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
            UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
            
            Iterator<RecordBase> it = recordBaseList.iterator();
            kvsDeleteItems = new JSONArray();
            while (it.hasNext()) {
                RecordBase recordItem = it.next();
                try {
                    deleteObject = (JSONObject) recordItem.toJSON();
                } catch (JSONException e) {
                    LOG.f(TAG, "JSON PARSER Exception");
                    throw new SyncException(Exceptions.CODE.JSON);
                }
                kvsDeleteItems.put(deleteObject);
            }
            // Recorded before sending so that a later servicePrepare or serviceEnd reports this
            // call even if the request throws.
            mCloudServiceManager.setLastApi(API.KVS.DELETE);
            handleRequest(REQUEST_TYPE.REQUEST_POST, url.toString(), mKVSResponse, kvsDeleteItems.toString(), API.KVS.DELETE);
            return mKVSResponse;
        }
        return null;
    }

    /**
     * Same flow as deleteItems but with the set path. For example, two records produce the body
     * [{...},{...}] in list order.
     */
    @Override
    public KVSResponse setItems(List<RecordSetItem> recordDataList) throws SyncException {
        JSONArray kvsSetItems = null;
        JSONObject setObject = null;
        if (recordDataList != null) {
        	String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
            if (baseUrl == null) {
                LOG.f(TAG, "There is NO Base URL.");
                throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }
            StringBuilder url = new StringBuilder(baseUrl);
            url.append(SET);
            url.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
            UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
            Iterator<RecordSetItem> it = recordDataList.iterator();
            kvsSetItems = new JSONArray();
            LOG.i(TAG, "RecordDataItem Size = " + recordDataList.size());
            while (it.hasNext()) {
                RecordSetItem recordItem = it.next();
                try {
                    setObject = (JSONObject) recordItem.toJSON();
                } catch (JSONException e) {
                    LOG.f(TAG, "JSON PARSER Exception");
                    throw new SyncException(Exceptions.CODE.JSON);
                }
                kvsSetItems.put(setObject);
            }
            mCloudServiceManager.setLastApi(API.KVS.SET);
            handleRequest(REQUEST_TYPE.REQUEST_POST, url.toString(), mKVSResponse, kvsSetItems.toString(), API.KVS.SET);
            return mKVSResponse;
        }
        return null;
    }

    /**
     * Each key becomes its own key parameter, so keys a and b yield ...&key=a&key=b, and an empty
     * list sends the request with no key. Keys are appended as given, without encoding, so they
     * must already be valid in a URL.
     */
    @Override
    public KVSResponse getItems(List<String> keyIds) throws SyncException {
        Iterator<String> it = null;
        String Key = null;
    	String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        if (baseUrl == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(ITEM);
        url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
        UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
        it = keyIds.iterator();

        while (it.hasNext()) {
            Key = it.next();
            url.append("&key=");
            url.append(Key);
        }
        mCloudServiceManager.setLastApi(API.KVS.ITEM);
        handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.KVS.ITEM);
        return mKVSResponse;
    }

    /**
     * Pages keys with the URL base + /kvs/keys? + get params + &start=startKey&count=itemCount,
     * followed by the ctid. A null startKey is appended as the text "null".
     */
    @Override
    public KVSResponse getKeys(String startKey, int itemCount) throws SyncException {
    	String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        if (baseUrl == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(GETKEYS);
        url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
        url.append(START);
        url.append(startKey);
        url.append(COUNT);
        url.append(itemCount);
        UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
        mCloudServiceManager.setLastApi(API.KVS.KEYS);
        handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.KVS.KEYS);
        return mKVSResponse;
    }

    /**
     * The key parameter is added only for a non-empty synckey and sits between start_timestamp and
     * count. For example, timestamp 100, key k and count 50 give
     * ...&start_timestamp=100&key=k&count=50.
     */
    @Override
    public KVSResponse getUpdates(String startTimeStamp, String synckey, int itemCount) throws SyncException {
    	String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        if (baseUrl == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(UPDATE);
        url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
        url.append(START_TIMESTAMP);
        url.append(startTimeStamp);
        if (synckey != null && !synckey.equals("")) {
            url.append("&key=");
            url.append(synckey);
        }
        url.append(COUNT);
        url.append(itemCount);
        UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
        mCloudServiceManager.setLastApi(API.KVS.UPDATES);
        handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.KVS.UPDATES);
        return mKVSResponse;
    }

    /**
     * Returns the server timestamp only when the response code is 0. Any other code is logged and
     * 0 is returned, while HTTP-level failures still throw from handleRequest.
     */
    @Override
    public long getServerTimeStamp() throws SyncException {
        String baseUrl  = mCloudServiceManager.getAuthManager().getBaseUrl();
            if(baseUrl == null){
                LOG.f(TAG,"There is NO Base URL.");
                 throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }
        StringBuilder url = new  StringBuilder(baseUrl);
            url.append(TIMESTAMP);
            url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
            UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
            mCloudServiceManager.setLastApi(API.KVS.TIMESTAMP);
            handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.KVS.TIMESTAMP);
            long serverTimeStamp = 0;
            if(mKVSResponse !=  null){
                int rcode = mKVSResponse.getResponseCode();
                if(rcode == 0){
                  serverTimeStamp = mKVSResponse.getServerTimeStamp();
                  LOG.i(TAG," The server time stamp received is "+serverTimeStamp);
                }else{
                    LOG.i(TAG,"There was an error in the request.Error Response code obtained"+rcode);
                }
            }
       return serverTimeStamp;
    }

    /**
     * Adds the fixed app id header to each request it is given.
     */
    @Override
    public void addHeaderForApi(HttpUriRequest request) {
        request.addHeader(APP_ID_HEADER, APP_ID); 
    }

    @Override
    public String getUserAgent() {
        return USER_AGENT;
    }
        /**
         * Reports the outcome of the last call. The result value is the last API code, then r or
         * e, then errandRecode; for example, last API 216 with success and code 0 gives 216r0. The
         * request fails with AUTHENTICATION if either the base URL or the client device id is
         * missing. The trigger sent is SYNC_SELF.
         */
        public KVSResponse servicePrepare(String trigger,boolean isSuccess,String errandRecode) throws SyncException{
            String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
            String cdid = AppTool.getClientDeviceId(mContext);
            if (cdid == null || baseUrl == null) {
                LOG.f(TAG, "There is NO Base URL.");
                throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }        
            StringBuilder url  = new StringBuilder(baseUrl);
            url.append(CLOUD_PREPARE);
            url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
            UriTool.addUriParameter(url, CDID, cdid);
            UriTool.addUriParameter(url, DID, mCloudServiceManager.getAuthManager().getDeviceID());
            UriTool.addUriParameter(url, TRIGGER, SYNC_SELF);
            UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
            // Read before the setLastApi call below replaces the value with PREPARE.
            UriTool.addUriParameter(url, RESULT,  mCloudServiceManager.getLastApi()+ (isSuccess?RESULT_RCODE:RESULT_ERROR)+errandRecode);
            mCloudServiceManager.setLastApi(API.CLOUD.PREPARE);
            handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.CLOUD.PREPARE);
            return mKVSResponse;
        }
        
        /**
         * Opens a session, sending the given trigger with the cdid, the did and the current ctid.
         * Afterwards the recorded last API is START.
         */
        public KVSResponse serviceStart(String trigger) throws SyncException {
            String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
            String cdid =  AppTool.getClientDeviceId(mContext);
            if (baseUrl == null || cdid==null) {
                LOG.f(TAG, "There is NO Base URL. or deviceId");
                throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }
            StringBuilder url = new StringBuilder(baseUrl);
            url.append(CLOUD_START);
            url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
            UriTool.addUriParameter(url, CDID, cdid);
            UriTool.addUriParameter(url, DID, mCloudServiceManager.getAuthManager().getDeviceID());
            UriTool.addUriParameter(url, TRIGGER, trigger);
            UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
            mCloudServiceManager.setLastApi(API.CLOUD.START);
            handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.CLOUD.START);
            return mKVSResponse;
        }
        
        /**
         * Ends the session and reports a result built the same way as in servicePrepare. It does
         * not call setLastApi, so the reported code is whatever the previous request recorded.
         */
        public KVSResponse serviceEnd(boolean isSuccess,String errandRecode) throws SyncException{
            String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
            String cdid =  AppTool.getClientDeviceId(mContext);
            if (baseUrl == null || cdid ==null) {
                LOG.f(TAG, "There is NO Base URL. or devideId");
                throw new SyncException(Exceptions.CODE.AUTHENTICATION);
            }        
            StringBuilder url = new StringBuilder(baseUrl);
            url.append(CLOUD_END);
            url.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
            UriTool.addUriParameter(url, CDID, cdid);
            UriTool.addUriParameter(url, DID, mCloudServiceManager.getAuthManager().getDeviceID());
            UriTool.addUriParameter(url, CTID, mCloudServiceManager.getCtid());
            UriTool.addUriParameter(url, RESULT, mCloudServiceManager.getLastApi()+ (isSuccess?RESULT_RCODE:RESULT_ERROR)+errandRecode);
            handleRequest(REQUEST_TYPE.REQUEST_GET, url.toString(), mKVSResponse, API.CLOUD.END);
            return mKVSResponse;
        }

}
