package com.sec.android.sCloudSync.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.sCloudSync.IDataSync.IDataSync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String AUTHORITY = "com.android.contacts";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        // relay.status is set by the auth-failure case. Clearing it here means the next test
        // starts without it.
        System.clearProperty("relay.status");
    }

    /** A fresh phone, with the given user rows, synced once through ContactSyncService's binder. */
    private SyncResult phone(String rawContacts, String data, String groups) throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        // A null rawContacts skips all three inserts. The result is an empty phone that only pulls
        // from the server.
        if (rawContacts != null) {
            Device.insert(AUTHORITY, "raw_contacts", new JSONArray(rawContacts));
            Device.insert(AUTHORITY, "data", new JSONArray(data));
            Device.insert(AUTHORITY, "groups", new JSONArray(groups));
        }
        return sync();
    }

    private SyncResult sync() throws Exception {
        IDataSync binder = Device.bind(ContactSyncService.class);
        return Device.sync(binder, ACCOUNT, AUTHORITY, new Bundle());
    }

    private static String contact(String name) {
        return "{\"account_name\":\"" + ACCOUNT + "\",\"account_type\":\"com.osp.app.signin\",\"display_name\":\"" + name + "\"}";
    }

    /**
     * rawId must be the _id the contact received on this phone. The tests pass 1 and 2 for the
     * first two contacts inserted on a fresh phone.
     */
    private static String phoneRow(int rawId, String number) {
        return "{\"raw_contact_id\":" + rawId + ",\"mimetype\":\"vnd.android.cursor.item/phone_v2\",\"data1\":\"" + number + "\"}";
    }

    private static String group(String title) {
        return "[{\"account_name\":\"" + ACCOUNT + "\",\"account_type\":\"com.osp.app.signin\",\"title\":\"" + title + "\"}]";
    }

    @Test
    public void contactsAndGroupsReachASecondPhone() throws Exception {
        // A contact of another account type stays on the phone.
        SyncResult a = phone("[" + contact("Ada") + "," + contact("Alan") + ",{\"account_name\":\"g@gmail.com\","
                        + "\"account_type\":\"com.google\",\"display_name\":\"Greta\"}]",
                "[" + phoneRow(1, "111") + "," + phoneRow(2, "222") + "]", group("Friends"));
        assertFalse(a.toString(), a.hasError());
        JSONArray aRows = Device.rows(AUTHORITY, "raw_contacts");
        // Both of the account's rows were uploaded: dirty is cleared and sync1 carries a
        // DATASYNC_CONTACT_ key. Greta, of another account type, is the third row and is not
        // checked.
        for (int i = 0; i < 2; i++) {
            assertEquals("0", aRows.getJSONObject(i).getString("dirty"));
            assertTrue(aRows.getJSONObject(i).getString("sync1").startsWith("DATASYNC_CONTACT_"));
        }

        SyncResult b = phone(null, null, null);
        assertFalse(b.toString(), b.hasError());
        JSONArray contacts = Device.rows(AUTHORITY, "raw_contacts");
        // Only the two contacts of the test account arrive on phone B, and their data rows arrive
        // with them.
        assertEquals(2, contacts.length());
        String names = contacts.getJSONObject(0).getString("display_name") + contacts.getJSONObject(1).getString("display_name");
        assertTrue(names, names.contains("Ada") && names.contains("Alan"));
        assertEquals("0", contacts.getJSONObject(0).getString("dirty"));
        assertTrue(Device.rows(AUTHORITY, "data").toString().contains("222"));
        JSONArray groups = Device.rows(AUTHORITY, "groups");
        assertEquals(1, groups.length());
        assertEquals("Friends", groups.getJSONObject(0).getString("title"));

        // The user's edit of a phone number alone reaches a new phone.
        Device.edit(AUTHORITY, "data", "data1 = '222'", new JSONObject("{\"data1\":\"333\"}"));
        assertFalse(sync().hasError());
        phone(null, null, null);
        assertTrue(Device.rows(AUTHORITY, "data").toString().contains("333"));
    }

    @Test
    public void aGroupThatCameWithAMembershipIsNotUploadedAgainSoItsDeleteReachesANewPhone() throws Exception {
        // data1 = 1 points each membership at the group's _id, since Navy is the first group
        // inserted on this phone.
        String member = "{\"raw_contact_id\":%d,\"mimetype\":\"vnd.android.cursor.item/group_membership\",\"data1\":1}";
        phone("[" + contact("Rosa") + "," + contact("Emmy") + "]",
                "[" + String.format(member, 1) + "," + String.format(member, 2) + "]", group("Navy"));
        String key = Device.rows(AUTHORITY, "groups").getJSONObject(0).getString("sync1");
        phone(null, null, null);
        Runnable phoneB = Device.keep();
        phone(null, null, null);
        // Phone C sees the key phone A gave the group. This shows phone B did not upload its
        // downloaded copy as a new group.
        assertEquals(key, Device.rows(AUTHORITY, "groups").getJSONObject(0).getString("sync1"));

        phoneB.run();
        // Device.edit with null values serves as the user's delete here. The memberships go first,
        // then the Navy group, all on phone B.
        Device.edit(AUTHORITY, "data", "mimetype = 'vnd.android.cursor.item/group_membership'", null);
        Device.edit(AUTHORITY, "groups", "title = 'Navy'", null);
        assertFalse(sync().hasError());
        phone(null, null, null);
        // A fresh phone finds no group, so phone B's delete reached the server against the group's
        // original key.
        assertEquals(0, Device.rows(AUTHORITY, "groups").length());
    }

    /**
     * Updates display_name through the application's ContentResolver for the rows that match
     * where, the way another app on the phone would.
     */
    private static void userEdit(String where, String name) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.parse("content://" + AUTHORITY + "/raw_contacts"), values, where, null);
    }

    private static String names() throws Exception {
        JSONArray rows = Device.rows(AUTHORITY, "raw_contacts");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            sb.append(rows.getJSONObject(i).getString("display_name")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void serverChangeNewerThanTheLocalRowWinsAndDeletesReachOtherPhones() throws Exception {
        phone("[" + contact("Ada") + "," + contact("Alan") + "]", "[]", "[]");
        phone(null, null, null);
        // Keeps phone B's contacts provider so it can be registered again after phone C has
        // synced.
        ContentProvider phoneB = ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
        userEdit("display_name = 'Ada'", "Ada on B");

        // A third phone edits the same contact and deletes the other one after B last synced.
        phone(null, null, null);
        // Phone C edits Ada and deletes Alan after phone B's unsynced edit, so C's changes are the
        // newer ones.
        userEdit("display_name = 'Ada'", "Ada on C");
        RuntimeEnvironment.getApplication().getContentResolver()
                .delete(Uri.parse("content://" + AUTHORITY + "/raw_contacts"), "display_name = 'Alan'", null);
        assertFalse(sync().hasError());
        assertEquals("Ada on C;", names());

        // Re-registering B's provider returns to phone B with its unsynced edit. The sync must
        // take the newer server name over it and drop Alan, leaving the same single row as on
        // phone C.
        ShadowContentResolver.registerProviderInternal(AUTHORITY, phoneB);
        assertFalse(sync().hasError());
        assertEquals("Ada on C;", names());
    }

    @Test
    public void relayRefusingAuthIsCountedAsAnAuthFailure() throws Exception {
        System.setProperty("relay.status", "1");
        SyncResult result = phone("[" + contact("Ada") + "]", "[]", "[]");
        assertTrue(result.stats.numAuthExceptions > 0);
        assertEquals("1", Device.rows(AUTHORITY, "raw_contacts").getJSONObject(0).getString("dirty"));
    }

    @Test
    public void cancelSyncDuringARunStopsIt() throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        Device.insert(AUTHORITY, "raw_contacts", new JSONArray("[" + contact("Ada") + "]"));
        Device.insert(AUTHORITY, "groups", new JSONArray("[{'account_name':'" + ACCOUNT + "','account_type':'com.osp.app.signin','title':'Friends'}]"));
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        // holdNext counts reached when the first /kvs/ request arrives and parks it until release
        // is counted down. cancelSync therefore lands while a request is in flight.
        server.holdNext("/kvs/", reached, release);
        IDataSync binder = Device.bind(ContactSyncService.class);
        SyncResult[] result = new SyncResult[1];
        Thread run = Device.syncOnAThread(binder, ACCOUNT, AUTHORITY, result);
        assertTrue(reached.await(60, TimeUnit.SECONDS));
        binder.cancelSync();
        run.join(60000);
        // A cancelled run is not an error. Both the contact and the group stay dirty for a later
        // sync.
        assertFalse(result[0].toString(), result[0].hasError());
        assertEquals("1", Device.rows(AUTHORITY, "raw_contacts").getJSONObject(0).getString("dirty"));
        assertEquals("1", Device.rows(AUTHORITY, "groups").getJSONObject(0).getString("dirty"));

        // The cancelled request's late reply, let go now, wakes no later request and gives its connection back.
        release.countDown();
        // Two syncs run after the held reply is let go. Both must succeed, and together they clear
        // the contact's dirty flag.
        for (int i = 0; i < 2; i++) {
            SyncResult again = Device.sync(binder, ACCOUNT, AUTHORITY, new Bundle());
            assertFalse(again.toString(), again.hasError());
        }
        assertEquals("0", Device.rows(AUTHORITY, "raw_contacts").getJSONObject(0).getString("dirty"));
    }

    private static String notice() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Returns the title of the first posted notification, or null when none is shown.
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void serverNoticesStopTheSyncAndShowANotice() throws Exception {
        // failNext answers the next /cloud/start request once with status 200 and this body. The
        // service then posts the notice asserted below and stops without counting an error,
        // leaving the row dirty.
        server.failNext("/cloud/start", 200, "{\"rcode\":5,\"rmsg\":\"1000,2000\"}");
        SyncResult maintenance = phone("[" + contact("Ada") + "]", "[]", "[]");
        assertFalse(maintenance.hasError());
        assertEquals("Server Maintence", notice());
        assertEquals("1", Device.rows(AUTHORITY, "raw_contacts").getJSONObject(0).getString("dirty"));

        // A set request answered with this rcode makes the sync report databaseError and show the
        // storage-full notice, still without uploading the row.
        server.failNext("/kvs/?action=set", 200, "{\"rcode\":20003}");
        SyncResult full = sync();
        assertTrue(full.databaseError);
        assertEquals("Cloud storage full", notice());
        assertEquals("1", Device.rows(AUTHORITY, "raw_contacts").getJSONObject(0).getString("dirty"));
    }
}
