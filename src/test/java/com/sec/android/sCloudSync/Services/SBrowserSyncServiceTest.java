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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SBrowserSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String SBROWSER = "com.sec.android.app.sbrowser";
    private static final String OWNER = ",account_name:'" + ACCOUNT + "',account_type:'" + Device.ACCOUNT_TYPE + "'}";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fresh phone with the Samsung browser 15 and its switches: internet data, then bookmarks, tabs, saved pages. */
    private static void phone(String baseUrl, int... on) throws Exception {
        Device.setUp(ACCOUNT, baseUrl);
        Device.install(SBROWSER, 15);
        // on must hold four values, used in order as the SYNC_VALUE of the data, bookmarks, open
        // pages and saved pages switches. For example, 0,1,1,1 turns internet data off while the
        // three items stay on.
        Device.insert(SBROWSER, "internet_sync", new JSONArray("[{SYNC_KEY:sync_internet_data,SYNC_VALUE:" + on[0]
                + "},{SYNC_KEY:sync_bookmarks,SYNC_VALUE:" + on[1] + "},{SYNC_KEY:sync_open_pages,SYNC_VALUE:" + on[2]
                + "},{SYNC_KEY:sync_saved_pages,SYNC_VALUE:" + on[3] + "}]"));
    }

    /** Phone A's data: a bookmark, a tab and two saved pages with their files. */
    private static void data() throws Exception {
        Device.insert(SBROWSER, "bookmarks", new JSONArray("[{title:Docs,url:'https://example.com/docs',parent:0" + OWNER
                + "]"));
        Device.insert(SBROWSER, "tabs", new JSONArray("[{TAB_ID:t1,TAB_INDEX:0,TAB_URL:'https://example.com/news',"
                + "ACCOUNT_NAME:'" + ACCOUNT + "',ACCOUNT_TYPE:'" + Device.ACCOUNT_TYPE + "'}]"));
        Device.insert(SBROWSER, "savepage", new JSONArray("[{title:One,url:'https://example.com/1'},"
                + "{title:Two,url:'https://example.com/2'}]"));
        // Each saved page's file is stored under savepage/<_id>. On a fresh phone the _id values
        // are 1 and 2 in insertion order.
        Device.write(SBROWSER, "savepage/1", "page one".getBytes(StandardCharsets.UTF_8));
        Device.write(SBROWSER, "savepage/2", "page two".getBytes(StandardCharsets.UTF_8));
    }

    private static void sync() throws Exception {
        SyncResult r = Device.sync(Device.bind(SBrowserSyncService.class), ACCOUNT, SBROWSER, new Bundle());
        assertFalse(r.toString(), r.hasError());
    }

    /** The saved pages as "title=file text, dirty", sorted. */
    private static String pages() throws Exception {
        JSONArray rows = Device.rows(SBROWSER, "savepage");
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each entry reads the file named by the row's own _id. A page downloaded under a new
            // _id must therefore bring its file to that id as well.
            pages.add(row.getString("title") + "=" + new String(Device.read(SBROWSER, "savepage/" + row.getString("_id")),
                    StandardCharsets.UTF_8) + ", " + row.getString("dirty"));
        }
        // Sorting makes the result independent of row order on either phone.
        Collections.sort(pages);
        return pages.toString();
    }

    @Test
    public void bookmarksTabsAndSavedPagesReachASecondPhone() throws Exception {
        phone(server.baseUrl(), 1, 1, 1, 1);
        data();
        sync();
        // Both pages show dirty 0, so they were uploaded together with their files.
        assertEquals("[One=page one, 0, Two=page two, 0]", pages());

        phone(server.baseUrl(), 1, 1, 1, 1);
        sync();
        assertEquals("https://example.com/docs", Device.rows(SBROWSER, "bookmarks").getJSONObject(0).getString("url"));
        assertEquals("https://example.com/news", Device.rows(SBROWSER, "tabs").getJSONObject(0).getString("TAB_URL"));
        assertEquals("[One=page one, 0, Two=page two, 0]", pages());
    }

    @Test
    public void theInternetDataSwitchGatesAllAndEachItemItsOwn() throws Exception {
        phone(server.baseUrl(), 0, 1, 1, 1);
        data();
        sync();
        // With internet data off nothing is sent, so the pages and the bookmark all stay dirty.
        assertEquals("[One=page one, 1, Two=page two, 1]", pages());
        assertEquals("1", Device.rows(SBROWSER, "bookmarks").getJSONObject(0).getString("dirty"));

        // internet data on, saved pages off: the bookmark and the tab go, the pages stay
        Device.edit(SBROWSER, "internet_sync", null, null);
        Device.insert(SBROWSER, "internet_sync", new JSONArray("[{SYNC_KEY:sync_internet_data,SYNC_VALUE:1},"
                + "{SYNC_KEY:sync_bookmarks,SYNC_VALUE:1},{SYNC_KEY:sync_open_pages,SYNC_VALUE:1}]"));
        sync();
        assertEquals("[One=page one, 1, Two=page two, 1]", pages());
        assertEquals("0", Device.rows(SBROWSER, "bookmarks").getJSONObject(0).getString("dirty"));
        assertEquals("0", Device.rows(SBROWSER, "tabs").getJSONObject(0).getString("DIRTY"));

        // A new phone with every switch on receives the bookmark but no pages. This shows the
        // pages never reached the server.
        phone(server.baseUrl(), 1, 1, 1, 1);
        sync();
        assertEquals(1, Device.rows(SBROWSER, "bookmarks").length());
        assertEquals("[]", pages());
    }
}
