/*
 * URL path pieces, query parameter names and numeric API codes shared by the key-value and cloud
 * session managers. Each path ends with '?' or an action parameter, and pieces such as START and
 * COUNT begin with '&'. A full URL is therefore built by plain appending after the auth
 * parameters.
 */
package com.sec.android.sCloudSync.ServiceManagers;

public interface KVSConstants {

    public static final String SET = "/kvs/?action=set";
    public static final String UPDATE = "/kvs/updates?";
    public static final String GETKEYS = "/kvs/keys?";
    public static final String ITEMS = "/kvs/items?";
    public static final String ITEM = "/kvs/item?";
    public static final String GETKEY = "/kvs/key?";
    public static final String TIMESTAMP = "/kvs/timestamp?";
    public static final String START = "&start=";
    public static final String START_TIMESTAMP = "&start_timestamp=";
    public static final String COUNT = "&count=";
    public static final String DELETE = "/kvs/?action=delete";
    public static final String CLOUD_START = "/cloud/start?";
    public static final String CLOUD_PREPARE = "/cloud/prepare?";
    public static final String CLOUD_END = "/cloud/end?";

    /**
     * Query parameter names passed to UriTool.addUriParameter. SYNC_SELF is the trigger value that
     * servicePrepare sends.
     */
    public static final String CDID = "cdid";
    public static final String DID = "did";
    public static final String CTID = "ctid";
    public static final String TRIGGER = "trigger";
    public static final String RESULT = "result";
    public static final String SYNC_PUSH = "sync_push";
    public static final String SYNC_SELF = "sync_self";

    /**
     * Separators used in the result parameter, which is the last API code, then r on success or e
     * on failure, then the error code. For example, 212 with r and 0 gives 212r0.
     */
    public static final String RESULT_RCODE = "r";
    public static final String RESULT_RCODE_SUC = "0";
    public static final String RESULT_ERROR = "e";

    /**
     * Numeric API codes, grouped by hundreds per service: 2xx KVS, 3xx ORS, 4xx AUTH, 5xx SERVICE
     * and 8xx CLOUD. Managers pass them to setLastApi and to handleRequest, which logs them.
     */
    public interface API {
        public interface SERVICE {
            public static final int ACTIVATE = 510;
            public static final int ACTIVATEON = 511;
            public static final int DEACTIVATE = 512;
            public static final int GET_DEVICE_LIST = 513;
    
        }

        public interface AUTH {
            public static final int GET_USER_INFO = 410;
            public static final int GET_USER_INFO_WEB = 411;
            
        }
        
        public interface KVS {
            public static final int KEYS = 211;
            public static final int UPDATES = 212;
            public static final int ITEM = 213;
            public static final int ITEMS = 214;
            public static final int TIMESTAMP = 215;
            public static final int SET = 216;
            public static final int DELETE = 217;

        }

        public interface ORS {
            public static final int CREATE = 310;
            public static final int DELETE = 311;
            public static final int RENAME = 312;
            public static final int MOVE = 313;
            public static final int LIST = 314;
            public static final int UPLOAD = 315;
            public static final int DOWNLOAD = 316;
            public static final int COPY = 317;
            public static final int GET = 318;
            public static final int SET = 319;
        }

        public interface CLOUD {
            public static final int PREPARE = 810;
            public static final int START = 811;
            public static final int END = 812;
        }
    }

}
