/*
 * Host stand-in's entry: boots the app under Robolectric from its manifest as one fresh phone, enters the rows of the
 * input file, binds the named service and calls performSync, then prints the SyncResult and the named tables.
 * Run: mvn -q test -Dtest=HostRun -Dhost.input=examples/contacts-a.json   (the server stand-in must be running;
 * -Dcloud.port=8765 by default). Input: {"account", "service" (class name), "authority", "extras" {},
 * "packages" {package: versionCode}, "rows" {authority: {table: [row...]}}, "update" {authority: {table:
 * [{"where", "values" {}}...]}}, "print" {authority: [table...]}, "phone" (name)}. Several files, comma-separated, run
 * in turn in one host; a file naming a phone met earlier in the run is that phone again (the provider of its first
 * file's authority).
 */
package standin;

import com.sec.android.sCloudSync.IDataSync.IDataSync;

import android.app.Service;
import android.content.ContentProvider;
import android.content.SyncResult;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        Map<String, Map<String, ContentProvider>> phones = new HashMap<>();
        for (String file : System.getProperty("host.input").split(",")) {
            run(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)), phones);
        }
    }

    private void run(JSONObject in, Map<String, Map<String, ContentProvider>> phones) throws Exception {
        String account = in.getString("account");
        String phone = in.optString("phone", null);
        if (phones.containsKey(phone)) {
            Device.resume(phones.get(phone));
        } else {
            Device.setUp(account, "http://127.0.0.1:" + System.getProperty("cloud.port", "8765"));
            if (phone != null) {
                phones.put(phone, Device.keep(in.getString("authority")));
            }
        }
        JSONObject packages = in.optJSONObject("packages");
        for (Iterator<String> p = packages == null ? null : packages.keys(); p != null && p.hasNext();) {
            String name = p.next();
            Device.install(name, packages.getInt(name));
        }

        for (String part : new String[] {"rows", "update"}) {
            JSONObject rows = in.optJSONObject(part);
            for (Iterator<String> a = rows == null ? null : rows.keys(); a != null && a.hasNext();) {
                String authority = a.next();
                JSONObject tables = rows.getJSONObject(authority);
                for (Iterator<String> t = tables.keys(); t.hasNext();) {
                    String table = t.next();
                    JSONArray r = tables.getJSONArray(table);
                    for (int i = 0; "update".equals(part) && i < r.length(); i++) {
                        Device.update(authority, table, r.getJSONObject(i).getString("where"),
                                r.getJSONObject(i).getJSONObject("values"));
                    }
                    if ("rows".equals(part)) {
                        Device.insert(authority, table, r);
                    }
                }
            }
        }

        Bundle extras = new Bundle();
        JSONObject ex = in.optJSONObject("extras");
        for (Iterator<String> k = ex == null ? null : ex.keys(); k != null && k.hasNext();) {
            String key = k.next();
            extras.putString(key, ex.getString(key));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(in.getString("service"));
        IDataSync binder = Device.bind(service);
        SyncResult result = Device.sync(binder, account, in.getString("authority"), extras);
        System.out.println("SyncResult: " + result + " hasError=" + result.hasError());

        JSONObject print = in.optJSONObject("print");
        for (Iterator<String> a = print == null ? null : print.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONArray tables = print.getJSONArray(authority);
            for (int i = 0; i < tables.length(); i++) {
                System.out.println(authority + "/" + tables.getString(i) + ":");
                JSONArray r = Device.rows(authority, tables.getString(i));
                for (int j = 0; j < r.length(); j++) {
                    System.out.println("  " + r.get(j));
                }
            }
        }
    }
}
