package com.sec.android.sCloudSync.Services;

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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class BrowserSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String SBROWSER = "com.sec.android.app.sbrowser";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fresh phone with the Samsung browser at versionCode 15. */
    private void phone() {
        Device.setUp(ACCOUNT, server.baseUrl());
        Device.install(SBROWSER, 15);
    }

    private static SyncResult sync(String authority) throws Exception {
        // Binds the service, runs one sync for the account and authority, and fails the test with
        // the SyncResult's text if any error was counted.
        SyncResult r = Device.sync(Device.bind(BrowserSyncService.class), ACCOUNT, authority, new Bundle());
        assertFalse(r.toString(), r.hasError());
        return r;
    }

    private static JSONArray bookmarks(String... rows) throws Exception {
        JSONArray out = new JSONArray();
        for (String row : rows) {
            // Every row is stamped with the test account and type, so the service treats it as the
            // account's bookmark.
            out.put(new JSONObject(row).put("account_name", ACCOUNT).put("account_type", Device.ACCOUNT_TYPE));
        }
        return out;
    }

    /** The row whose title is given. */
    private static JSONObject titled(JSONArray rows, String title) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (title.equals(rows.getJSONObject(i).optString("title"))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError(title + " not in " + rows);
    }

    @Test
    public void aFolderWithItsBookmarksReachesASecondPhoneAndAnEditComesBack() throws Exception {
        phone();
        // Work is inserted first, so parent:1 in Docs and Mail is Work's _id on phone A.
        Device.insert(SBROWSER, "bookmarks", bookmarks("{title:Work,folder:1,parent:0}",
                "{title:Docs,url:'https://example.com/docs',parent:1}", "{title:Mail,url:'https://example.com/mail',parent:1}"));
        sync(SBROWSER);
        Runnable a = Device.keep();

        phone();
        // a bookmark of no account takes _id 1 here, so a parent copied from phone A would point at it
        Device.insert(SBROWSER, "bookmarks", new JSONArray("[{title:Local,url:'https://example.com/local'}]"));
        sync(SBROWSER);
        JSONArray b = Device.rows(SBROWSER, "bookmarks");
        // The four rows are Local plus the three from phone A. The parent checks show the service
        // mapped phone A's parent 1 to Work's _id on this phone, not to Local.
        assertEquals(4, b.length());
        String folder = titled(b, "Work").getString("_id");
        assertEquals(folder, titled(b, "Docs").getString("parent"));
        assertEquals(folder, titled(b, "Mail").getString("parent"));
        assertEquals("0", titled(b, "Mail").getString("dirty"));

        Device.edit(SBROWSER, "bookmarks", "title = 'Docs'", new JSONObject("{title:Docs2}"));
        sync(SBROWSER);
        assertEquals("0", titled(Device.rows(SBROWSER, "bookmarks"), "Docs2").getString("dirty"));

        // Back on phone A, the sync pulls the rename. Docs2 keeps parent 1 because that is still
        // Work's _id there.
        a.run();
        sync(SBROWSER);
        JSONArray back = Device.rows(SBROWSER, "bookmarks");
        // Three rows means Local, which belongs to no account, never reached phone A.
        assertEquals(3, back.length());
        assertEquals("1", titled(back, "Docs2").getString("parent"));
        assertEquals("0", titled(back, "Docs2").getString("dirty"));
    }

    @Test
    public void anAccountNamedWithAnApostropheSendsItsBookmarks() throws Exception {
        String account = "o'brien@example.com";
        Device.setUp(account, server.baseUrl());
        Device.install(SBROWSER, 15);
        Device.insert(SBROWSER, "bookmarks", new JSONArray().put(new JSONObject("{title:Docs,url:'https://example.com/docs'}")
                .put("account_name", account).put("account_type", Device.ACCOUNT_TYPE)));
        // The account name contains a quote character, yet its row must still be selected and
        // sent. dirty 0 afterwards shows the upload completed.
        SyncResult r = Device.sync(Device.bind(BrowserSyncService.class), account, SBROWSER, new Bundle());
        assertFalse(r.toString(), r.hasError());
        assertEquals("0", titled(Device.rows(SBROWSER, "bookmarks"), "Docs").getString("dirty"));
    }

    @Test
    public void serverChangesOfAFailedPageAreListedAgainNextTime() throws Exception {
        phone();
        Device.insert(SBROWSER, "bookmarks", bookmarks("{title:B0,url:'https://example.com/0'}"));
        sync(SBROWSER);
        Runnable a = Device.keep();
        phone();
        sync(SBROWSER);
        Runnable b = Device.keep();
        a.run();
        // 251 new rows is one more than a page of 250, so phone B's next pull needs exactly two
        // pages.
        String[] more = new String[251];
        for (int i = 0; i < more.length; i++) {
            more[i] = "{title:B" + (i + 1) + ",url:'https://example.com/" + (i + 1) + "'}";
        }
        Device.insert(SBROWSER, "bookmarks", bookmarks(more));
        sync(SBROWSER);

        // B's next sync lists the 251 changes as a page of 250 and a page of 1; the second fails.
        b.run();
        CountDownLatch first = new CountDownLatch(1), go = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1), fail = new CountDownLatch(1);
        // holdNext counts first down when the first /kvs/updates request arrives and parks that
        // request until go is counted down. The second hold is registered only after that, so it
        // catches the second page's request.
        server.holdNext("/kvs/updates", first, go);
        Thread run = Device.syncOnAThread(Device.bind(BrowserSyncService.class), ACCOUNT, SBROWSER, new SyncResult[1]);
        assertTrue(first.await(60, TimeUnit.SECONDS));
        server.holdNext("/kvs/updates", second, fail);
        go.countDown();
        assertTrue(second.await(60, TimeUnit.SECONDS));
        // The second page gets a 200 reply whose body carries an error rcode, so that sync fails
        // after the first page was already taken.
        server.failNext("/kvs/updates", 200, "{\"rcode\":29999}");
        fail.countDown();
        run.join(60000);

        // This clean sync must list the changes again. 252 rows means B0 plus all 251, with none
        // lost to the failed page.
        sync(SBROWSER);
        assertEquals(252, Device.rows(SBROWSER, "bookmarks").length());
    }
}
