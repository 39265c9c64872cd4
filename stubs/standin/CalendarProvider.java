/*
 * Stand-in for the device's calendar provider (com.android.calendar) with the S Planner task tables, on the shared
 * SQLite stand-in. A physical delete of an event removes its reminders, extended properties and maps, and of a task
 * its reminders.
 */
package standin;

public class CalendarProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, account_name TEXT,"
                + " account_type TEXT, _sync_id TEXT, sync_data5 INTEGER, dirty INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0, title TEXT, eventLocation TEXT, description TEXT, eventStatus INTEGER,"
                + " eventColor INTEGER, eventColor_index TEXT, selfAttendeeStatus INTEGER, dtstart INTEGER,"
                + " dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER,"
                + " accessLevel INTEGER, availability INTEGER, hasAlarm INTEGER DEFAULT 0,"
                + " hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
                + " original_sync_id TEXT, original_id INTEGER, originalInstanceTime INTEGER, originalAllDay INTEGER,"
                + " lastDate INTEGER, hasAttendeeData INTEGER, guestsCanInviteOthers INTEGER, guestsCanModify INTEGER,"
                + " guestsCanSeeGuests INTEGER, organizer TEXT, latitude TEXT, longitude TEXT,"
                + " availabilityStatus INTEGER)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER,"
                + " minutes INTEGER)",
            "CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT,"
                + " value TEXT)",
            "CREATE TABLE maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, map BLOB)",
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " _sync_id TEXT, name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER,"
                + " visible INTEGER, sync_events INTEGER, calendar_color INTEGER, ownerAccount TEXT)",
            "CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data TEXT)",
            "CREATE TABLE syncTasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, syncServerId TEXT, syncTime INTEGER,"
                + " _sync_dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, accountKey INTEGER, accountName TEXT,"
                + " body TEXT, body_size INTEGER, body_truncated INTEGER, bodyType INTEGER, category1 TEXT,"
                + " category2 TEXT, category3 TEXT, clientId TEXT, complete INTEGER, date_completed INTEGER,"
                + " displayName TEXT, due_date INTEGER, groupId INTEGER, importance INTEGER, mailboxKey INTEGER,"
                + " parentId INTEGER, previousId INTEGER, read INTEGER, recurrence_day_of_month INTEGER,"
                + " recurrence_day_of_week INTEGER, recurrence_dead_occur INTEGER, recurrence_interval INTEGER,"
                + " recurrence_month_of_year INTEGER, recurrence_occurrences INTEGER, recurrence_regenerate INTEGER,"
                + " recurrence_start INTEGER, recurrence_type INTEGER, recurrence_until INTEGER,"
                + " recurrence_week_of_month INTEGER, reminder_set INTEGER DEFAULT 0, reminder_time INTEGER,"
                + " reminder_type INTEGER, sensitivity INTEGER, start_date INTEGER, sourceid TEXT, subject TEXT,"
                + " utc_due_date INTEGER, utc_start_date INTEGER)",
            "CREATE TABLE TasksReminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, state INTEGER,"
                + " subject TEXT, start_date INTEGER, due_date INTEGER, reminder_time INTEGER, reminder_type INTEGER)",
            "CREATE TABLE TasksAccounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_account TEXT,"
                + " _sync_account_type TEXT, _sync_account_key INTEGER, displayName TEXT, selected INTEGER)"
        };
    }

    @Override
    protected void removed(String table, long id) {
        // Unlike this stub, Android's calendar provider also removes a physically deleted event's
        // attendees and instances. This stub has no tables for those, so they are never stored
        // here.
        if ("events".equals(table)) {
            for (String t : new String[] {"reminders", "extendedproperties", "maps"}) {
                db.delete(t, "event_id = " + id, null);
            }
        } else if ("syncTasks".equals(table)) {
            db.delete("TasksReminders", "task_id = " + id, null);
        }
    }
}
