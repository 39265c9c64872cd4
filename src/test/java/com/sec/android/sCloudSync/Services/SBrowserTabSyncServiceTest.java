/*
 * Checks that browser tabs synced from one phone reach a second phone intact. The `phone` helper
 * builds a fresh device against the shared `CloudServer`, inserts the given tabs, runs one sync
 * through the `SBrowserTabSyncService` binder and returns the tab rows as the device now holds
 * them. The test calls it twice. The first call uploads two tabs, and the second, with no tabs,
 * downloads them. A row on the second phone is matched to its source row by `TAB_INDEX`, then by
 * `SYNC1` for the stored server time.
 */
package com.sec.android.sCloudSync.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SyncResult;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SBrowserTabSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String SBROWSER = "com.sec.android.app.sbrowser";

    /**
     * A new server is started before each test and stopped after it, so no records carry over
     * between tests.
     */
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fresh phone with the Samsung browser at versionCode 15, synced once through the tab service's binder. */
    private JSONArray phone(String tabs) throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        Device.install(SBROWSER, 15);
        Device.insert(SBROWSER, "tabs", new JSONArray(tabs));
        SyncResult r = Device.sync(Device.bind(SBrowserTabSyncService.class), ACCOUNT, SBROWSER, new Bundle());
        assertFalse(r.toString(), r.hasError());
        return Device.rows(SBROWSER, "tabs");
    }

    @Test
    public void tabsReachASecondPhone() throws Exception {
        // Closes each tab object with the account fields. Each tab literal below ends without its
        // own closing brace, and this suffix supplies it.
        String account = ",ACCOUNT_NAME:'" + ACCOUNT + "',ACCOUNT_TYPE:'" + Device.ACCOUNT_TYPE + "'}";
        JSONArray a = phone("[{TAB_ID:t1,TAB_INDEX:0,TAB_URL:'https://example.com/a',TAB_TITLE:A" + account
                + ",{TAB_ID:t2,TAB_INDEX:1,TAB_URL:'https://example.com/b',TAB_TITLE:B,TAB_ACTIVATE:1" + account + "]");
        // Maps each uploaded record's `SYNC1` value to its `SYNC5` timestamp, so the second
        // phone's rows can be checked against the same record's time.
        Map<String, String> stamps = new HashMap<>();
        for (int i = 0; i < a.length(); i++) {
            stamps.put(a.getJSONObject(i).getString("SYNC1"), a.getJSONObject(i).getString("SYNC5"));
        }

        // The second phone starts with no tabs, so both of its rows can only have come from the
        // server.
        JSONArray b = phone("[]");
        assertEquals(2, b.length());
        for (int i = 0; i < b.length(); i++) {
            JSONObject tab = b.getJSONObject(i);
            // Finds the source row by `TAB_INDEX`. This relies on the first phone's rows coming
            // back in index order, 0 then 1.
            assertEquals(a.getJSONObject(tab.getInt("TAB_INDEX")).getString("TAB_URL"), tab.getString("TAB_URL"));
            // the server time of the record is kept in the adapter's timestamp column
            assertEquals(stamps.get(tab.getString("SYNC1")), tab.getString("SYNC5"));
            // Rows written by a download must not be marked dirty, or the next sync would upload
            // them again.
            assertEquals("0", tab.getString("DIRTY"));
        }
    }
}
