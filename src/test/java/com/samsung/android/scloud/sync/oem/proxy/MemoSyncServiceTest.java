/*
 * Checks memo sync end to end between two phones through one CloudServer. The first phone uploads
 * categories, memos and attachment files; then phone() starts a fresh device whose sync must
 * rebuild the same rows and file bytes. Each sync binds MemoSyncService and runs for ACCOUNT on
 * the memo authority.
 */
package com.samsung.android.scloud.sync.oem.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SyncResult;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;
import standin.Device;
import standin.MemoProvider;

@RunWith(RobolectricTestRunner.class)
public class MemoSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String MEMO = MemoProvider.AUTHORITY;
    private static final String OWNER = "'accountName':'" + ACCOUNT + "','accountType':'com.osp.app.signin'";
    /**
     * Attachment bytes that must come back unchanged after an upload and a download.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fresh phone: new providers and none of this app's last sync times. */
    private void phone() {
        Device.setUp(ACCOUNT, server.baseUrl());
    }

    private static SyncResult sync() throws Exception {
        return Device.sync(Device.bind(MemoSyncService.class), ACCOUNT, MEMO, new Bundle());
    }

    @Test
    public void categoryAndMemosWithTheirAttachmentReachASecondPhone() throws Exception {
        phone();
        Device.insert(MEMO, "category", new JSONArray("[{'UUID':'c1','_display_name':'Work'," + OWNER + "}]"));
        Device.insert(MEMO, "memo", new JSONArray("[{'UUID':'m1','categoryUUID':'c1','title':'Plan','content':'a'," + OWNER
                + "},{'UUID':'m2','categoryUUID':'c1','title':'List','content':'b'," + OWNER + "}]"));
        Device.insert(MEMO, "file", new JSONArray("[{'UUID':'f1','memoUUID':'m1','mime_type':'image/png'," + OWNER + "}]"));
        // The file's bytes go through the provider under file/<UUID>, apart from its row.
        Device.write(MEMO, "file/f1", IMAGE);
        SyncResult a = sync();
        assertFalse(a.toString(), a.hasError());
        JSONArray memos = Device.rows(MEMO, "memo");
        for (int i = 0; i < memos.length(); i++) {
            assertEquals("0", memos.getJSONObject(i).getString("isDirty"));
            assertTrue(memos.getJSONObject(i).getString("sync2").startsWith("SYNC_MEMO_DATA_"));
        }

        phone();
        // The second phone starts with no rows, so everything checked below came from the server.
        SyncResult b = sync();
        assertFalse(b.toString(), b.hasError());
        JSONArray categories = Device.rows(MEMO, "category");
        assertEquals(1, categories.length());
        assertEquals("Work", categories.getJSONObject(0).getString("_display_name"));
        memos = Device.rows(MEMO, "memo");
        assertEquals(2, memos.length());
        for (int i = 0; i < memos.length(); i++) {
            JSONObject m = memos.getJSONObject(i);
            assertEquals("c1", m.getString("categoryUUID"));
            // Titles are matched per UUID because the test does not fix the row order.
            assertEquals(m.getString("UUID").equals("m1") ? "Plan" : "List", m.getString("title"));
            assertEquals("0", m.getString("isDirty"));
        }
        assertEquals("m1", Device.rows(MEMO, "file").getJSONObject(0).getString("memoUUID"));
        // The row alone is not enough: the downloaded bytes must equal IMAGE exactly.
        assertArrayEquals(IMAGE, Device.read(MEMO, "file/f1"));
    }

    @Test
    public void anAttachmentTheUserRemovedDoesNotReachANewPhone() throws Exception {
        phone();
        Device.insert(MEMO, "memo", new JSONArray("[{'UUID':'m1','title':'Shed','content':'a'," + OWNER + "}]"));
        Device.insert(MEMO, "file", new JSONArray("[{'UUID':'keep','memoUUID':'m1','mime_type':'image/png'," + OWNER
                + "},{'UUID':'drop','memoUUID':'m1','mime_type':'image/png'," + OWNER + "}]"));
        Device.write(MEMO, "file/keep", IMAGE);
        Device.write(MEMO, "file/drop", new byte[] {1, 2});
        // The first sync uploads m1 with both attachments.
        assertFalse(sync().hasError());
        // Null values for drop is how this test removes that attachment; m1's content changes too,
        // so the memo is uploaded again without it.
        Device.edit(MEMO, "file", "UUID = 'drop'", null);
        Device.edit(MEMO, "memo", "UUID = 'm1'", new JSONObject("{'content':'b'}"));
        assertFalse(sync().hasError());

        phone();
        // A new phone gets only what the server now holds for m1: keep with its bytes, and no drop
        // row.
        assertFalse(sync().hasError());
        JSONArray files = Device.rows(MEMO, "file");
        assertEquals(1, files.length());
        assertEquals("keep", files.getJSONObject(0).getString("UUID"));
        assertArrayEquals(IMAGE, Device.read(MEMO, "file/keep"));
    }

    @Test
    public void downloadsAnsweredWithNoContentTypeGiveBackTheirConnections() throws Exception {
        phone();
        Device.insert(MEMO, "category", new JSONArray("[{'UUID':'c1','_display_name':'Work'," + OWNER + "}]"));
        Device.insert(MEMO, "memo", new JSONArray("[{'UUID':'m1','title':'Plan'," + OWNER + "},{'UUID':'m2','title':'List',"
                + OWNER + "}]"));
        // Puts one category and two memos on the server for the fresh phone below to download.
        assertFalse(sync().hasError());

        phone();
        // Two such answers: as many connections as the pool keeps for one server.
        server.answerNext("/ors/v2/download/", 200, null, "{}");
        server.answerNext("/ors/v2/download/", 200, null, "{}");
        // An array so the sync thread can hand back its SyncResult.
        SyncResult[] first = new SyncResult[1];
        // join(60000) also returns on timeout; first[0] still null then means that sync never
        // finished.
        Device.syncOnAThread(Device.bind(MemoSyncService.class), ACCOUNT, MEMO, first).join(60000);
        // The 200 answers with no content type must make this sync report an error rather than
        // wait.
        assertTrue("the sync hangs", first[0] != null && first[0].hasError());
        // This sync needs pooled connections again, so it only succeeds if the failed downloads
        // gave theirs back.
        assertFalse(sync().hasError());
        assertEquals(1, Device.rows(MEMO, "category").length());
        // With normal answers the second try brings down all rows.
        assertEquals(2, Device.rows(MEMO, "memo").length());
    }
}
