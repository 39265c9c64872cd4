/*
 * Stand-in for the browsers' content providers, on the shared SQLite stand-in: the Samsung browser from versionCode 15
 * (com.sec.android.app.sbrowser: bookmarks, tabs, syncstate, the internet_sync switches and the reading list), before 15 (com.sec.android.app.sbrowser.browser for
 * bookmarks, com.sec.android.app.sbrowser.tabs for tabs) and the stock browser (com.android.browser: bookmarks).
 * One instance is registered per authority; as Android's provider transport does, it refuses a URI of another
 * authority. A folder that the user's browser creates gets a unique sync4, as the browser gives it.
 * The reading list: table savepage (a user's edit also sets timestamp to now in ms), each page's file in this phone's
 * own folder (openFile on savepage/<id>), and call() on readinglist with the methods of the app's ExternalOEMControl;
 * it reads and writes the item files through the URIs it is given (the sync app's provider) by plain concatenation:
 * the page file as "page.mhtml" and the row (title, url, timestamp) as "content.sync".
 */
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class BrowserProvider extends SqliteProvider {

    private static final String PAGE_FILE = "page.mhtml";
    private static final String CONTENT = "content.sync";

    private String authority;
    private File files;

    @Override
    public boolean onCreate() {
        files = new File(getContext().getCacheDir(), "browser-" + UUID.randomUUID());
        files.mkdirs();
        return super.onCreate();
    }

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
            "CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data TEXT)",
            "CREATE TABLE internet_sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, SYNC_KEY TEXT, SYNC_VALUE INTEGER)",
            "CREATE TABLE savepage (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, key TEXT,"
                + " timestamp INTEGER, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)"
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

    @Override
    protected void userEdit(String table, ContentValues values) {
        super.userEdit(table, values);
        if ("savepage".equals(table)) {
            values.put("timestamp", System.currentTimeMillis());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(files, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    /** The reading list's methods on savepage, with the Bundle keys of ExternalOEMControl. */
    @Override
    public Bundle call(String method, String arg, Bundle in) {
        Bundle out = new Bundle();
        String id = in.getString("local_id");
        File page = new File(files, String.valueOf(id));
        try {
            switch (method) {
                case "prepare":
                    String[] keys = in.getStringArray("sync_key");
                    String where = "dirty = 1";
                    if (keys != null) {
                        where += " OR key IN (" + String.join(",", Collections.nCopies(keys.length, "?")) + ")";
                    }
                    try (Cursor c = db.query("savepage", new String[] {"_id", "key", "timestamp", "deleted"}, where,
                            keys, null, null, null)) {
                        String[] ids = new String[c.getCount()];
                        String[] syncKeys = new String[ids.length];
                        long[] stamps = new long[ids.length];
                        boolean[] deleted = new boolean[ids.length];
                        for (int i = 0; c.moveToNext(); i++) {
                            ids[i] = c.getString(0);
                            syncKeys[i] = c.getString(1);
                            stamps[i] = c.getLong(2);
                            deleted[i] = c.getInt(3) == 1;
                        }
                        out.putStringArray("local_id", ids);
                        out.putStringArray("sync_key", syncKeys);
                        out.putLongArray("timestamp", stamps);
                        out.putBooleanArray("deleted", deleted);
                    }
                    break;
                case "getAttachmentInfo":
                    if (page.exists()) {
                        out.putStringArray("file_list", new String[] {PAGE_FILE});
                        out.putLongArray("timestamp_list", new long[] {row(id).getLong("timestamp")});
                    }
                    break;
                case "upload":
                    String to = in.getString("to_upload_file_uri");
                    String[] upload = in.getStringArray("upload_file_list");
                    if (upload != null && Arrays.asList(upload).contains(PAGE_FILE)) {
                        copy(new FileInputStream(page), write(to + PAGE_FILE));
                    }
                    JSONObject row = row(id);
                    copy(new ByteArrayInputStream(row.toString().getBytes(StandardCharsets.UTF_8)),
                            write(to + CONTENT));
                    break;
                case "download":
                    String from = in.getString("to_download_file_uri");
                    JSONObject content;
                    try (InputStream c = read(from + CONTENT)) {
                        content = new JSONObject(new String(c.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    ContentValues values = new ContentValues();
                    values.put("title", content.optString("title", null));
                    values.put("url", content.optString("url", null));
                    values.put("timestamp", content.getLong("timestamp"));
                    values.put("dirty", 0);
                    if (id == null) {
                        id = String.valueOf(db.insertOrThrow("savepage", null, values));
                        page = new File(files, id);
                    } else {
                        db.update("savepage", values, "_id = ?", new String[] {id});
                    }
                    String[] down = in.getStringArray("download_file_list");
                    if (down != null && Arrays.asList(down).contains(PAGE_FILE)) {
                        copy(read(from + PAGE_FILE), new FileOutputStream(page));
                    }
                    String[] gone = in.getStringArray("deleted_file_list");
                    if (gone != null && Arrays.asList(gone).contains(PAGE_FILE)) {
                        page.delete();
                    }
                    out.putString("local_id", id);
                    break;
                case "delete":
                    db.delete("savepage", "_id = ?", new String[] {id});
                    page.delete();
                    break;
                case "complete":
                    ContentValues done = new ContentValues();
                    done.put("dirty", 0);
                    if (in.getString("sync_key") != null) {
                        done.put("key", in.getString("sync_key"));
                    }
                    db.update("savepage", done, "_id = ?", new String[] {id});
                    break;
                default:
                    return super.call(method, arg, in);
            }
        } catch (IOException | JSONException e) {
            return out;
        }
        out.putBoolean("is_success", true);
        return out;
    }

    private JSONObject row(String id) throws JSONException {
        try (Cursor c = db.query("savepage", new String[] {"title", "url", "timestamp"}, "_id = ?", new String[] {id},
                null, null, null)) {
            c.moveToFirst();
            return new JSONObject().put("title", c.getString(0)).put("url", c.getString(1)).put("timestamp", c.getLong(2));
        }
    }

    private OutputStream write(String uri) throws IOException {
        return new ParcelFileDescriptor.AutoCloseOutputStream(
                getContext().getContentResolver().openFileDescriptor(Uri.parse(uri), "w"));
    }

    private InputStream read(String uri) throws IOException {
        return new ParcelFileDescriptor.AutoCloseInputStream(
                getContext().getContentResolver().openFileDescriptor(Uri.parse(uri), "r"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            i.transferTo(o);
        }
    }
}
