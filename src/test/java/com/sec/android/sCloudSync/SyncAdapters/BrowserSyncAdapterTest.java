/*
 * Checks the bookmark sync and the tab sync against the browser providers a phone has. `phone()`
 * installs the browser at a given versionCode, or none when the version is null. `sync()` binds a
 * service and asserts that the sync reported no error. The first test checks that folder parents
 * are carried by the folders' server keys rather than by raw `_id` values. The second runs three
 * installs in turn, each on a fresh phone, and checks which bookmark and tab authorities are used
 * for each versionCode.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.SyncResult;
import android.os.Bundle;

import com.sec.android.sCloudSync.Services.BrowserSyncService;
import com.sec.android.sCloudSync.Services.SBrowserTabSyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class BrowserSyncAdapterTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String SBROWSER = "com.sec.android.app.sbrowser";
    /**
     * Closes a bookmark object with the account fields. Each literal below ends without its own
     * brace.
     */
    private static final String MINE = ",account_name:'" + ACCOUNT + "',account_type:'" + Device.ACCOUNT_TYPE + "'}";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void phone(Integer sbrowserVersion) {
        Device.setUp(ACCOUNT, server.baseUrl());
        if (sbrowserVersion != null) {
            Device.install(SBROWSER, sbrowserVersion);
        }
    }

    private static void sync(Class<? extends Service> service, String authority) throws Exception {
        SyncResult r = Device.sync(Device.bind(service), ACCOUNT, authority, new Bundle());
        assertFalse(r.toString(), r.hasError());
    }

    /**
     * Finds a row by `title`, and fails with the whole row list when the title is missing.
     */
    private static JSONObject titled(JSONArray rows, String title) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (title.equals(rows.getJSONObject(i).optString("title"))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError(title + " not in " + rows);
    }

    @Test
    public void parentsFollowTheFoldersKeysAfterInsertsAndMoves() throws Exception {
        phone(15);
        // On the first phone, Work gets `_id` 1 and Docs sits inside it.
        Device.insert(SBROWSER, "bookmarks", new JSONArray("[{title:Work,folder:1,parent:0" + MINE
                + ",{title:Docs,url:'https://example.com/docs',parent:1" + MINE + "]"));
        sync(BrowserSyncService.class, SBROWSER);
        Runnable a = Device.keep();
        phone(15);
        // takes _id 1 on B, where a parent id copied from A would point
        Device.insert(SBROWSER, "bookmarks", new JSONArray("[{title:Local,url:'https://example.com/local'}]"));
        sync(BrowserSyncService.class, SBROWSER);
        Runnable b = Device.keep();

        // on A: a new folder inside Work, and Docs moved into it
        a.run();
        // Archive gets `_id` 3 on the first phone. Docs, `_id` 2, then moves into it.
        Device.insert(SBROWSER, "bookmarks", new JSONArray("[{title:Archive,folder:1,parent:1" + MINE + "]"));
        Device.edit(SBROWSER, "bookmarks", "_id = 2", new JSONObject("{parent:3}"));
        sync(BrowserSyncService.class, SBROWSER);

        b.run();
        sync(BrowserSyncService.class, SBROWSER);
        JSONArray rows = Device.rows(SBROWSER, "bookmarks");
        // Both parents must be the second phone's `_id` values. Copying the first phone's ids
        // would point Archive at Local.
        assertEquals(titled(rows, "Work").getString("_id"), titled(rows, "Archive").getString("parent"));
        assertEquals(titled(rows, "Archive").getString("_id"), titled(rows, "Docs").getString("parent"));
    }

    @Test
    public void theBrowsersVersionCodePicksTheProviders() throws Exception {
        // Each case gives the installed versionCode, the bookmark authority and the tab authority.
        // Version 15 uses one authority for both, version 14 uses two separate ones, and no
        // browser uses the stock browser's authority with no tabs.
        Object[][] cases = {{15, SBROWSER, SBROWSER}, {14, SBROWSER + ".browser", SBROWSER + ".tabs"},
            {null, "com.android.browser", null}};
        for (Object[] c : cases) {
            String bookmarks = (String) c[1];
            String tabs = (String) c[2];
            phone((Integer) c[0]);
            Device.insert(bookmarks, "bookmarks", new JSONArray("[{title:Docs,url:'https://example.com/docs'" + MINE + "]"));
            sync(BrowserSyncService.class, bookmarks);
            JSONArray rows = Device.rows(bookmarks, "bookmarks");
            // An uploaded bookmark gets a `sync1` key starting with "DATASYNC_BROWSER_" and is no
            // longer dirty.
            assertTrue(bookmarks, titled(rows, "Docs").getString("sync1").startsWith("DATASYNC_BROWSER_"));
            assertEquals(bookmarks, "0", titled(rows, "Docs").getString("dirty"));
            if (tabs == null) {
                // the stock browser gets the account's root folder first
                assertEquals("bookmark_bar", titled(rows, "Samsung Bookmark").getString("sync3"));
            } else {
                Device.insert(tabs, "tabs", new JSONArray("[{TAB_ID:t1,TAB_URL:'https://example.com/a',ACCOUNT_NAME:'"
                        + ACCOUNT + "',ACCOUNT_TYPE:'" + Device.ACCOUNT_TYPE + "'}]"));
                sync(SBrowserTabSyncService.class, tabs);
                // A tab under the chosen tab authority is clean after its sync.
                assertEquals(tabs, "0", Device.rows(tabs, "tabs").getJSONObject(0).getString("DIRTY"));
            }
        }
    }
}
