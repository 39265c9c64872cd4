package com.sec.android.sCloudSync.ServiceManagers;

/**
 * Server error codes and URI parameter fragments shared by the service managers.
 */
public interface ServerCommonConstants {

/** Errorcode when the authToken has expired. */
static final int BAD_ACCESS_TOKEN = 19008;
    
/** Errorcode when the servers storage is full. */
static final int KVS_SERVER_STORAGE_FULL = 20003;
    /**
     * ORS counterpart of KVS_SERVER_STORAGE_FULL.
     */
    static final int ORS_SERVER_STORAGE_FULL = 20004;
    static final int BNR_SERVER_NOT_READY = 20006;
    static final int BNR_SERVER_MIGRATION = 20007;
        
/** content type of the permitted url data **/
static final String CONTENT_TYPE_URI = "Application/JSON;charset=UTF-8";

/** Access Token Parameter String in the Request URI */
static final String ACCESS_TOKEN_PARM = "&access_token=";
/** USER ID Parameter String in the Request URI */
static final String USER_ID_PARM = "&uid=";
/** CLIENT ID Parameter String in the Request URI */
static final String CID_PARM = "&cid=";
/** KVS Key Parameter String in the Request URI */
static final String KEY = "&key=";
/** Device ID Parameter String in the Request URI */
static final String DEVICE_ID_PARM = "&did=";

}
