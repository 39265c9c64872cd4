/*
 * Each test runs a real sync against CloudServer with one category and one memo on the device,
 * holds the MEMO_DATA listing request with two latches, and sends control intents while it is
 * held. EventService, built in setUp, collects status events as "status rcode source" strings that
 * the tests compare in order.
 */
package com.samsung.android.scloud.sync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.CloudServer;
import standin.Device;
import standin.EventService;
import standin.MemoProvider;

/** Intents to SyncTaskService, as a program that embeds the framework sends them, and the status events it hears. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String MEMO = MemoProvider.AUTHORITY;
    private static final String OWNER = "'accountName':'" + ACCOUNT + "','accountType':'com.osp.app.signin'";

    private CloudServer server;
    private ServiceController<EventService> listener;
    /**
     * Both latches start at 1: holdNext takes them, the test waits on reached, and the listing is
     * answered only once release is counted down.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
        Device.setUp(ACCOUNT, server.baseUrl());
        Device.insert(MEMO, "category", new JSONArray("[{'UUID':'c1','_display_name':'Work'," + OWNER + "}]"));
        Device.insert(MEMO, "memo", new JSONArray("[{'UUID':'m1','categoryUUID':'c1','title':'Plan'," + OWNER + "}]"));
        listener = Robolectric.buildService(EventService.class).create();
    }

    @After
    public void tearDown() {
        // Frees a request still held when a test ends, such as the cancelled one; on a latch
        // already at zero it does nothing.
        release.countDown();
        listener.destroy();
        server.stop();
    }

    private static void send(String action, String... sources) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncTaskService.class).setAction(action)
                .putExtra("SOURCE_LIST", sources).putExtra("TRIGGER", "sync_self").putExtra("ACCOUNT_NAME", ACCOUNT);
        Device.start(SyncTaskService.class, intent);
    }

    /** Holds the memo sync at its server listing; true once it has got there. */
    private boolean holdMemoListing() throws InterruptedException {
        server.holdNext("/ors/v2/ls/MEMO_DATA", reached, release);
        send("REQUEST_SYNC", "MEMO_DATA");
        return reached.await(60, TimeUnit.SECONDS);
    }

    private static String memo(String column) throws Exception {
        return Device.rows(MEMO, "memo").getJSONObject(0).getString(column);
    }

    /** True once a sync thread waits (in a pause). */
    private static boolean paused() throws InterruptedException {
        // Checks at once, then every 20 ms for about 20 seconds; only an untimed wait
        // (State.WAITING) on a thread named REQUEST_SYNC counts, not a sleep or a timed wait.
        for (int i = 0; i < 1000; i++, Thread.sleep(20)) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("REQUEST_SYNC") && t.getState() == Thread.State.WAITING) return true;
            }
        }
        return false;
    }

    @Test
    public void requestSyncRunsEachSourceAndAPauseHoldsItUntilResume() throws Exception {
        server.holdNext("/ors/v2/ls/MEMO_DATA", reached, release);
        send("REQUEST_SYNC", "MEMO_CATE", "MEMO_DATA");
        assertTrue(reached.await(60, TimeUnit.SECONDS));
        send("OPERATION_PAUSE", "MEMO_DATA");
        // The pause arrives while the listing is held, so its 203 must be heard before release.
        listener.get().await(203, 1);
        release.countDown();
        // Waits for the first 205, which by the list below is MEMO_CATE's, giving the MEMO_DATA
        // thread time to reach its pause.
        listener.get().await(205, 1);
        assertTrue("the paused sync does not wait", paused());
        // The paused MEMO_DATA run has not cleared the memo's dirty flag yet.
        assertEquals("1", memo("isDirty"));

        send("OPERATION_RESUME", "MEMO_DATA");
        // await(205, 2) returns every event so far; MEMO_CATE's 205 falls between MEMO_DATA's 203
        // and 204, so pausing MEMO_DATA did not hold the other source.
        assertEquals(Arrays.asList("203 301 MEMO_DATA", "205 301 MEMO_CATE", "204 301 MEMO_DATA", "205 301 MEMO_DATA"),
                listener.get().await(205, 2));
        assertEquals("0", memo("isDirty"));
        assertTrue(memo("sync2").startsWith("SYNC_MEMO_DATA_"));
        assertEquals("0", Device.rows(MEMO, "category").getJSONObject(0).getString("isDirty"));
    }

    @Test
    public void cancelDuringARunEndsItWith306() throws Exception {
        assertTrue(holdMemoListing());
        // release is never counted down here, so the cancel has to end the run while its listing
        // is still held.
        send("OPERATION_CANCEL", "MEMO_DATA");
        assertEquals(Arrays.asList("205 306 MEMO_DATA"), listener.get().await(205, 1));
        assertEquals("1", memo("isDirty"));
    }

    @Test
    public void aSecondRequestWhileOneRunsIsRefusedWith316() throws Exception {
        assertTrue(holdMemoListing());
        // Sent while the first run is held; its 205 with 316 is the first 205 heard, before the
        // first run is released.
        send("REQUEST_SYNC", "MEMO_DATA");
        listener.get().await(205, 1);
        release.countDown();
        assertEquals(Arrays.asList("205 316 MEMO_DATA", "205 301 MEMO_DATA"), listener.get().await(205, 2));
    }
}
