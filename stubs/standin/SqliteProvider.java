/*
 * Stand-in for the content providers of other apps on the device (contacts, calendar, browsers, note and memo apps),
 * which can't be had under the host. Each authority is a subclass naming its tables; this class does the real SQLite
 * work with the rules those providers keep:
 * - with caller_is_syncadapter=true the values are stored as given and deletes are physical;
 * - without it (the user's own app editing) inserts and updates set the table's dirty column to 1, and a delete sets
 *   its deleted and dirty columns to 1 (a table with no deleted column loses the row).
 * URIs are <table> and <table>/<id>; other query parameters are ignored.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class SqliteProvider extends ContentProvider {

    private static final String[] DIRTY = {"dirty", "isDirty", "_sync_dirty", "is_dirty"};
    private static final String[] DELETED = {"deleted", "isDeleted", "is_deleted"};

    protected SQLiteDatabase db;

    /** CREATE TABLE statements of this authority. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        // The database is created in memory, so every row is lost when the provider's process
        // ends, unlike the real providers, which keep their data in a file on the device.
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    /** A selection on a table: the table name, the where clause and its arguments. */
    protected static final class Target {
        final String table;
        final String where;
        final String[] args;

        Target(String table, String where, String[] args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    /** Maps a URI and the caller's selection to a table; subclasses add their own paths. */
    protected Target target(Uri uri, String where, String[] args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1) {
            return new Target(seg.get(0), and(where, "_id = " + Long.parseLong(seg.get(1))), args);
        }
        return new Target(seg.get(0), where, args);
    }

    protected static String and(String where, String more) {
        return where == null || where.isEmpty() ? more : "(" + where + ") AND " + more;
    }

    protected static boolean asSyncAdapter(Uri uri) {
        return "true".equalsIgnoreCase(uri.getQueryParameter("caller_is_syncadapter"));
    }

    /** The first of the names that the table has as a column, or null. */
    protected String column(String table, String[] names) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                for (String n : names) {
                    if (n.equalsIgnoreCase(c.getString(1))) {
                        return c.getString(1);
                    }
                }
            }
        }
        return null;
    }

    /** Called on a user's own edit before it is stored; the dirty flag is set here. */
    protected void userEdit(String table, ContentValues values) {
        String dirty = column(table, DIRTY);
        if (dirty != null) {
            values.put(dirty, 1);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Target t = target(uri, selection, args);
        return db.query(t.table, projection, t.where, t.args, null, null, sortOrder);
    }

    /**
     * Writes here never call notifyChange, so observers of these URIs hear nothing, unlike the
     * contacts and calendar providers, which notify after each insert, update or delete.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, null, null);
        values = new ContentValues(values);
        if (!asSyncAdapter(uri)) {
            userEdit(t.table, values);
        }
        long id = db.insertOrThrow(t.table, null, values);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + t.table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Target t = target(uri, selection, args);
        values = new ContentValues(values);
        if (!asSyncAdapter(uri)) {
            userEdit(t.table, values);
        }
        return db.update(t.table, values, t.where, t.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Target t = target(uri, selection, args);
        String deleted = column(t.table, DELETED);
        if (asSyncAdapter(uri) || deleted == null) {
            List<Long> ids = ids(t);
            int n = db.delete(t.table, t.where, t.args);
            for (long id : ids) {
                removed(t.table, id);
            }
            return n;
        }
        ContentValues values = new ContentValues();
        values.put(deleted, 1);
        userEdit(t.table, values);
        return db.update(t.table, values, t.where, t.args);
    }

    private List<Long> ids(Target t) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(t.table, new String[] {"_id"}, t.where, t.args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } catch (RuntimeException noIdColumn) {
            // tables keyed otherwise have no dependants
        }
        return ids;
    }

    /** Called after a row is physically deleted, so a subclass can remove its dependent rows. */
    protected void removed(String table, long id) {
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the contacts and calendar providers,
        // which return their vnd.android.cursor dir and item types.
        return null;
    }
}
