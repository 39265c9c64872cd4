package com.sec.android.sCloudSync.ServiceManagers;

import android.content.Context;

import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Util.SyncException;

/**
 * Holds the state the sub-managers read back through the reference passed as `this`: last API
 * code, ctid and auth manager.
 */
public class SCloudServiceManager implements ICloudServiceManager {
    private IRecordServiceManager recordServiceManager;
    private ORSServiceManager fileServiceManager;
    private int mLastApiCode;
    private String mCtid;
    private AuthManager mAuthManager;
    
    /**
     * @param context      is the context of the caller's application.
     * @param cid          is the client id.
     * @param isORSService is a boolean value that configures the ORSFileService.
     */
    public SCloudServiceManager(Context context, String cid, boolean isORSService){
        // The record manager is always a KVSServiceManager, which the casts below rely on.
        // setAuthManager must be called before any request, because each request reads the base
        // URL from it.
        recordServiceManager = new KVSServiceManager(context, cid, this);
        // Without isORSService, getFileServiceManager returns null.
        if (isORSService) {
            fileServiceManager = new ORSServiceManager(context, cid, this);
        }
    }

    
    /**
     * Starts the service session through the record service manager.
     *
     * @param dataTypes      is the trigger passed to the record service manager.
     * @return the KVSResponse.
     * @throws SyncException is thrown when the request fails.
     */
    @Override
    public KVSResponse serviceStart(String dataTypes) throws SyncException {
        return ((KVSServiceManager) recordServiceManager).serviceStart(dataTypes);
    }

    /**
     * Ends the service session through the record service manager.
     *
     * @param success     is the session result passed by the caller.
     * @param description is the description of the session result.
     * @return the KVSResponse.
     * @throws SyncException is thrown when the request fails.
     */
    @Override
    public KVSResponse serviceEnd(boolean success, String description) throws SyncException {
        return ((KVSServiceManager) recordServiceManager).serviceEnd(success, description);
    }

    @Override
    public int getLastApi() {
        // The code set by a sub-manager just before its latest request, e.g. 315 for an ORS
        // upload.
        return mLastApiCode;
    }


    @Override
    public String getCtid() {
        // Null until setCtid is called.
        return this.mCtid;
    }


    @Override
    public IRecordServiceManager getRecordServiceManager() {
        return this.recordServiceManager;
    }


    @Override
    public ORSServiceManager getFileServiceManager() {
        return this.fileServiceManager;
    }


    @Override
    public void setLastApi(int apiCode) {
        this.mLastApiCode = apiCode;    
    }


    @Override
    public void setCtid(String ctid) {
        this.mCtid = ctid;        
    }


    @Override
    public void setAuthManager(AuthManager authManger) {
        this.mAuthManager = authManger;
    }


    @Override
    public AuthManager getAuthManager() {
        return this.mAuthManager;
    }
}
