/*
 * Checks the pen memo sync service end to end: memo rows, their `ExtData` rows and the files those
 * rows point to on the simulated sdcard. Each test builds one or more phones with `phone()`, which
 * points the device at the shared server and mounts an sdcard. It saves memos with `memo()`, which
 * writes two files and inserts the `PenMemo` and `ExtData` rows naming them, and then calls
 * `sync()`. `Device.keep()` returns a `Runnable` that the tests run later to switch back to that
 * phone before syncing it again. `server.failNext` injects one failing reply for a path prefix, so
 * a test can check that a single failure stays confined to one memo or leaves a memo dirty.
 */
package com.sec.android.sCloudSync.Services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Base64;

import com.sec.android.sCloudSync.Constants.SMemoContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SMemoSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String AUTHORITY = SMemoContract.AUTHORITY;
    /**
     * Root of the memo files on the sdcard. `files()` builds both file paths under it.
     */
    private static final String DIR = "/mnt/sdcard/Application/SMemo/";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The sdcard is removed after each test, so files written by one test cannot satisfy the
        // file checks of another.
        Device.removeSdcard();
    }

    private void phone() throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        Device.sdcard();
    }

    private SyncResult sync() throws Exception {
        return Device.sync(Device.bind(SMemoSyncService.class), ACCOUNT, AUTHORITY, new Bundle());
    }

    /**
     * Base memo or folder row owned by the test account. `isFolder` is 1 for a folder and 0 for a
     * memo, and `ParentID` 0 means the top level.
     */
    private static JSONObject row(String title, int isFolder, long parentId) throws Exception {
        return new JSONObject().put("account_name", ACCOUNT).put("account_type", Device.ACCOUNT_TYPE)
                .put("Title", title).put("IsFolder", isFolder).put("ParentID", parentId);
    }

    /** The memo's two files as the pen memo app writes them: its switcher image and its ExtData data file. */
    private static Path[] files(String title) {
        // Index 0 is the switcher image and index 1 is the data file. `memo()`, `assertFiles` and
        // the `failNext` paths in the tests all rely on this order.
        return new Path[] {Paths.get(DIR + "switcher/" + title + ".png"), Paths.get(DIR + "image/" + title + ".dat")};
    }

    /** Saves memo number id as the pen memo app would, with both its files. */
    private static void memo(long id, String title, long folderId) throws Exception {
        for (Path f : files(title)) {
            Files.createDirectories(f.getParent());
            Files.write(f, (f.getFileName() + " of " + title).getBytes(UTF_8));
        }
        Device.insert(AUTHORITY, "PenMemo", new JSONArray().put(row(title, 0, folderId).put("_id", id)
                .put("SwitcherImage", files(title)[0].toString())));
        // The `ExtData` row points at the data file through a "base64:"-prefixed `Data` value that
        // encodes the file's path string. Type 1 marks the entry that carries a file.
        Device.insert(AUTHORITY, "ExtData", new JSONArray().put(new JSONObject().put("MemoID", id).put("Type", 1)
                .put("Data", "base64:" + Base64.encodeToString(files(title)[1].toString().getBytes(UTF_8), Base64.NO_WRAP))));
    }

    private static void assertFiles(String title, boolean there) throws Exception {
        for (Path f : files(title)) {
            assertEquals(f.toString(), there, Files.exists(f));
            if (there) {
                assertArrayEquals((f.getFileName() + " of " + title).getBytes(UTF_8), Files.readAllBytes(f));
            }
        }
    }

    @Test
    public void memosWithTheirFilesReachASecondPhoneAndLeaveItWhenDeleted() throws Exception {
        phone();
        Device.insert(AUTHORITY, "PenMemo", new JSONArray().put(row("Work", 1, 0)));
        memo(2, "Shopping", 1);
        memo(3, "Ideas", 1);
        assertFalse(sync().hasError());
        // Two memos with two files each give four file tracker rows after the first upload. The
        // folder has no files.
        assertEquals(4, Device.rows(SMemoContract.FILETRACKER_URI.getAuthority(), "FileTracker").length());
        Runnable phoneA = Device.keep();

        phone();
        SyncResult b = sync();
        assertFalse(b.toString(), b.hasError());
        JSONArray rows = Device.rows(AUTHORITY, "PenMemo");
        assertEquals(3, rows.length());
        String folderId = null;
        for (int i = 0; i < 3; i++) {
            JSONObject r = rows.getJSONObject(i);
            // Records the second phone's `_id` for the Work folder. It is set once the loop
            // reaches that row, whatever the row order.
            folderId = "Work".equals(r.getString("Title")) ? r.getString("_id") : folderId;
            assertEquals("0", r.getString("deleted"));
        }
        for (int i = 0; i < 3; i++) {
            JSONObject r = rows.getJSONObject(i);
            // The folder stays at the top level. Each memo must point to the folder's `_id` on
            // this phone, not to id 1 as on the first phone.
            assertEquals("Work".equals(r.getString("Title")) ? "0" : folderId, r.getString("ParentID"));
        }
        assertFiles("Shopping", true);
        assertFiles("Ideas", true);
        Runnable phoneB = Device.keep();

        phoneA.run();
        // The deletion happens on the first phone, uploads with its sync, and then the second
        // phone's sync must apply it.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SMemoContract.SMEMO_URI, "Title = 'Shopping'", null);
        assertFalse(sync().hasError());
        phoneB.run();
        assertFalse(sync().hasError());
        assertEquals(2, Device.rows(AUTHORITY, "PenMemo").length());
        // Only Ideas's `ExtData` row remains. The deleted memo's row and both of its files are
        // gone from the second phone.
        assertEquals(1, Device.rows(AUTHORITY, "ExtData").length());
        assertFiles("Shopping", false);
        assertFiles("Ideas", true);
    }

    @Test
    public void anExtDataRowWithoutDataTravelsWithItsMemoAndLeavesWithIt() throws Exception {
        phone();
        // an entry without Data, listed before the memo's entry with its file
        Device.insert(AUTHORITY, "ExtData", new JSONArray().put(new JSONObject().put("MemoID", 1).put("Type", 3)));
        memo(1, "Shopping", 0);
        assertFalse(sync().hasError());
        Runnable phoneA = Device.keep();

        phone();
        assertFalse(sync().hasError());
        // Both `ExtData` rows arrive, the one without `Data` included.
        assertEquals(2, Device.rows(AUTHORITY, "ExtData").length());
        assertFiles("Shopping", true);
        Runnable phoneB = Device.keep();

        phoneA.run();
        // With no selection, this deletes every memo on the first phone.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SMemoContract.SMEMO_URI, null, null);
        assertFalse(sync().hasError());
        phoneB.run();
        assertFalse(sync().hasError());
        assertEquals(0, Device.rows(AUTHORITY, "PenMemo").length());
        assertEquals(0, Device.rows(AUTHORITY, "ExtData").length());
        assertFiles("Shopping", false);
    }

    @Test
    public void anUnchangedFileIsNotSentAgain() throws Exception {
        phone();
        memo(1, "Shopping", 0);
        assertFalse(sync().hasError());
        ContentValues title = new ContentValues();
        title.put("Title", "Groceries");
        // Changes only the title, so the memo becomes dirty while its files stay unchanged.
        RuntimeEnvironment.getApplication().getContentResolver().update(SMemoContract.SMEMO_URI, title, null, null);
        // A file sent again would meet this failure, and its memo's record would stay unsent (dirty).
        server.failNext("/ors/", 500, "{}");
        assertFalse(sync().hasError());
        // The memo record went out, which shows the failing file upload was never attempted.
        assertEquals("0", Device.rows(AUTHORITY, "PenMemo").getJSONObject(0).getString("dirty"));
    }

    @Test
    public void aFileMissingOnTheServerFailsOnlyItsMemo() throws Exception {
        phone();
        memo(1, "Shopping", 0);
        memo(2, "Ideas", 0);
        assertFalse(sync().hasError());

        phone();
        // Fails the first request for Ideas's data file with an rcode in a 200 body. The path is
        // "/ors" followed by the absolute file path.
        server.failNext("/ors" + files("Ideas")[1], 200, "{\"rcode\":32002}");
        assertFalse(sync().hasError());
        JSONArray rows = Device.rows(AUTHORITY, "PenMemo");
        // Only Shopping is created on the second phone. Ideas is dropped, along with its `ExtData`
        // row and both of its files.
        assertEquals(1, rows.length());
        assertEquals("Shopping", rows.getJSONObject(0).getString("Title"));
        assertEquals(1, Device.rows(AUTHORITY, "ExtData").length());
        assertFiles("Shopping", true);
        assertFiles("Ideas", false);
    }

    @Test
    public void aFailedDownloadOfMemo1LeavesTheChangesOfMemo12() throws Exception {
        phone();
        memo(1, "Shopping", 0);
        memo(12, "Ideas", 0);
        assertFalse(sync().hasError());
        Runnable phoneA = Device.keep();

        phone();
        assertFalse(sync().hasError());
        // Rewrites Shopping's switcher image on the second phone, so the next sync uploads a new
        // version of it.
        Files.write(files("Shopping")[0], "new switcher".getBytes(UTF_8));
        // A null selection tags every memo, so both memos become dirty. The second edit changes
        // only memo 12's `ExtData` row, found by its title.
        Device.edit(AUTHORITY, "PenMemo", null, new JSONObject().put("Tag", "B"));
        Device.edit(AUTHORITY, "ExtData", "MemoID IN (SELECT _id FROM PenMemo WHERE Title = 'Ideas')",
                new JSONObject().put("TextInfo", "edited on B"));
        assertFalse(sync().hasError());

        phoneA.run();
        // Memo 1's switcher download fails on the first phone. The result of this sync is not
        // asserted, because a failure is expected.
        server.failNext("/ors" + files("Shopping")[0] + "?action=download", 500, "{}");
        sync();
        JSONArray extData = Device.rows(AUTHORITY, "ExtData");
        // The second `ExtData` row is memo 12's, and it must carry the second phone's edit even
        // though memo 1's download failed.
        assertEquals("12", extData.getJSONObject(1).getString("MemoID"));
        assertEquals("edited on B", extData.getJSONObject(1).optString("TextInfo"));
    }

    @Test
    public void aFolderTheServerKeepsMissingFailsTheMemoAfterOneRetry() throws Exception {
        phone();
        memo(1, "Shopping", 0);
        // Queues three failing replies for each file's parent folder upload, more than one attempt
        // and one retry can consume.
        for (int i = 0; i < 3; i++) {
            for (Path f : files("Shopping")) {
                server.failNext("/ors" + f.getParent() + "/?action=upload", 200, "{\"rcode\":32000}");
            }
        }
        assertFalse(sync().hasError());
        // The memo stays dirty, so it will be tried again on a later sync. The sync as a whole
        // reports no error.
        assertEquals("1", Device.rows(AUTHORITY, "PenMemo").getJSONObject(0).getString("dirty"));
    }
}
