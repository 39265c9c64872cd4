/*
 * Column names and content URIs for three kinds of browser data: saved pages, tabs and key/value
 * sync entries. Every URI is built from the browser's provider authority except
 * SBROWSER_TAB_URI_OLD, which uses a separate tabs authority.
 */
package com.sec.android.sCloudSync.Constants;

import android.content.ContentResolver;
import android.net.Uri;

public class SBrowserContract {
    /**
     * Saved-page columns use lower-case names. Besides the page data, they cover dirty and deleted
     * flags, sync1 to sync5, account, device and version fields.
     */
    public interface SavedPages {
        String _ID = "_id";
        String PATH = "path";
        String TITLE = "title";
        String URL = "url";
        String DATE = "date";
        String FAVICON = "favicon";
        String IS_DIRTY = "is_dirty";
        String SYNCED = "synced";
        String SYNC1 = "sync1";
        String SYNC2 = "sync2";
        String SYNC3 = "sync3";
        String SYNC4 = "sync4";
        String SYNC5 = "sync5";
        String ACCOUNT_TYPE = "account_type";
        String ACCOUNT_NAME = "account_name";
        String MODIFIED = "modified";
        String CREATED = "created";
        String DESCRIPTION = "description";
        String USER_ADDED = "user_added";
        String IS_DELETED = "is_deleted";
        String SOURCE_ID = "source_id";
        String DEVICE_ID = "device_id";
        String DEVICE_NAME = "device_name";
        String IS_IMAGE = "is_image";
        String DIR_PATH = "dir_path";
        String VERSION = "version";
        String IS_READ = "is_read";
    }

    /**
     * Tab columns use upper-case names, unlike the saved-page columns, so the two sets cannot be
     * mixed.
     */
    public static interface TABS {
        String ID = "_ID";
        String IS_INCOGNITO = "IS_INCOGNITO";
        String TAB_INDEX = "TAB_INDEX";
        String TAB_ID = "TAB_ID";
        String TAB_TITLE = "TAB_TITLE";
        String TAB_URL = "TAB_URL";
        String TAB_FAV_ICON = "TAB_FAV_ICON";
        String TAB_ACTIVATE = "TAB_ACTIVATE";
        String TAB_USAGE = "TAB_USAGE";
        String DIRTY = "DIRTY";
        String IS_DELETED = "IS_DELETED";
        String DATE_CREATED = "DATE_CREATED";
        String DATE_MODIFIED = "DATE_MODIFIED";
        String DEVICE_ID = "DEVICE_ID";
        String DEVICE_NAME = "DEVICE_NAME";
        String ACCOUNT_TYPE = "ACCOUNT_TYPE";
        String ACCOUNT_NAME = "ACCOUNT_NAME";
        String SYNC1 = "SYNC1";
        String SYNC2 = "SYNC2";
        String SYNC3 = "SYNC3";
        String SYNC4 = "SYNC4";
        String SYNC5 = "SYNC5";
    }

    /**
     * Columns of the internet_sync table, which stores sync data as key/value pairs.
     */
    public static interface InternetSync {
        String SYNC_KEY = "SYNC_KEY";
        String SYNC_VALUE = "SYNC_VALUE";
    }

    public static final String SYNC_STATE_DATA = "data";

    public static final String SBROWSERPACKAGE = "com.sec.android.app.sbrowser";
    public static final String AUTHORITY = "com.sec.android.app.sbrowser";
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String SBROWSER_TAB_AUTHORITY_OLD = "com.sec.android.app.sbrowser.tabs";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri SBROWSER_TAB_URI = Uri.withAppendedPath(AUTHORITY_URI, "tabs");
    public static final Uri SBROWSER_TAB_URI_OLD = Uri.parse("content://" + SBROWSER_TAB_AUTHORITY_OLD + "/tabs");
    public static final Uri SBROWSER_SAVEDPAGES_URI = Uri.withAppendedPath(AUTHORITY_URI, "savepage");
    public static final Uri SBrowser_INTERNETSYNC_URI = Uri.withAppendedPath(AUTHORITY_URI, "internet_sync");
    public static final Uri SBROWSER_SYNC_STATE_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/syncstate");

}
