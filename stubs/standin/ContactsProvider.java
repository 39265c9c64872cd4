/*
 * Stand-in for the device's contacts provider (com.android.contacts), on the shared SQLite stand-in.
 * raw_contacts/<id>/data reaches the raw contact's data rows, which are removed with it.
 */
package standin;

import android.net.Uri;

import java.util.List;

public class ContactsProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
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
        return super.target(uri, where, args);
    }

    @Override
    protected void removed(String table, long id) {
        if ("raw_contacts".equals(table)) {
            db.delete("data", "raw_contact_id = " + id, null);
        }
    }
}
