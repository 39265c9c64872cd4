/*
 * Checks the calendar sync service, which carries events with their reminders, extended properties
 * and maps, and tasks with their reminders, between phones. `phone()` sets up a device, inserts
 * the rows given as a JSON object of table names, and returns the calendar provider, so a test can
 * hold several phones. The static `sync()` registers the given provider as the current one before
 * syncing, so the order of `sync(a)` and `sync(b)` decides which phone uploads and which
 * downloads. Edits through `Device.edit` with null values remove the matching rows, which is how
 * deletes are set up here.
 */
package com.sec.android.sCloudSync.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import standin.CloudServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SPlannerSyncServiceTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String AUTHORITY = "com.android.calendar";
    /**
     * Task account row for the signed-in account under key 1. Tasks with `accountKey` 1 belong to
     * it.
     */
    private static final String SAMSUNG_TASKS = "{\"_sync_account\":\"" + ACCOUNT
            + "\",\"_sync_account_type\":\"com.osp.app.signin\",\"_sync_account_key\":1}";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fresh phone with the given user rows ({table: [rows]}); returns its calendar provider. */
    private ContentProvider phone(String rows) throws Exception {
        Device.setUp(ACCOUNT, server.baseUrl());
        JSONObject tables = new JSONObject(rows);
        // Tables are filled in this fixed order, whatever the key order in the JSON, so accounts
        // and events exist before the tasks and reminders that refer to them by id.
        for (String table : new String[] {"TasksAccounts", "events", "reminders", "extendedproperties", "maps",
                "syncTasks", "TasksReminders"}) {
            if (tables.has(table)) {
                Device.insert(AUTHORITY, table, tables.getJSONArray(table));
            }
        }
        // Returns the provider now registered, so the caller can switch back to this phone later.
        return ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
    }

    /** Makes the phone whose calendar provider is given the current one again, and syncs it. */
    private static void sync(ContentProvider phone) throws Exception {
        // Registering the provider first makes this phone's data the data that gets synced.
        ShadowContentResolver.registerProviderInternal(AUTHORITY, phone);
        SyncResult r = Device.sync(Device.bind(SPlannerSyncService.class), ACCOUNT, AUTHORITY, new Bundle());
        assertFalse(r.toString(), r.hasError());
    }

    @Test
    public void eventsAndTasksWithRemindersReachASecondPhoneAndSoDoEdits() throws Exception {
        ContentProvider a = phone("{TasksAccounts:[" + SAMSUNG_TASKS + "],"
                + "events:[{title:'Dentist',dtstart:1700000000000,dtend:1700003600000,hasAlarm:1},"
                + "{title:'Lunch',dtstart:1700100000000,dtend:1700103600000}],"
                + "reminders:[{event_id:1,method:1,minutes:15}],"
                + "syncTasks:[{subject:'Buy milk',accountKey:1,reminder_set:1,due_date:1700200000000}],"
                + "TasksReminders:[{task_id:1,subject:'Buy milk',reminder_time:1700190000000,state:0}]}");
        sync(a);
        ContentProvider b = phone("{}");
        sync(b);
        JSONArray events = Device.rows(AUTHORITY, "events");
        assertEquals(2, events.length());
        JSONArray reminders = Device.rows(AUTHORITY, "reminders");
        assertEquals(1, reminders.length());
        assertEquals("15", reminders.getJSONObject(0).getString("minutes"));
        // The reminder's `event_id` is the event's id on the second phone, and it must lead to
        // Dentist.
        long dentist = reminders.getJSONObject(0).getLong("event_id");
        assertEquals("Dentist", Device.rows(AUTHORITY, "events/" + dentist).getJSONObject(0).getString("title"));
        JSONArray tasks = Device.rows(AUTHORITY, "syncTasks");
        assertEquals("Buy milk", tasks.getJSONObject(0).getString("subject"));
        assertEquals("1700190000000", Device.rows(AUTHORITY, "TasksReminders").getJSONObject(0).getString("reminder_time"));

        ShadowContentResolver.registerProviderInternal(AUTHORITY, a);
        Device.edit(AUTHORITY, "events", "title = 'Lunch'", new JSONObject("{title:'Team lunch'}"));
        // Null values remove every task on the first phone. The second phone must then lose the
        // task and its reminder.
        Device.edit(AUTHORITY, "syncTasks", null, null);
        sync(a);
        sync(b);
        String titles = Device.rows(AUTHORITY, "events").toString();
        // The check for "\"Lunch" with its opening quote catches the old title while letting "Team
        // lunch" pass.
        assertTrue(titles, titles.contains("Team lunch") && titles.contains("Dentist") && !titles.contains("\"Lunch"));
        assertEquals(0, Device.rows(AUTHORITY, "syncTasks").length());
        assertEquals(0, Device.rows(AUTHORITY, "TasksReminders").length());
    }

    @Test
    public void aTaskEditUpdatesTheTasksOneReminderOnTheOtherPhone() throws Exception {
        String accounts = "TasksAccounts:[{_sync_account:'My tasks',_sync_account_type:'local',_sync_account_key:0},"
                + SAMSUNG_TASKS + "]";
        ContentProvider a = phone("{" + accounts + ",syncTasks:[{subject:'Buy milk',accountKey:1,reminder_set:1}],"
                + "TasksReminders:[{task_id:1,subject:'Buy milk',reminder_time:1700190000000}]}");
        sync(a);
        // a local task takes _id 1 here, so the received task's reminder row has another _id than its task
        ContentProvider b = phone("{" + accounts + ",syncTasks:[{subject:'Local',accountKey:0}]}");
        sync(b);

        ShadowContentResolver.registerProviderInternal(AUTHORITY, a);
        Device.edit(AUTHORITY, "syncTasks", null, new JSONObject("{subject:'Buy oat milk'}"));
        Device.edit(AUTHORITY, "TasksReminders", null, new JSONObject("{reminder_time:1700195000000}"));
        sync(a);
        sync(b);
        JSONArray reminders = Device.rows(AUTHORITY, "TasksReminders");
        // Exactly one reminder means the edit updated the existing reminder row instead of adding
        // a second one.
        assertEquals(1, reminders.length());
        assertEquals("1700195000000", reminders.getJSONObject(0).getString("reminder_time"));
    }

    @Test
    public void onlyTasksUnderTheAccountsTasksAccountsKeyAreUploaded() throws Exception {
        phone("{TasksAccounts:[{_sync_account:'My tasks',_sync_account_type:'local',_sync_account_key:0},"
                + SAMSUNG_TASKS + "],"
                + "syncTasks:[{subject:'Local',accountKey:0},{subject:'Cloud',accountKey:1}]}");
        // Syncs the provider just built by `phone()`, so no variable is needed for it.
        sync(ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY)));
        JSONArray tasks = Device.rows(AUTHORITY, "syncTasks");
        // The local task at index 0 stays dirty and gets no server id. Only the task under key 1
        // is uploaded.
        assertEquals("1", tasks.getJSONObject(0).getString("_sync_dirty"));
        assertFalse(tasks.getJSONObject(0).has("syncServerId"));
        assertEquals("0", tasks.getJSONObject(1).getString("_sync_dirty"));
        assertTrue(tasks.getJSONObject(1).getString("syncServerId").startsWith("DATASYNC_SPLANNER_TASK_"));
    }

    @Test
    public void aServerDeleteRemovesTheLocalEventWithItsExtras() throws Exception {
        ContentProvider a = phone("{events:[{title:'Trip',dtstart:1700000000000,hasAlarm:1,hasExtendedProperties:1}],"
                + "reminders:[{event_id:1,method:1,minutes:30}],extendedproperties:[{event_id:1,name:'k',value:'v'}],"
                + "maps:[{event_id:1,map:'base64:AQID'}]}");
        sync(a);
        ContentProvider b = phone("{}");
        sync(b);
        for (String t : new String[] {"events", "reminders", "extendedproperties", "maps"}) {
            assertEquals(t, 1, Device.rows(AUTHORITY, t).length());
        }
        // The map blob arrives with its "base64:" value unchanged.
        assertEquals("base64:AQID", Device.rows(AUTHORITY, "maps").getJSONObject(0).getString("map"));

        ShadowContentResolver.registerProviderInternal(AUTHORITY, a);
        // With null values this removes the event on the first phone. The second phone must then
        // drop the event and all three kinds of extras.
        Device.edit(AUTHORITY, "events", null, null);
        sync(a);
        sync(b);
        for (String t : new String[] {"events", "reminders", "extendedproperties", "maps"}) {
            assertEquals(t, 0, Device.rows(AUTHORITY, t).length());
        }
    }
}
