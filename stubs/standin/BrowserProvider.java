/*
 * Stand-in for the browsers' content providers, on the shared SQLite stand-in: the Samsung browser from versionCode 15
 * (com.sec.android.app.sbrowser: bookmarks, tabs, syncstate), before 15 (com.sec.android.app.sbrowser.browser for
 * bookmarks, com.sec.android.app.sbrowser.tabs for tabs) and the stock browser (com.android.browser: bookmarks).
 * One instance is registered per authority; as Android's provider transport does, it refuses a URI of another
 * authority. A folder that the user's browser creates gets a unique sync4, as the browser gives it.
 */
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.util.UUID;

public class BrowserProvider extends SqliteProvider {

    private String authority;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    protected Target target(Uri uri, String where, String[] args) {
        if (!uri.getAuthority().equals(authority)) {
            throw new SecurityException("The authority of the uri " + uri + " does not match " + authority);
        }
        return super.target(uri, where, args);
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, favicon BLOB,"
                + " thumbnail BLOB, touch_icon BLOB, folder INTEGER DEFAULT 0, parent INTEGER, position INTEGER,"
                + " insert_after INTEGER, account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER,"
                + " device_name TEXT, device_id TEXT, created INTEGER, modified INTEGER, tags TEXT, sync1 TEXT,"
                + " sync2 TEXT, sync3 TEXT, sync4 TEXT, sync5 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE tabs (_ID INTEGER PRIMARY KEY AUTOINCREMENT, TAB_ID TEXT, TAB_INDEX INTEGER, TAB_URL TEXT,"
                + " TAB_TITLE TEXT, TAB_FAV_ICON BLOB, TAB_ACTIVATE INTEGER, IS_INCOGNITO INTEGER, DATE_CREATED INTEGER,"
                + " DATE_MODIFIED INTEGER, ACCOUNT_NAME TEXT, ACCOUNT_TYPE TEXT, DEVICE_NAME TEXT, DEVICE_ID TEXT,"
                + " TAB_USAGE TEXT, DIRTY INTEGER DEFAULT 0, IS_DELETED INTEGER DEFAULT 0, SYNC1 TEXT, SYNC2 TEXT,"
                + " SYNC3 TEXT, SYNC4 TEXT, SYNC5 TEXT)",
            "CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data TEXT)"
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!asSyncAdapter(uri) && "bookmarks".equals(target(uri, null, null).table)
                && Integer.valueOf(1).equals(values.getAsInteger("folder")) && values.get("sync4") == null) {
            values = new ContentValues(values);
            values.put("sync4", UUID.randomUUID().toString());
        }
        return super.insert(uri, values);
    }
}
