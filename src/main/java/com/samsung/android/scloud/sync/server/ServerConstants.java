/*
 * String constants used to build sync server requests: query parameter names, three-digit API
 * codes grouped by service, and the ORS path segments that ORSServiceManager joins into URLs.
 */
package com.samsung.android.scloud.sync.server;

public interface ServerConstants
{
    /**
     * Query parameter names. ORSServiceManager passes CTID_PARM, TX_COUNT_PARM,
     * MODIFIED_AFTER_PARM, START, REVISION_PARM and TAG_PARM to UriTool.addUrlParameter.
     */
    public static final String CID_PARM                 = "cid";
    public static final String USER_ID_PARM             = "uid";
    public static final String DEVICE_ID_PARM           = "did";
    public static final String KEY                      = "key";
    public static final String TX_COUNT_PARM            = "tx_count";
    /**
     * In ORSServiceManager the transaction key and sequence go into the URL path, not into these
     * parameters.
     */
    public static final String TX_KEY_PARM              = "tx_key";
    public static final String TX_SEQ_PARM              = "tx_seq";
    public static final String CTID_PARM                = "ctid";
    
    public static final String ACCESS_TOKEN_PARM        = "access_token";
    
    /**
     * listDirectory adds modified_after and revision only for values above 0, and start only for a
     * non-empty key.
     */
    public static final String MODIFIED_AFTER_PARM      = "modified_after";
    public static final String START                    = "start";
    public static final String REVISION_PARM            = "revision";
    public static final String TAG_PARM                 = "tag";
    
    /**
     * Each group comment gives a two-digit prefix and a 0 to 9 range for the last digit; for
     * example, ors prefix 31 gives 310 to 319. The codes that ORSServiceManager logs (901 to 910)
     * are literals there and are not taken from here.
     */
    public interface ApiCode
    {
        // auth (41 : 0~9)
        public static final String       auth_oauth2_getuserinfo      = "410";
        public static final String       auth_oauth2_getuserinfoweb   = "411_";
    
        // service (51 : 0~9)
        public static final String       service_activate             = "510";
        public static final String       service_activateon           = "511";
        public static final String       service_deactivate            = "512";
        public static final String       service_getdevicelist        = "513";
    
        // user (71 : 0~9)
        public static final String       user_quota_total             = "710";
        public static final String       user_quota_appid             = "711";
        public static final String       user_quota_user              = "712";
        public static final String       user_quota_cid               = "713";
        public static final String       user_quota_device            = "714";
        public static final String       user_quota_all               = "715";
    
        
        // kvs (21 : 0~9)
        public static final String       kvs_key                      = "210";
        public static final String       kvs_keys                     = "211";
        public static final String       kvs_updates                  = "212";
        public static final String       kvs_item                     = "213";
        public static final String       kvs_items                    = "214";
        public static final String       kvs_timestamp                = "215";
        public static final String       kvs_set                      = "216";
        public static final String       kvs_delete                   = "217";
    
        // ors (31 : 0~9)
        public static final String       ors_create                   = "310";
        public static final String       ors_delete                   = "311";
        public static final String       ors_rename                   = "312";
        public static final String       ors_move                     = "313";
        public static final String       ors_list                     = "314";
        public static final String       ors_upload                   = "315";
        public static final String       ors_download                 = "316";
        public static final String       ors_copy                     = "317";
        public static final String       ors_get                      = "318";
        public static final String       ors_set                      = "319";
    
        // bnr (61 : 0~9)
        public static final String       bnr_backupready              = "610";
        public static final String       bnr_set                      = "611";
        public static final String       bnr_delete                   = "612";
        public static final String       bnr_commit                   = "613";
        public static final String       bnr_rollback                 = "614";
        public static final String       bnr_details                  = "615";
        public static final String       bnr_restoreready             = "616";
        public static final String       bnr_restorekeys              = "617";
        public static final String       bnr_restoreitem              = "618";
        public static final String       bnr_restoreitems             = "619";
        public static final String       bnr_clear                    = "620";
        public static final String       bnr_clearall                 = "621";
        public static final String       bnr_releasecleared           = "622";
        
        // cloud (81 : 0~9)
        public static final String       cloud_prepare                = "810";
        public static final String       cloud_start                  = "811";
        public static final String       cloud_end                    = "812";
    }
    
    /**
     * Path segments appended after the base URL. ORS_API starts and ends with "/", so no operation
     * segment starts with one.
     */
    public interface API
    {
        public static final String ORS_API = "/ors/v2/";
        
        /**
         * LIST has no trailing slash and dir is appended right after it, so any separator must
         * come from dir; for example, "/memo" gives "ls/memo".
         */
        public static final String LIST         = "ls";
        public static final String TIMESTAMP    = "timestamp";
        public static final String TX_START     = "tx/start";
        /**
         * Segments ending in "/" are followed directly by a transaction key; for example,
         * TX_CANCEL + "abc" gives "tx/cancel/abc".
         */
        public static final String TX_END       = "tx/end/";
        public static final String TX_CANCEL    = "tx/cancel/";
        
        /**
         * These are followed by key, "/", sequence, and then a path; for example, TX_DELETE_FILE
         * with key "k" and sequence 2 gives "tx/rm/k/2". TX_SET_TAG is the segment updateTag uses.
         */
        public static final String TX_UPLOAD              = "tx/upload/";
        public static final String TX_DELETE_FILE         = "tx/rm/";
        public static final String TX_DELETE_DIRECTORY    = "tx/rmdir/";
        public static final String TX_SET_TAG             = "tx/chdir/";
        
        /**
         * No trailing slash: downloadFile appends the item's server prefix right after this
         * segment.
         */
        public static final String DOWNLOAD = "download";
        
    }
    
}
