/*
 * Holds constants shared by sync code: request type codes, the account type, display names and
 * color for the calendar and tasks, intent extra keys with their int values, and the key names
 * stored under the SyncMetaData name.
 */
package com.sec.android.sCloudSync.Constants;

import android.graphics.Color;

public interface SyncConstants {
    interface REQUEST_TYPE {
        /**
         * The codes are not consecutive: 3 is skipped, so code that switches on them must not
         * assume a contiguous range.
         */
        public static final int REQUEST_POST = 0;
        public static final int REQUEST_GET = 1;
        public static final int REQUEST_POST_MULTIPART = 2;
        public static final int REQUEST_GET_FILE = 4;
        public static final int REQUEST_GET_META = 5;
    }

    /**
     * Interface fields are implicitly final, so these String constants cannot be reassigned even
     * though final is missing.
     */
    public static String SMEMO_AUTH = "com.sec.android.widgetapp.q1_penmemo";
    public static String ACCOUNT_TYPE = "com.osp.app.signin";
    public static String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String TMEMO_AUTH = "com.samsung.sec.android";
    public static final String CALENDAR_DISPLAY = "Samsung Calendar";
    /**
     * Color.rgb packs the value as an ARGB int with full alpha, so it holds 0xFF0046AD.
     */
    public static final int CALENDAR_COLOR = Color.rgb(0, 70, 173);
    public static final String CALENDAR_NAME="Samsung Calendar";
    public static final String TASK_DISPLAY_NAME ="Samsung Tasks";
    public static final String BOOK_MARK_TITLE = "Samsung Bookmark";
    public static final String BOOKMARK_BAR="bookmark_bar";

    public interface INTENT {

        public interface KEY {
            public static final String ACCOUNT_UPDATED = "AccountAction";
            public static final String ACCOUNT_NAME = "accountName";
        }

        /**
         * Int values sent under the ACCOUNT_UPDATED key to say whether the account was added or
         * removed.
         */
        public interface VALUE {
            public static final int ACCOUNT_ADDED = 1;
            public static final int ACCOUNT_REMOVED = 2;
        }
    }

    public interface SYNC_META {
        public static final String NAME = "SyncMetaData";

        public interface KEY {
            public static final String ACCOUNT_ADDED = "isSamsungAccountAdded";
            public static final String ACCOUNT_REMOVED = "isSamsungAccountRemoved";
        }
    }
}
