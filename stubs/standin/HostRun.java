/*
 * Host stand-in's entry: boots the app under Robolectric from its manifest as one fresh phone, enters the rows of the
 * input file, binds the named service and calls performSync, then prints the SyncResult and the named tables.
 * Run: mvn -q test -Dtest=HostRun -Dhost.input=examples/contacts-a.json   (the server stand-in must be running;
 * -Dcloud.port=8765 by default). Input: {"account", "service" (class name), "authority", "extras" {},
 * "rows" {authority: {table: [row...]}}, "files" {authority: {path: "base64:..."}} (written through the provider's
 * openFileDescriptor), "print" {authority: [table, or a file path such as file/<id>]}, "then" [{"edit":
 * [{"authority", "table" (or table/id), "where", "values" (none: delete)}]}] (each step: the user's edits, then
 * another sync and print). With "intent" {"action", "SOURCE_LIST" [...], "TRIGGER", "ACCOUNT_NAME"} the service is
 * started with that intent instead of bound, and each sync waits for every source's finished status event.
 */
package standin;

import com.sec.android.sCloudSync.IDataSync.IDataSync;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        JSONObject in = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("host.input"))),
                StandardCharsets.UTF_8));
        String account = in.getString("account");
        Device.setUp(account, "http://127.0.0.1:" + System.getProperty("cloud.port", "8765"));

        JSONObject rows = in.optJSONObject("rows");
        for (Iterator<String> a = rows == null ? null : rows.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONObject tables = rows.getJSONObject(authority);
            for (Iterator<String> t = tables.keys(); t.hasNext();) {
                String table = t.next();
                Device.insert(authority, table, tables.getJSONArray(table));
            }
        }

        JSONObject files = in.optJSONObject("files");
        for (Iterator<String> a = files == null ? null : files.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONObject paths = files.getJSONObject(authority);
            for (Iterator<String> p = paths.keys(); p.hasNext();) {
                String path = p.next();
                Device.write(authority, path, Base64.decode(paths.getString(path).substring(7), Base64.DEFAULT));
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
        JSONObject intent = in.optJSONObject("intent");
        IDataSync binder = intent == null ? Device.bind(service) : null;
        EventService events = intent == null ? null : Robolectric.buildService(EventService.class).create().get();
        syncAndPrint(in, service, binder, account, extras, events);

        // Later runs on the same phone: the user's edits of each step, then another sync.
        JSONArray then = in.optJSONArray("then");
        for (int s = 0; then != null && s < then.length(); s++) {
            JSONArray edits = then.getJSONObject(s).getJSONArray("edit");
            for (int i = 0; i < edits.length(); i++) {
                JSONObject e = edits.getJSONObject(i);
                Device.edit(e.getString("authority"), e.getString("table"), e.optString("where", null),
                        e.optJSONObject("values"));
            }
            syncAndPrint(in, service, binder, account, extras, events);
        }
    }

    private static void syncAndPrint(JSONObject in, Class<? extends Service> service, IDataSync binder, String account,
            Bundle extras, EventService events) throws Exception {
        if (events != null) {
            JSONObject i = in.getJSONObject("intent");
            JSONArray list = i.getJSONArray("SOURCE_LIST");
            String[] sources = new String[list.length()];
            for (int k = 0; k < sources.length; k++) {
                sources[k] = list.getString(k);
            }
            events.events.clear();
            Device.start(service, new Intent(RuntimeEnvironment.getApplication(), service).setAction(i.getString("action"))
                    .putExtra("SOURCE_LIST", sources).putExtra("TRIGGER", i.optString("TRIGGER", null))
                    .putExtra("ACCOUNT_NAME", i.optString("ACCOUNT_NAME", null)));
            events.await(205, sources.length);
        } else {
            SyncResult result = Device.sync(binder, account, in.getString("authority"), extras);
            System.out.println("SyncResult: " + result + " hasError=" + result.hasError());
        }

        JSONObject print = in.optJSONObject("print");
        for (Iterator<String> a = print == null ? null : print.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONArray tables = print.getJSONArray(authority);
            for (int i = 0; i < tables.length(); i++) {
                if (tables.getString(i).contains("/")) {
                    byte[] b = Device.read(authority, tables.getString(i));
                    System.out.println(authority + "/" + tables.getString(i) + ": " + b.length + " bytes base64:"
                            + Base64.encodeToString(b, Base64.NO_WRAP));
                    continue;
                }
                System.out.println(authority + "/" + tables.getString(i) + ":");
                JSONArray r = Device.rows(authority, tables.getString(i));
                for (int j = 0; j < r.length(); j++) {
                    System.out.println("  " + r.get(j));
                }
            }
        }
    }
}
