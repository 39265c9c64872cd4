/*
 * Contract for the object that coordinates a sync session. It starts and ends the session on the
 * server, holds the session's ctid and the code of the last API called, and hands out the auth,
 * file and record managers used for individual requests. The CLOUD_START_R_ constants name result
 * values for starting a session.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Util.SyncException;

public interface ICloudServiceManager{

    public static final int CLOUD_START_R_CLEARED = -1;
    public static final int CLOUD_START_R_SUCCESS = 0;
    public static final int CLOUD_START_R_SERVER_MAINTENCE = 5;
    public static final int CLOUD_START_R_FULLSYNC = 9;
    public KVSResponse serviceStart(String trigger) throws SyncException;
    public void setLastApi(int lastApi);
    public void setAuthManager(AuthManager authMgr);
    public KVSResponse serviceEnd(boolean sucess,String comment) throws SyncException;
    public String getCtid();
    public void setCtid(String value);
    
    public AuthManager getAuthManager();
    public ORSServiceManager getFileServiceManager();
    public IRecordServiceManager getRecordServiceManager();
    public int getLastApi();
    

   
}
