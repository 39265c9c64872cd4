/*
 * Stand-in for the S Note 3 app's provider (com.samsung.android.snoteprovider): the SNote stand-in with the components
 * keyed by spd_id, plus syncstate (account_name, account_type, data) and syncSetting (one row; column 0 is the sync
 * switch, "true").
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SNote3Provider extends SNoteProvider {

    @Override
    protected String fk() {
        return "spd_id";
    }

    @Override
    protected String[] schema() {
        List<String> sql = new ArrayList<>(Arrays.asList(super.schema()));
        sql.add("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data TEXT)");
        sql.add("CREATE TABLE syncSetting (setting TEXT, _id INTEGER PRIMARY KEY AUTOINCREMENT)");
        sql.add("INSERT INTO syncSetting (setting) VALUES ('true')");
        return sql.toArray(new String[0]);
    }
}
