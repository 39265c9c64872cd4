/*
 * Groups shared constants: the account type that adapters are matched against, retry settings,
 * intent actions with their extra keys and values, and numeric status and service-type codes.
 * MetaManager compares ACCOUNT_TYPE without regard to case when it selects sync adapters at
 * sign-in.
 */
package com.samsung.android.scloud.sync.common;

public class SyncConstants {
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final long RETRY_INTERVAL = 2000;
    public static final int MAX_RETRY_COUNT = 3;
    public static final String CONTENT_SYNC_FILE = "content.sync";
    public static final String SYNC = "SYNC_";
    public static final int MAX_PROGRESS = 100;

    /**
     * Short action names, separate from the fully qualified intent actions in INTENT.
     */
    public interface Action {
        String REQUEST_SYNC = "REQUEST_SYNC";
        String OPERATION_CANCEL = "OPERATION_CANCEL";
        String OPERATION_PAUSE = "OPERATION_PAUSE";
        String OPERATION_RESUME = "OPERATION_RESUME";
    }

    public interface INTENT {
        String REQUEST_SYNC = "com.samsung.android.scloud.sync.REQUEST_SYNC";
        String REQUEST_CANCEL = "com.samsung.android.scloud.sync.REQUEST_CANCEL";
        String ACCOUNT_SIGNED_IN = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
        String ACCOUNT_SIGNED_OUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

        interface KEY {
            String ACCOUNT_UPDATED = "AccountAction";
            String ACCOUNT_NAME = "accountName";
        }

        interface VALUE {
            int ACCOUNT_ADDED = 1;
            int ACCOUNT_REMOVED = 2;
        }
    }

    public interface Activity {
        String TEST_ACTIVITY = "TestActivity";
    }

    /**
     * Status codes run from 201 to 205 and do not overlap the service-type codes 100 and 101, so
     * the two kinds stay distinct.
     */
    public interface Status {
        int OPERATION_START = 201;
        int OPERATION_PROGRESS = 202;
        int OPERATION_PAUSED = 203;
        int OPERATION_RESUMED = 204;
        int OPERATION_FINISHED = 205;
    }

    public interface ServiceType {
        int NONE = 100;
        int SYNC = 101;
    }

    public interface KEY {
        String ACCOUNT_NAME = "ACCOUNT_NAME";
        String TRIGGER = "TRIGGER";
        String SOURCE_LIST = "SOURCE_LIST";
    }
}
