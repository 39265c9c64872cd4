/*
 * Host stand-in's entry: boots the app under Robolectric from its manifest as one fresh phone, enters the rows of the
 * input file, binds the named service and calls performSync, then prints the SyncResult and the named tables.
 * Run: mvn -q test -Dtest=HostRun -Dhost.input=examples/contacts-a.json   (the server stand-in must be running;
 * -Dcloud.port=8765 by default). Input: {"account", "service" (class name), "authority", "extras" {},
 * "rows" {authority: {table: [row...]}}, "print" {authority: [table...]}}.
 * With "sdcard": true each phone gets its /mnt/sdcard (see Device.sdcard), "files" {path: file to copy there} are
 * placed before the rows, and the sdcard's files are printed after the sync (path, size, MD5).
 * With "steps": [...] the run is several syncs in turn, each step an object with the per-run fields above ("files",
 * "rows", "delete" {authority: {table: where}} as the user's app deletes, "extras", "print") and a "phone" name: a new
 * name is a new phone, a name seen before goes back to that phone as it was left.
 */
package standin;

import com.sec.android.sCloudSync.IDataSync.IDataSync;

import android.app.Service;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        String account = in.getString("account");
        JSONArray steps = in.optJSONArray("steps");
        Map<String, Runnable> phones = new HashMap<>();
        String current = null;
        try {
            for (int s = 0; s < (steps == null ? 1 : steps.length()); s++) {
                JSONObject step = steps == null ? in : steps.getJSONObject(s);
                String name = step.optString("phone", "phone" + s);
                if (!name.equals(current)) {
                    if (current != null) {
                        phones.put(current, Device.keep(in.getString("authority")));
                    }
                    if (phones.containsKey(name)) {
                        phones.get(name).run();
                    } else {
                        Device.setUp(account, "http://127.0.0.1:" + System.getProperty("cloud.port", "8765"));
                        if (in.optBoolean("sdcard")) {
                            Device.sdcard();
                        }
                    }
                    current = name;
                }
                if (steps != null) {
                    System.out.println("== phone " + name);
                }
                step(in, step, account);
            }
        } finally {
            Device.removeSdcard();
        }
    }

    private static void step(JSONObject in, JSONObject step, String account) throws Exception {
        JSONObject files = step.optJSONObject("files");
        for (Iterator<String> f = files == null ? null : files.keys(); f != null && f.hasNext();) {
            String path = f.next();
            Path to = Paths.get(path);
            Files.createDirectories(to.getParent());
            Files.copy(Paths.get(files.getString(path)), to, StandardCopyOption.REPLACE_EXISTING);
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

        JSONObject delete = step.optJSONObject("delete");
        for (Iterator<String> a = delete == null ? null : delete.keys(); a != null && a.hasNext();) {
            String authority = a.next();
            JSONObject tables = delete.getJSONObject(authority);
            for (Iterator<String> t = tables.keys(); t.hasNext();) {
                String table = t.next();
                RuntimeEnvironment.getApplication().getContentResolver()
                        .delete(Uri.parse("content://" + authority + "/" + table), tables.getString(table), null);
            }
        }

        Bundle extras = new Bundle();
        JSONObject ex = step.optJSONObject("extras");
        for (Iterator<String> k = ex == null ? null : ex.keys(); k != null && k.hasNext();) {
            String key = k.next();
            extras.putString(key, ex.getString(key));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(in.getString("service"));
        IDataSync binder = Device.bind(service);
        SyncResult result = Device.sync(binder, account, in.getString("authority"), extras);
        System.out.println("SyncResult: " + result + " hasError=" + result.hasError());

        JSONObject print = step.optJSONObject("print");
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
}
