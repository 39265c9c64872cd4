/*
 * Stand-in for the device's contacts provider (com.android.contacts), on the shared SQLite stand-in.
 * raw_contacts/<id>/data reaches the raw contact's data rows, which are removed with it. A user's own edit of a data
 * row marks its raw contact dirty; raw_contacts and groups keep to the account_name and account_type query parameters.
 */
package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        // No contacts table or aggregation here: contact_id and display_name are plain columns,
        // while the platform provider groups raw contacts into contacts and derives display names
        // from the name data.
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " contact_id INTEGER, aggregation_mode INTEGER, starred INTEGER, display_name TEXT,"
                + " display_name_alt TEXT, display_name_source INTEGER, phonetic_name TEXT, phonetic_name_style INTEGER,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " data_set TEXT, title TEXT, title_res INTEGER, notes TEXT, system_id TEXT, group_visible INTEGER,"
                + " should_sync INTEGER, favorites INTEGER, group_is_read_only INTEGER, sync1 TEXT, sync3 TEXT,"
                + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data TEXT)",
            "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " ungrouped_visible INTEGER)"
        };
    }

    @Override
    protected Target target(Uri uri, String where, String[] args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 3 && "data".equals(seg.get(2))) {
            return new Target("data", and(where, "raw_contact_id = " + Long.parseLong(seg.get(1))), args);
        }
        Target t = super.target(uri, where, args);
        String name = uri.getQueryParameter("account_name");
        if (name != null && ("raw_contacts".equals(t.table) || "groups".equals(t.table))) {
            // Given account_name without account_type, this goes on with a null type in the second
            // slot, while the platform contacts provider refuses a URI that names only one of the
            // two.
            String[] more = t.args == null ? new String[2] : Arrays.copyOf(t.args, t.args.length + 2);
            more[more.length - 2] = name;
            more[more.length - 1] = uri.getQueryParameter("account_type");
            return new Target(t.table, and(t.where, "account_name = ? AND account_type = ?"), more);
        }
        return t;
    }

    /** A user's own edit of data rows marks their raw contacts dirty. */
    private void dataEdit(Uri uri, Target t) {
        if (!asSyncAdapter(uri) && "data".equals(t.table)) {
            db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id IN (SELECT raw_contact_id FROM data"
                    + (t.where == null ? "" : " WHERE " + t.where) + ")", t.args == null ? new String[0] : t.args);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        dataEdit(uri, new Target(target(uri, null, null).table, "_id = " + ContentUris.parseId(row), null));
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        dataEdit(uri, target(uri, where, args));
        return super.update(uri, values, where, args);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        dataEdit(uri, target(uri, where, args));
        return super.delete(uri, where, args);
    }

    @Override
    protected void removed(String table, long id) {
        if ("raw_contacts".equals(table)) {
            db.delete("data", "raw_contact_id = " + id, null);
        }
    }
}
