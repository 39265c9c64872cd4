/*
 * Ties each synced data kind to its source key, the provider authority and content URIs it reads,
 * and a fixed identifier string.
 */
package com.samsung.android.scloud.sync.common;

import android.net.Uri;

public class SyncSources {
    public interface Key {
        String CATEGORY = "MEMO_CATE";
        String MEMO = "MEMO_DATA";
        String READINGLIST = "READINGLIST_DATA";
    }

    public interface OEMAuthorities {
        String MEMO_OEM_AUTHORITY = "com.samsung.android.memo";
        /**
         * The memo and category URIs share the memo authority and differ only in their path.
         */
        Uri MEMO_OEM_CONTENT_URI = Uri.parse("content://com.samsung.android.memo/memo");
        Uri CATEGORY_OEM_CONTENT_URI = Uri.parse("content://com.samsung.android.memo/category");

        String READINGLIST_OEM_AUTHORITY = "com.sec.android.app.sbrowser";
        Uri READINGLIST_OEM_CONTENT_URI = Uri.parse("content://com.sec.android.app.sbrowser/readinglist");
    }

    public interface Cids {
        String MEMO_CID = "w8wcqZo4Uk";
    }
}
