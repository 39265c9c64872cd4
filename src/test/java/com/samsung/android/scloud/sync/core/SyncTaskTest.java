package com.samsung.android.scloud.sync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.scloud.sync.common.MetaManager;
import com.samsung.android.scloud.sync.oem.proxy.MemoSyncService;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import standin.CloudServer;
import standin.Device;
import standin.MemoProvider;

/** The rules SyncTask syncs by, seen through MemoSyncService (categories, then memos). */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String MEMO = MemoProvider.AUTHORITY;
    private static final String[] SOURCES = {"MEMO_CATE", "MEMO_DATA"};
    private static final String OWNER = "'accountName':'" + ACCOUNT + "','accountType':'com.osp.app.signin'";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
        NewProcess.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MetaManager meta() {
        return MetaManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A fresh phone, with two memos (m2 with an attachment) if asked. */
    private void phone(boolean withMemos) throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        meta().clear();
        if (withMemos) {
            Device.insert(MEMO, "memo", new JSONArray("[{'UUID':'m1','title':'Plan','content':'a'," + OWNER
                    + "},{'UUID':'m2','title':'List','content':'b'," + OWNER + "}]"));
            Device.insert(MEMO, "file", new JSONArray("[{'UUID':'f2','memoUUID':'m2'," + OWNER + "}]"));
            Device.write(MEMO, "file/f2", new byte[] {1, 2, 3});
        }
    }

    /** What Device.setUp replaces of the current phone: its memo app and its last server sync times. */
    private static Object[] save() {
        return new Object[] {ShadowContentResolver.getProvider(Uri.parse("content://" + MEMO)),
                meta().getLastServerSyncTime(SOURCES[0]), meta().getLastServerSyncTime(SOURCES[1])};
    }

    /** Back to a phone after another one was set up: its memo app and its last server sync times. */
    private static void resume(Object[] phone) {
        ShadowContentResolver.registerProviderInternal(MEMO, (ContentProvider) phone[0]);
        for (int i = 0; i < SOURCES.length; i++) {
            meta().setLastServerSyncTime(SOURCES[i], (Long) phone[i + 1]);
            meta().commitLastSyncTime(SOURCES[i]);
        }
    }

    private static SyncResult sync() throws Exception {
        return Device.sync(Device.bind(MemoSyncService.class), ACCOUNT, MEMO, new Bundle());
    }

    private static void edit(String uuid, String content) {
        ContentValues v = new ContentValues();
        v.put("content", content);
        RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse("content://" + MEMO + "/memo/" + uuid), v, null, null);
    }

    @Test
    public void aNewerServerCopyWinsAndAServerDeleteRemovesTheLocalMemo() throws Exception {
        phone(true);
        assertFalse(sync().hasError());
        edit("m1", "older edit on A");
        Object[] a = save();

        phone(false);
        assertFalse(sync().hasError());
        edit("m1", "newer edit on B");
        RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://" + MEMO + "/memo/m2"), null, null);
        SyncResult b = sync();
        assertFalse(b.toString(), b.hasError());

        resume(a);
        SyncResult again = sync();
        assertFalse(again.toString(), again.hasError());
        JSONArray memos = Device.rows(MEMO, "memo");
        assertEquals(1, memos.length());
        assertEquals("newer edit on B", memos.getJSONObject(0).getString("content"));
        assertEquals("0", memos.getJSONObject(0).getString("isDirty"));
        assertEquals(0, Device.rows(MEMO, "file").length());
    }

    @Test
    public void aFailedItemTransactionIsCancelledAndCounted() throws Exception {
        phone(true);
        server.failNext("/ors/v2/tx/upload/", 500, "{\"rcode\":99999}");
        SyncResult r = sync();
        assertEquals(1, r.stats.numAuthExceptions);
        Field txs = CloudServer.class.getDeclaredField("txs");
        txs.setAccessible(true);
        assertTrue("transaction left open", ((Map<?, ?>) txs.get(server)).isEmpty());
        JSONArray memos = Device.rows(MEMO, "memo");
        assertEquals("1", memos.getJSONObject(0).getString("isDirty"));
        assertFalse(memos.getJSONObject(0).has("sync2"));
        assertEquals("0", memos.getJSONObject(1).getString("isDirty"));
        assertEquals(0, meta().getLastServerSyncTime("MEMO_DATA"));

        assertFalse(sync().hasError());
        assertEquals("0", Device.rows(MEMO, "memo").getJSONObject(0).getString("isDirty"));
    }

    @Test
    public void firstSyncWhenTheServerHasNoFolderYetSucceeds() throws Exception {
        phone(false);
        SyncResult r = sync();
        assertFalse(r.toString(), r.hasError());
        assertTrue(meta().getLastServerSyncTime("MEMO_CATE") > 0);
        assertTrue(meta().getLastServerSyncTime("MEMO_DATA") > 0);
    }
}
