package com.sec.android.sCloudSync.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ServiceAuthEventsReceiverTest {

    private static final String ACCOUNT = "user@example.com";
    /**
     * OWNER is a fragment of the lenient JSON that org.json accepts. Appending it to a row makes
     * the row belong to the test account.
     */
    private static final String OWNER = "account_name:'" + ACCOUNT + "',account_type:'com.osp.app.signin'";
    private static final String SIGNIN = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
    private static final String SIGNOUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

    @Test
    public void signInSetsTheAccountUpAndSignOutClearsItsData() throws Exception {
        Application app = Device.setUp(ACCOUNT, "http://127.0.0.1:1");
        Device.broadcast(SIGNIN);
        assertEquals(ACCOUNT, Device.rows("com.android.calendar", "calendars").getJSONObject(0).getString("account_name"));
        assertEquals("0", Device.rows("com.android.calendar", "TasksAccounts").getJSONObject(0).getString("_sync_account_key"));
        assertEquals("bookmark_bar", Device.rows("com.android.browser", "bookmarks").getJSONObject(0).getString("sync3"));
        assertEquals("1", Device.rows("com.android.contacts", "settings").getJSONObject(0).getString("ungrouped_visible"));
        assertTrue(app.getSharedPreferences("SyncMetaData", 0).getBoolean("isSamsungAccountAdded", false));

        // These rows are added only after sign-in, so that sign-out has data of the account to
        // delete. Sign-out must remove both the memo and the tracked file entry.
        Device.insert("com.sec.android.widgetapp.q1_penmemo", "PenMemo", new JSONArray("[{Title:Note," + OWNER + "}]"));
        Device.insert("com.sec.android.sCloudSync", "FileTracker", new JSONArray("[{sMemoId:1,FilePath:'/x',Checksum:'c'}]"));
        Device.broadcast(SIGNOUT);
        assertEquals(0, Device.rows("com.android.contacts", "settings").length());
        assertEquals(0, Device.rows("com.sec.android.widgetapp.q1_penmemo", "PenMemo").length());
        assertEquals(0, Device.rows("com.sec.android.sCloudSync", "FileTracker").length());
        assertFalse(app.getSharedPreferences("SyncMetaData", 0).contains("isSamsungAccountAdded"));
    }

    @Test
    public void signInWithNoAccountStartsNoService() {
        Application app = Device.setUp(null, "http://127.0.0.1:1");
        // This uses a plain sendBroadcast and then idles the main looper. That way the manifest
        // receiver has run before the started-service queue is inspected.
        app.sendBroadcast(new Intent(SIGNIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
