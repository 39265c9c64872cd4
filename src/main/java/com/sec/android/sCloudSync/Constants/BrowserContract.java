package com.sec.android.sCloudSync.Constants;

import android.net.Uri;

/**
 * Content URIs of the stock browser's bookmarks and of the older SBrowser bookmarks provider.
 */
public class BrowserContract {
    public static final String AUTHORITY = "com.android.browser";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri SBROWSER_CONTENT_URI = Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks");

    public static final class Bookmarks {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bookmarks");
    }
}
