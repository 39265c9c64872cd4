/*
 * Runs the two note sync services through their binders against fresh phones and compares the
 * phones' note and component rows. Each phone gets `fileMgr` note rows and `fileMgrDetail`
 * component rows linked by a foreign key column whose name depends on the authority. `state()`
 * flattens both tables into a sorted set, so two phones can be compared with one equality check. A
 * test keeps the first phone's `ContentProvider` and registers it again later to switch back. The
 * static `INSTANCE` of `SNoteContract` is cleared before each test so the service picks its
 * authority for each test's phone.
 */
package com.sec.android.sCloudSync.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.sCloudSync.Constants.SNoteContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;

import standin.CloudServer;
import standin.Device;

/** SNoteSyncService and SNote3SyncService: notes with their component files, through the services' binders. */
@RunWith(RobolectricTestRunner.class)
public class SNoteSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String SNOTE = "com.samsung.android.provider.snote2";
    private static final String SNOTE3 = "com.samsung.android.snoteprovider";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
        // The authority is chosen once per process; each test's phone chooses anew.
        ReflectionHelpers.setStaticField(SNoteContract.class, "INSTANCE", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fresh phone; with notes, two notes a and b of two components each. */
    private void phone(String authority, boolean notes) throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        if (notes) {
            // Components name their note through `spd_id` under the `SNOTE3` authority and through
            // `snb_id` under the others.
            String fk = SNOTE3.equals(authority) ? "spd_id" : "snb_id";
            // Notes a and b get `_id` 1 and 2 here, which the components' note numbers below refer
            // to.
            Device.insert(authority, "fileMgr", new JSONArray("[" + note("a") + "," + note("b") + "]"));
            Device.insert(authority, "fileMgrDetail", new JSONArray("[" + part(fk, 1, "a/page.xml", "<p>a</p>") + ","
                    + part(fk, 1, "a/pen.dat", "a-strokes") + "," + part(fk, 2, "b/page.xml", "<p>b</p>") + ","
                    + part(fk, 2, "b/pen.dat", "b-strokes") + "]"));
        }
    }

    /**
     * JSON text for a note row with single quotes, which `JSONObject` accepts. It owns the note by
     * the test account and uses the name as both `syncname` and file stem.
     */
    private static String note(String name) {
        return "{'account_name':'" + ACCOUNT + "','account_type':'com.osp.app.signin','syncname':'" + name
                + "','syncpath':'/storage/sdcard0/SNote/" + name + ".snb'}";
    }

    /**
     * JSON text for a component row of note number `note`, stored under the `.tmp` directory with
     * inline content.
     */
    private static String part(String fk, int note, String path, String content) {
        return "{'" + fk + "':" + note + ",'path':'/storage/sdcard0/SNote/.tmp/" + path + "','content':'" + content + "'}";
    }

    private static SyncResult sync(Class<? extends Service> service, String authority) throws Exception {
        return Device.sync(Device.bind(service), ACCOUNT, authority, new Bundle());
    }

    /** The phone's components as "path=content checksum", and its notes' flags, timestamps and whether keyed. */
    private static Set<String> state(String authority) throws Exception {
        Set<String> out = new TreeSet<>();
        JSONArray parts = Device.rows(authority, "fileMgrDetail");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.getJSONObject(i);
            // `optString` returns an empty string when content or checksum is absent, so a
            // component still gets an entry in the set.
            out.add(p.getString("path") + "=" + p.optString("content") + " " + p.optString("checksum"));
        }
        JSONArray notes = Device.rows(authority, "fileMgr");
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.getJSONObject(i);
            out.add(n.getString("syncname") + " dirty=" + n.getString("dirty") + " deleted=" + n.getString("deleted")
                    + " keyed=" + n.optString("sync1").startsWith("DATASYNC_S") + " at " + n.optString("sync2"));
        }
        return out;
    }

    /** A uploads two notes; B gets them with identical components, edits one; A gets the edit. */
    private void roundTrip(Class<? extends Service> service, String authority) throws Exception {
        phone(authority, true);
        assertFalse(sync(service, authority).hasError());
        Set<String> a = state(authority);
        // After the upload, the components carry a checksum and both notes are clean, keyed and
        // stamped at 1.
        assertTrue(a.toString(), a.toString().contains("/storage/sdcard0/SNote/.tmp/b/pen.dat=b-strokes 1733b7ff")
                && a.toString().contains("a dirty=0 deleted=0 keyed=true at 1"));
        // Keeps the first phone's provider, because `phone()` below installs a new one under the
        // same authority.
        ContentProvider phoneA = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(authority).getLocalContentProvider();

        phone(authority, false);
        assertFalse(sync(service, authority).hasError());
        // The second phone must match the first phone exactly, including checksums, flags and
        // timestamps.
        assertEquals(a, state(authority));
        Device.edit(authority, "fileMgrDetail", "_id = 1", new JSONObject("{'content':'edited on B'}"));
        assertFalse(sync(service, authority).hasError());
        Set<String> b = state(authority);
        assertTrue(b.toString(), b.toString().contains("=edited on B"));

        ShadowContentResolver.registerProviderInternal(authority, phoneA); // back on phone A
        assertFalse(sync(service, authority).hasError());
        // The first phone ends up in the same state as the second phone, edited component
        // included.
        assertEquals(b, state(authority));
    }

    @Test
    public void snoteNotesAndTheirComponentsRoundTrip() throws Exception {
        roundTrip(SNoteSyncService.class, SNOTE);
    }

    @Test
    public void snote3NotesAndTheirComponentsRoundTrip() throws Exception {
        roundTrip(SNote3SyncService.class, SNOTE3);
    }

    @Test
    public void snoteUsesTheInfrawareProviderWhenItsPackageIsInstalled() throws Exception {
        String infraware = "com.infraware.provider.SNoteProvider";
        phone(infraware, true);
        // With this package installed, the SNote service syncs under the authority named above
        // instead of its default one.
        Device.install("com.sec.android.provider.snote", 1);
        assertFalse(sync(SNoteSyncService.class, infraware).hasError());
        assertTrue(state(infraware).toString().contains("b dirty=0 deleted=0 keyed=true at 1"));
    }

    @Test
    public void snote3SyncsNothingWhenItsSyncSettingIsOff() throws Exception {
        phone(SNOTE3, true);
        ContentValues off = new ContentValues();
        off.put("setting", "false");
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.parse("content://" + SNOTE3 + "/syncSetting"), off, null, null);
        // With the setting turned off, the sync reports a database error and touches nothing, so
        // the notes stay dirty, unkeyed and without a timestamp.
        assertTrue(sync(SNote3SyncService.class, SNOTE3).databaseError);
        assertTrue(state(SNOTE3).contains("a dirty=1 deleted=0 keyed=false at "));
    }

    @Test
    public void aFailedDownloadOfNote1LeavesTheChangesOfNote10() throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        // Note b gets `_id` 10, so its component's `spd_id` is 10 while note a's is 1, and 1 is a
        // prefix of 10.
        Device.insert(SNOTE3, "fileMgr", new JSONArray("[" + note("a") + ","
                + new JSONObject(note("b")).put("_id", 10) + "]"));
        Device.insert(SNOTE3, "fileMgrDetail", new JSONArray("[" + part("spd_id", 1, "a/page.xml", "<p>a</p>") + ","
                + part("spd_id", 10, "b/page.xml", "<p>b</p>") + "]"));
        assertFalse(sync(SNote3SyncService.class, SNOTE3).hasError());
        ContentProvider phoneA = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(SNOTE3).getLocalContentProvider();
        // Note a's server key, used to build the download path of note a's component that fails
        // below.
        String keyOfNoteA = Device.rows(SNOTE3, "fileMgr").getJSONObject(0).getString("sync1");

        phone(SNOTE3, false);
        assertFalse(sync(SNote3SyncService.class, SNOTE3).hasError());
        // A null selection edits every component on the second phone, so both notes change.
        Device.edit(SNOTE3, "fileMgrDetail", null, new JSONObject("{'content':'edited on B'}"));
        assertFalse(sync(SNote3SyncService.class, SNOTE3).hasError());
        String b = state(SNOTE3).toString();

        ShadowContentResolver.registerProviderInternal(SNOTE3, phoneA);
        // Only note a's page download fails. The sync's result is ignored, because a failure is
        // expected.
        server.failNext("/ors/SNOTE3/" + keyOfNoteA + "/page.xml?action=download", 200, "{\"rcode\":32002}");
        sync(SNote3SyncService.class, SNOTE3);
        for (String part : state(SNOTE3)) {
            // Every `b/page.xml` entry on the first phone must appear in the second phone's state.
            // Entries for other paths are not checked.
            assertTrue(part + " in " + b, !part.contains("b/page.xml") || b.contains(part));
        }
    }
}
