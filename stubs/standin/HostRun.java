/*
 * Host stand-in's entry: boots the app under Robolectric from its manifest, sets up a phone, enters the input's rows
 * and files as the phone's own apps would, binds the named service and calls performSync, then prints the SyncResult
 * and the named tables. Run: mvn -q test -Dtest=HostRun -Dhost.input=examples/contacts-a.json (the server stand-in
 * must be running; -Dcloud.port=8765 by default).
 * Input: {"account", "service" (class name), "authority", "packages" {package: versionCode} (other apps on each new
 * phone), "sdcard": true (each phone gets its /mnt/sdcard), and the fields of one step, or "steps": [step...]}.
 * A step: "phone" (a new name is a new phone, a name seen before goes back to that phone as it was left; none: the
 * phone of the step before), "service" and "authority" (if not the input's), "copy" {sdcard path: file to copy there},
 * "rows" {authority: {table: [row...]}}, "files" {authority: {path: "base64:..."}} (written through the provider's
 * openFileDescriptor), "edit" [{"authority", "table" (or table/id), "where", "values" (none: delete)}] (the user's
 * edits), "extras" {}, "print" {authority: [table, or a file path such as file/<id>]}; then it syncs and prints.
 * A step with "broadcast": action sends that system broadcast instead of syncing (the receivers run, and the services
 * they start).
 * With "intent" {"action", "SOURCE_LIST" [...], "TRIGGER", "ACCOUNT_NAME"} the service is started with that intent
 * instead of bound, and each sync waits for every source's finished status event (EventService prints them).
 */
package standin;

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

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        JSONObject in = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("host.input"))),
                StandardCharsets.UTF_8));
        JSONArray steps = in.optJSONArray("steps");
        Map<String, Runnable> phones = new HashMap<>();
        String current = null;
        try {
            for (int s = 0; s < (steps == null ? 1 : steps.length()); s++) {
                JSONObject step = steps == null ? in : steps.getJSONObject(s);
                String name = step.optString("phone", current == null ? "A" : current);
                if (!name.equals(current)) {
                    if (current != null) {
                        phones.put(current, Device.keep());
                    }
                    if (phones.containsKey(name)) {
                        phones.get(name).run();
                    } else {
                        Device.setUp(in.getString("account"), "http://127.0.0.1:" + System.getProperty("cloud.port", "8765"));
                        if (in.optBoolean("sdcard")) {
                            Device.sdcard();
                        }
                        JSONObject packages = in.optJSONObject("packages");
                        for (Iterator<String> p = packages == null ? null : packages.keys(); p != null && p.hasNext();) {
                            String pkg = p.next();
                            Device.install(pkg, packages.getInt(pkg));
                        }
                    }
                    current = name;
                }
                if (steps != null) {
                    System.out.println("== phone " + name);
                }
                step(in, step);
            }
        } finally {
            Device.removeSdcard();
        }
    }

    private static void step(JSONObject in, JSONObject step) throws Exception {
        JSONObject copy = step.optJSONObject("copy");
        for (Iterator<String> f = copy == null ? null : copy.keys(); f != null && f.hasNext();) {
            String path = f.next();
            Path to = Paths.get(path);
            Files.createDirectories(to.getParent());
            Files.copy(Paths.get(copy.getString(path)), to, StandardCopyOption.REPLACE_EXISTING);
        }

        JSONObject rows = step.optJSONObject("rows");
        for (Iterator<String> a = rows == null ? null : rows.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONObject tables = rows.getJSONObject(authority);
            for (Iterator<String> t = tables.keys(); t.hasNext();) {
                String table = t.next();
                Device.insert(authority, table, tables.getJSONArray(table));
            }
        }

        JSONObject files = step.optJSONObject("files");
        for (Iterator<String> a = files == null ? null : files.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONObject paths = files.getJSONObject(authority);
            for (Iterator<String> p = paths.keys(); p.hasNext();) {
                String path = p.next();
                Device.write(authority, path, Base64.decode(paths.getString(path).substring(7), Base64.DEFAULT));
            }
        }

        JSONArray edits = step.optJSONArray("edit");
        for (int i = 0; edits != null && i < edits.length(); i++) {
            JSONObject e = edits.getJSONObject(i);
            Device.edit(e.getString("authority"), e.getString("table"), e.optString("where", null),
                    e.optJSONObject("values"));
        }

        Bundle extras = new Bundle();
        JSONObject ex = step.optJSONObject("extras");
        for (Iterator<String> k = ex == null ? null : ex.keys(); k != null && k.hasNext();) {
            String key = k.next();
            extras.putString(key, ex.getString(key));
        }
        JSONObject intent = in.optJSONObject("intent");
        if (step.has("broadcast")) {
            Device.broadcast(step.getString("broadcast"));
            System.out.println("Broadcast: " + step.getString("broadcast"));
        } else if (intent != null) {
            JSONArray list = intent.getJSONArray("SOURCE_LIST");
            String[] sources = new String[list.length()];
            for (int k = 0; k < sources.length; k++) {
                sources[k] = list.getString(k);
            }
            EventService events = Robolectric.buildService(EventService.class).create().get();
            Class<? extends Service> service = service(step, in);
            Device.start(service, new Intent(RuntimeEnvironment.getApplication(), service)
                    .setAction(intent.getString("action")).putExtra("SOURCE_LIST", sources)
                    .putExtra("TRIGGER", intent.optString("TRIGGER", null))
                    .putExtra("ACCOUNT_NAME", intent.optString("ACCOUNT_NAME", null)));
            events.await(205, sources.length);
        } else {
            SyncResult result = Device.sync(Device.bind(service(step, in)), in.getString("account"),
                    step.optString("authority", in.optString("authority")), extras);
            System.out.println("SyncResult: " + result + " hasError=" + result.hasError());
        }

        JSONObject print = step.optJSONObject("print");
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
        if (in.optBoolean("sdcard")) {
            Path card = Paths.get("/mnt/sdcard").toRealPath();
            List<Path> all = Files.walk(card).filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            System.out.println("/mnt/sdcard:");
            for (Path p : all) {
                byte[] b = Files.readAllBytes(p);
                System.out.printf("  %s %d bytes md5 %032x%n", card.relativize(p), b.length,
                        new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> service(JSONObject step, JSONObject in) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(step.optString("service", in.optString("service")));
    }
}
