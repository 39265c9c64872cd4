/*
 * Stand-in for the memo app's provider (com.samsung.android.memo), on the shared SQLite stand-in: tables memo, file
 * and category (columns in scloud/sync/model/Memo and Category). Rows are addressed by UUID: <table>/<UUID>, and
 * insert returns that URI. As the memo app does, it gives a row inserted without a UUID one, and a file row without
 * _data the path of its bytes; a user's own edit also sets sync1 to now in ms. The attachment bytes live in this
 * phone's own folder: openFile on file/<UUID> reads ("r") or writes ("w", also before the file row exists) them.
 */
package standin;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.UUID;

public class MemoProvider extends SqliteProvider {

    public static final String AUTHORITY = "com.samsung.android.memo";

    private File files;

    @Override
    protected String[] schema() {
        String sync = " sync1 INTEGER, sync2 TEXT, isDirty INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0,"
                + " accountType TEXT, accountName TEXT)";
        return new String[] {
            "CREATE TABLE memo (_id INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT UNIQUE, title TEXT, content TEXT,"
                + " createdAt INTEGER, lastModifiedAt INTEGER, categoryUUID TEXT, strippedContent TEXT,"
                + " vrfileuuid TEXT, _data TEXT," + sync,
            "CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT UNIQUE, _data TEXT, _srcUri TEXT,"
                + " mime_type TEXT, _size INTEGER, _display_name TEXT, memoUUID TEXT, orientation INTEGER," + sync,
            "CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT UNIQUE, orderBy INTEGER,"
                + " _display_name TEXT," + sync
        };
    }

    @Override
    public boolean onCreate() {
        files = new File(getContext().getCacheDir(), "memo-app-" + UUID.randomUUID());
        files.mkdirs();
        return super.onCreate();
    }

    @Override
    protected Target target(Uri uri, String where, String[] args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1) {
            return new Target(seg.get(0), and(where, "UUID = " + DatabaseUtils.sqlEscapeString(seg.get(1))), args);
        }
        return super.target(uri, where, args);
    }

    @Override
    protected void userEdit(String table, ContentValues values) {
        super.userEdit(table, values);
        values.put("sync1", System.currentTimeMillis());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (values.getAsString("UUID") == null) {
            values.put("UUID", UUID.randomUUID().toString());
        }
        if ("file".equals(uri.getPathSegments().get(0)) && values.getAsString("_data") == null) {
            values.put("_data", new File(files, values.getAsString("UUID")).getPath());
        }
        super.insert(uri, values);
        return Uri.parse("content://" + AUTHORITY + "/" + uri.getPathSegments().get(0) + "/" + values.getAsString("UUID"));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(files, uri.getLastPathSegment());
        return ParcelFileDescriptor.open(f, mode.startsWith("w") ? ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE : ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
