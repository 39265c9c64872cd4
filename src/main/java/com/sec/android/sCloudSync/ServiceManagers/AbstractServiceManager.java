/*
 * Base class for the cloud service managers. It holds the client id, an optional client device id,
 * the owning ICloudServiceManager and its own NetworkClient, and it routes its HTTP calls through
 * handleRequest. A subclass builds a URL, picks a request type and passes in a reusable
 * AbstractJSON, which handleRequest clears and refills from the response body. Requests are
 * serialized on mNetClient. close() sets the cancel flag and closes the client, so a pending
 * request that gets no response ends as SYNC_CANCELLED. Transport, status and parse failures all
 * surface as a SyncException carrying a code.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import android.content.Context;

import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SyncConstants.REQUEST_TYPE;
import com.sec.android.sCloudSync.NetworkUtils.NetworkClient;
import com.sec.android.sCloudSync.NetworkUtils.NetworkResponse;
import com.sec.android.sCloudSync.Records.AbstractJSON;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServiceManager {
    /**
     * Key that handleRequest reads from the JSON body of an error response.
     */
    private static final String RCODE = "rcode";
    private static final String TAG = "AbstractServiceManager";
    protected Context mContext;
    protected String mCid = null;
    protected NetworkClient mNetClient = null;
    protected String mClientDeviceId = null;
    protected ICloudServiceManager mCloudServiceManager = null;
    /**
     * Cancel flag. handleRequest clears it at the start of each call under the client lock, and
     * close() sets it. It is only read when a request returned no response.
     */
    protected boolean mSycnCancled  =false;
    
    /**
     * Each instance creates its own NetworkClient, so close() only affects this manager's
     * requests. This constructor leaves mClientDeviceId null.
     */
    public AbstractServiceManager(Context context,String cid, ICloudServiceManager cloudMgr) {
        this.mCid = cid;
        this.mNetClient = new NetworkClient();
        this.mContext = context;
        this.mCloudServiceManager = cloudMgr;
        mSycnCancled = false;
    }
    
    public AbstractServiceManager(Context context, String cid, String cdid, ICloudServiceManager cloudMgr) {
        this.mCid = cid;
        this.mNetClient = new NetworkClient();
        this.mClientDeviceId = cdid;
        this.mContext = context;
        this.mCloudServiceManager = cloudMgr;
    }
    
    /**
     * Setting the flag before closing the client, which wakes the waiting request, lets
     * handleRequest report the missing response as cancelled (9) rather than as a plain failure (1).
     */
    public void close() {
        this.mSycnCancled = true;
        this.mNetClient.close();
    }

    /**
     * Clears metaRes first so it never keeps fields from an earlier call, and a null body leaves
     * it empty. A JSON error maps to CODE.JSON. Running out of memory while parsing a large body
     * maps to IO_ERROR instead of crashing the sync.
     */
    private void createMetaResponse(NetworkResponse netRes, AbstractJSON metaRes) throws SyncException {
        metaRes.clear();
        try {
            if (netRes.getBody() != null) {
                metaRes.fromJSON(netRes.getBody());
            }
        } catch (JSONException e) {
            LOG.f(TAG, "JSON PARSER Exception");
            throw new SyncException(Exceptions.CODE.JSON);
        } catch (OutOfMemoryError ex) {
            throw new SyncException(Exceptions.CODE.IO_ERROR);
        }
    }

    /**
     * These overloads pass null for whichever of the message or the multipart entity the request
     * type does not use.
     */
    protected NetworkResponse handleRequest(int requestCode, String url, AbstractJSON metaRes, MultipartEntity multipartEnt, int apiName)
            throws SyncException {
        return handleRequest(requestCode, url, metaRes, null, multipartEnt, apiName);
    }

    protected NetworkResponse handleRequest(int requestCode, String url, AbstractJSON metaRes, String msg, int apiName)
            throws SyncException {
        return handleRequest(requestCode, url, metaRes, msg, null, apiName);
    }

    protected NetworkResponse handleRequest(int requestCode, String url, AbstractJSON metaRes, int apiName) throws SyncException {
        return handleRequest(requestCode, url, metaRes, null, null, apiName);
    }

    // request code
    // 0 POST (Meta Data)
    // 1 GET
    // 2 MULTIPART (Upload)
    // 4 GET FILE
    // 5 GET with JSON Accept header
    protected NetworkResponse handleRequest(int requestCode, String url, AbstractJSON metaRes, String msg, MultipartEntity multiPartEnt,
            int apiName) throws SyncException {
        NetworkResponse netRes = null;
        int status;
        LOG.i(TAG, "URL : " + url);
        LOG.f(TAG, "API Code is " + apiName);
        // Holding the client lock through the request and the status checks stops two threads from
        // driving one NetworkClient at once. The body parse at the end runs after the lock is
        // released.
        synchronized (mNetClient) {
            try {
            	// Reset on every call so that a close() issued before this request does not make
            	// its failure look like a cancel.
            	mSycnCancled = false;
                switch (requestCode) {
                    case REQUEST_TYPE.REQUEST_POST:
                        if (msg != null) {
                            LOG.i(TAG, "Getting Headers : " + msg);
                        }
                        netRes = mNetClient.post(url, msg);
                        break;
                    case REQUEST_TYPE.REQUEST_POST_MULTIPART:
                        netRes = mNetClient.postMultiPart(url, multiPartEnt);
                        break;
                    case REQUEST_TYPE.REQUEST_GET:
                        netRes = mNetClient.get(url);
                        break;
                    case REQUEST_TYPE.REQUEST_GET_META:
                        // A plain GET plus the Accept: application/json header pair taken from
                        // ORSConstants.
                        netRes = mNetClient.getWithHeader(url, ORSConstants.METADATA_HEADER_NAME, ORSConstants.METADATA_HEADER_VALUE);
                        break;
                    case REQUEST_TYPE.REQUEST_GET_FILE:
                        netRes = mNetClient.getFile(url);
                        break;
                    // Unknown request codes fail with OTHER before any network I/O.
                    default:
                        LOG.f(TAG, "Wrong Request.");
                        throw new SyncException(Exceptions.CODE.OTHER);
                }
            } catch (IOException e) {
                LOG.f(TAG, "IOException occured while Http Request, caused by : " + e.getMessage());
                throw new SyncException(Exceptions.CODE.IO_ERROR, e);
            }
            if (netRes == null) {
                LOG.f(TAG, "There is no Network Response.");
                // A missing response after close() means the sync was cancelled
                if(mSycnCancled)
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                else
                    throw new SyncException(Exceptions.CODE.HTTP);
            }
            String responseBody = netRes.getBody();
            LOG.i(TAG, "Response : " + responseBody);
            status = netRes.getStatus();
            // Only a 400 gets special handling here. If its JSON body has an rcode equal to
            // ServerCommonConstants.BAD_ACCESS_TOKEN, the result is SERVER_AUTHENTICATION. Any
            // other 400 drops through to the generic non-200 check below.
            switch (status) {
                case HttpStatus.SC_OK:
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                    if (responseBody != null) {
                        try {
                            JSONObject body = new JSONObject(responseBody);
                            if (body.has(AbstractServiceManager.RCODE)) {
                                int rCode = body.getInt(AbstractServiceManager.RCODE);
                                if (ServerCommonConstants.BAD_ACCESS_TOKEN == rCode) {
                                    throw new SyncException(Exceptions.CODE.SERVER_AUTHENTICATION);
                                }
                            }
                        } catch (JSONException e) {
                            LOG.f(TAG, "JSON PARSER Exception");
                            throw new SyncException(Exceptions.CODE.JSON);
                        }
                    }
                default:
                    break;
            }
            // Every status other than 200, including other 2xx codes such as 201, ends here as
            // CODE.HTTP. The body's rcode is only logged, and a malformed body is ignored so that
            // the HTTP error still wins.
            if (status != HttpStatus.SC_OK) {
                LOG.f(TAG, "HTTPEXCEPTION : " + status);
                if (responseBody != null) {
                    try {
                        JSONObject body = new JSONObject(responseBody);
                        if (body.has(AbstractServiceManager.RCODE)) {
                            int rCode = body.getInt(AbstractServiceManager.RCODE);
                            LOG.f(TAG, "HTTPEXCEPTION, rcode is " + rCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LOG.f(TAG, "JSON PARSER Exception");
                    }
                }
                throw new SyncException(Exceptions.CODE.HTTP);
            }
        }

        // Reached only on a 200 response. It fills metaRes and also returns the raw response so
        // that callers can read its status or body.
        createMetaResponse(netRes, metaRes);
        return netRes;

    }

}
