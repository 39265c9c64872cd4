/*
 * Names the calendar provider URIs and the column names used to sync tasks, their reminders, their
 * groups and their accounts. The URIs all sit under the com.android.calendar authority and are
 * built once, when the interface is initialized. Each nested interface lists the column names for
 * one kind of row; the same idea sometimes has a different spelling in different tables, so each
 * table's own constants must be used.
 */
package com.sec.android.sCloudSync.Constants;

import android.net.Uri;

public interface SPlannerTaskContract {


    /**
     * Fields declared in an interface are implicitly public, static and final, so this is a
     * constant even though final is not written.
     */
    public static String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    public interface URI {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar");
        public static final Uri TASK = Uri.withAppendedPath(CONTENT_URI,"syncTasks");
        public static final Uri TASKREMINDER = Uri.withAppendedPath(CONTENT_URI,"TasksReminders");
        public static final Uri TASKGROUP = Uri.withAppendedPath(CONTENT_URI,"taskGroup");
        public static final Uri TASKACCOUNT = Uri.withAppendedPath(CONTENT_URI,"TasksAccounts");
    }

    /**
     * Account columns use the _sync_account prefix, while Task stores the same kind of data under
     * accountName and accountKey, so the names are not interchangeable.
     */
    public interface TasksAccounts {

        public static final String DISPLAYNAME = "displayName";
        public static final String ACCOUNT_NAME = "_sync_account";
        public static final String ACCOUNT_TYPE = "_sync_account_type";
        public static final String ACCOUNT_KEY = "_sync_account_key";
        public static final String SELECTED = "selected";
        public static final String URL = "url";
    }


    /**
     * Each date comes as a pair of columns, such as start_date and utc_start_date. The provider
     * sees the string value and not the constant name, so RECURRENCE_OCCURANCE addresses the
     * column recurrence_occurrences.
     */
    public interface Task {

        public static final String _ID = "_id";
        public static final String DISPLAY_NAME = "displayName";
        public static final String ACCOUNTNAME = "accountName";
        public static final String ACCOUNTKEY = "accountKey";
        public static final String MAILBOXKEY = "mailboxKey";
        public static final String SYNCDIRTY = "_sync_dirty";
        public static final String SYNC_SERVER_ID = "syncServerId";
        public static final String SYNCTIME = "syncTime";
        public static final String START_DATE ="start_date";
        public static final String UTC_START_DATE ="utc_start_date";
        public static final String DUE_DATE ="due_date";
        public static final String UTC_DUE_DATE ="utc_due_date";
        public static final String SUBJECT = "subject";
        public static final String BODY = "body";
        public static final String BODYTYPE = "bodyType";
        public static final String BODY_SIZE = "body_size";
        public static final String BODY_TRUNCATED = "body_truncated";
        public static final String REMINDER_TIME = "reminder_time";
        public static final String COMPLETE = "complete";
        public static final String DATE_COMPLETED = "date_completed";
        public static final String IMPORTANCE = "importance";
        public static final String SENSITIVITY = "sensitivity";
        public static final String READ = "read";
        public static final String RECURRENCE_TYPE = "recurrence_type";
        public static final String RECURRENCE_START = "recurrence_start";
        public static final String RECURRENCE_UNTIL = "recurrence_until";
        public static final String RECURRENCE_OCCURANCE = "recurrence_occurrences";
        public static final String RECURRENCE_INTERVAL = "recurrence_interval";
        public static final String RECURRENCE_DAY_OF_WEEK = "recurrence_day_of_week";
        public static final String RECURRENCE_DAY_OF_MONTH = "recurrence_day_of_month";
        public static final String RECURRENCE_MONTH_OF_YEAR= "recurrence_month_of_year";
        public static final String RECURRENCE_REGENERATE = "recurrence_regenerate";
        public static final String RECURRENCE_DEAD_OCCUR = "recurrence_dead_occur";
        public static final String DELETED = "deleted";
        public static final String CATEGORY1 = "category1";
        public static final String CATEGORY2 = "category2";
        public static final String CATEGORY3 = "category3";
        public static final String GROUPID = "groupId";
        public static final String CLIENTID = "clientId";
        public static final String PARENTID = "parentId";
        public static final String SOURCEID = "sourceid";
        public static final String RECURRENCE_WEEK_OF_MONTH = "recurrence_week_of_month";
        public static final String REMINDER_SET = "reminder_set";
        public static final String REMINDER_TYPE = "reminder_type";
        public static final String PREVIOUSID = "previousId";


    }

    /**
     * The account key column here is the all lower case "accountkey", unlike "accountKey" in Task.
     * TASK_ID links a reminder row to a task row.
     */
    public interface TaskReminders {

        public static final String TASK_ID = "task_id";
        public static final String SUBJECT = "subject";
        public static final String REMINDER_TIME = "reminder_time";
        public static final String START_DATE ="start_date";
        public static final String DUE_DATE ="due_date";
        public static final String STATE = "state";
        public static final String ACCOUNT_KEY = "accountkey";
        public static final String REMINDER_TYPE = "reminder_type";

    }
}
