/*
 * Converts task rows and their reminders between a content provider and JSON sync records, and
 * writes incoming records back into that provider. parse() reads the current task row into a
 * "TASK" object and, when the row has a reminder set, adds the first matching reminder under
 * "REMINDERS". insert() and update() go the other way: getTaskValue() and getRemindersValues()
 * turn those keys back into ContentValues. All provider calls use URIs built once in the
 * constructor. Every conversion first sets the shared mJsonParser column list and clears it to
 * null afterwards, in a finally block, so the next conversion never reuses it.
 */
package com.sec.android.sCloudSync.Builders.SPlanner;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.SPlannerTaskContract;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncAccountManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SPlannerTaskBuilder extends AbstractBuilder {

    private static final String TAG = "sPlannerTaskBuilder";
    /**
     * Key returned by SyncAccountManager.addSamsungTask for this account; insert() writes it to
     * the accountKey column of each new task.
     */
    private int                 mAccountKey;
    private Uri                 mTasksUri;
    private Uri                 mTasksGroupsUri;
    private Uri                 mTasksReminderUri;
    private static final String TASK      = "TASK";
    private static final String REMINDERS = "REMINDERS";

    /**
     * Column list handed to mJsonParser for task conversions in both directions, from cursor to
     * JSON and from JSON to ContentValues.
     */
    private static final String[] TASK_COLUMNS = {
            "accountName",
            "body",
            "body_size",
            "body_truncated",
            "bodyType",
            "category1",
            "category2",
            "category3",
            "clientId",
            "complete",
            "date_completed",
            "displayName",
            "due_date",
            "groupId",
            "importance",
            "mailboxKey",
            "parentId",
            "previousId",
            "read",
            "recurrence_day_of_month",
            "recurrence_day_of_week",
            "recurrence_dead_occur",
            "recurrence_interval",
            "recurrence_month_of_year",
            "recurrence_occurrences",
            "recurrence_regenerate",
            "recurrence_start",
            "recurrence_type",
            "recurrence_until",
            "recurrence_week_of_month",
            "reminder_set",
            "reminder_time",
            "reminder_type",
            "sensitivity",
            "start_date",
            "sourceid",
            "subject",
            "utc_due_date",
            "utc_start_date",
    };

    /**
     * Serves both as the projection of the reminder query and as the column list for reminder
     * conversions.
     */
    private static final String[] REMINDER_COLUMNS = {
            "state",
            "subject",
            "start_date",
            "due_date",
            "reminder_time",
            "reminder_type",
    };

    /**
     * Appends account_name and account_type query parameters taken from the account. All three
     * provider URIs pass through this method.
     */
    private static Uri addAccountParameter(Uri uri, Account account) {
        Uri ret = UriTool.addQeuryParameter(uri, "account_name", account.name);
        return UriTool.addQeuryParameter(ret, "account_type", account.type);
    }

    /**
     * Each URI gets the caller_is_syncadapter flag first and then the account parameters, so every
     * task and reminder operation carries both.
     */
    public SPlannerTaskBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
        mAccountKey = SyncAccountManager.addSamsungTask(mAccount, mContext);
        mTasksUri = UriTool.addCallerIsSyncAdapterParameter(SPlannerTaskContract.URI.TASK, "caller_is_syncadapter");
        mTasksUri = addAccountParameter(mTasksUri, mAccount);

        mTasksReminderUri = UriTool.addCallerIsSyncAdapterParameter(SPlannerTaskContract.URI.TASKREMINDER, "caller_is_syncadapter");
        mTasksReminderUri = addAccountParameter(mTasksReminderUri, mAccount);

        mTasksGroupsUri = UriTool.addCallerIsSyncAdapterParameter(SPlannerTaskContract.URI.TASKGROUP, "caller_is_syncadapter");
        mTasksGroupsUri = addAccountParameter(mTasksGroupsUri, mAccount);
    }

    @Override
    public String parse(Cursor taskCursor, long rowId, String SyncKey) {
        JSONObject json = new JSONObject();
        if (taskCursor == null)
            return null;

        // Both calls read the same current row, since parseReminder checks its reminder_set
        // column, so neither step may move the cursor.
        parseTask(taskCursor, json, rowId);
        parseReminder(taskCursor,json,rowId);

        return json.toString();
    }

    /**
     * On a JSONException the TASK key is left out and the error is only logged. The caller still
     * gets whatever else is in json.
     */
    private void parseTask(Cursor taskCursor, JSONObject json, Long rowId) {
        // parse the TASK table
        mJsonParser.setColumsList(TASK_COLUMNS);
        try {
            JSONObject task = mJsonParser.toJSON(taskCursor);
            json.put(TASK, task);
        } catch (JSONException e) {
            LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }
    }

    private void parseReminder(Cursor taskCursor, JSONObject json, Long rowId) {
        // A reminder is looked up only when reminder_set is exactly 1. Any other value leaves
        // REMINDERS out of the record.
        if (taskCursor.getInt(taskCursor.getColumnIndex("reminder_set")) == 1) {
            String[] args = {
                Long.toString(rowId)
            };
            Cursor reminderCursor = null;
            try {
                // A RemoteException is logged and leaves reminderCursor null, so the record goes
                // out without REMINDERS.
                reminderCursor = mProvider.query(mTasksReminderUri, REMINDER_COLUMNS, "task_id= ?", args, null);
            } catch (RemoteException e) {
                LOG.e(TAG, "getReminders: " + e.getMessage());
            }
            if (reminderCursor != null) {
                mJsonParser.setColumsList(REMINDER_COLUMNS);
                try {
                    JSONObject reminders = null;
                    // Only the first reminder row is converted. An empty result or an empty JSON
                    // object adds nothing to the record.
                    if (reminderCursor.moveToFirst()) {
                        reminders = mJsonParser.toJSON(reminderCursor);
                        if (reminders.length() != 0)
                            json.put(REMINDERS, reminders);
                    }
                } catch (JSONException e) {
                    LOG.e(TAG, "getReminders: Unable to parse: " + e.getMessage());
                } finally {
                    // Closes the cursor and clears the column list whether or not conversion
                    // succeeded.
                    reminderCursor.close();
                    mJsonParser.setColumsList(null);
                }
            }
        }
    }

    @Override
    public boolean insert(String jsonRecord, String SyncKey, long timeStamp) {
        mJsonParser.setColumsList(TASK_COLUMNS);
        JSONObject jsonObj = null;
        try {
            JSONTokener tokener = new JSONTokener(jsonRecord);
            // A malformed record returns false before the provider is touched.
            jsonObj = (JSONObject) tokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "insert: unable to parse;");
            return false;
        }

        // initialize ContentValues for TASK table
        ContentValues taskValues = getTaskValue(jsonObj);
        // A record without a usable TASK object, or one that converts to no columns, is rejected.
        if (taskValues == null || taskValues.size() == 0) {
            LOG.i(TAG, "insert: unable to parse;");
            return false;
        }

        // These sync fields are added after conversion, so they are always present whatever the
        // record holds.
        taskValues.put("syncServerId", SyncKey);
        taskValues.put("syncTime", timeStamp);
        taskValues.put("accountKey", mAccountKey);

        Uri uri = null;
        try {
            uri = mProvider.insert(mTasksUri, taskValues);
            // A null URI counts as a failed insert, and no reminder is attempted.
            if(uri == null){
                return false;
            }
        } catch (RemoteException e) {
            LOG.e(TAG, "insertEvent:" + e.getMessage());
            return false;
        }
        // parseId reads the numeric last path segment of the returned URI. Only an id above 0
        // leads to a reminder insert, and the method returns true either way.
        long id = ContentUris.parseId(uri);

        // if task inserted successfully, insert reminder.
        if (id > 0)
            insertReminder(id, jsonObj);

        return true;
    }

    /**
     * Does nothing when the record has no usable REMINDERS. A RemoteException is logged and not
     * passed on, so the task insert still counts as done.
     */
    private void insertReminder(long taskId, JSONObject jsonObj) {
        ContentValues reminderValues = getRemindersValues(taskId, jsonObj);

        if (reminderValues != null) {
            reminderValues.put("task_id", taskId);
            try {
                mProvider.insert(mTasksReminderUri, reminderValues);
            } catch (RemoteException e) {
                LOG.f(TAG, "Remote exception while inserting Task Reminder");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean update(String jsonRecord, long timeStamp, long rowId, String synckey) {
        JSONObject jsonObj = null;
        try {
            JSONTokener tokener = new JSONTokener(jsonRecord);
            jsonObj = (JSONObject) tokener.nextValue();
        } catch (JSONException e) {
            LOG.e(TAG, "updatetask(): " + e.getMessage());
            return false;
        }

        ContentValues values = getTaskValue(jsonObj);
        if (values == null) {
            LOG.i(TAG, "UpdateEvent: unable to parse;");
            return false;
        }

        // Besides syncTime, the row's _sync_dirty and deleted columns are reset to 0.
        values.put("syncTime", timeStamp);
        values.put("_sync_dirty", 0);
        values.put("deleted", 0);

        try {
            Uri loc = ContentUris.withAppendedId(mTasksUri, rowId);
            // If no task row matched rowId, the method returns false and reminders are left alone.
            // A RemoteException raised by updateReminders also returns false, after the task row
            // has already been updated.
            if (mProvider.update(loc, values, null, null) == 0) {
                return false;
            }
            updateReminders(rowId, jsonObj);
        } catch (RemoteException e) {
            LOG.e(TAG, "updateTask():" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Updates the reminder whose task_id is the task's row id. If no row changes, inserts a new one
     * with task_id set. With no "REMINDERS" in the record, the stored reminder is left as is.
     */
    private void updateReminders(long rowId, JSONObject jsonObj) throws RemoteException {
        boolean toUpdate = true;
        String[] args = {
            Long.toString(rowId)
        };
        ContentValues values = getRemindersValues(rowId, jsonObj);

        if (values != null) {
            // For example, task 42 with no reminder row: the update count is 0, so a row carrying
            // task_id 42 is inserted. A RemoteException here propagates to update().
            if (mProvider.update(mTasksReminderUri, values, "task_id= ?", args) < 1)
                toUpdate = false;

            // no reminder row to update yet, so insert one
            if (!toUpdate) {
                values.put("task_id", rowId);
                mProvider.insert(mTasksReminderUri, values);
            }
        }
    }

    /**
     * Returns null when TASK is missing or is not a JSON object, because getJSONObject throws in
     * both cases.
     */
    private ContentValues getTaskValue(JSONObject jsonObj) {
        ContentValues taskValues = null;
        mJsonParser.setColumsList(TASK_COLUMNS);
        try {
            JSONObject task = jsonObj.getJSONObject(TASK);
            taskValues = mJsonParser.fromJSON(task);
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "insert: unable to parse;");
        } finally {
            mJsonParser.setColumsList(null);
        }
        return taskValues;
    }

    /**
     * Returns null in three cases: the REMINDERS key is absent, it cannot be parsed, or it
     * converts to no columns.
     */
    private ContentValues getRemindersValues(long rowId, JSONObject jsonObj) {
        ContentValues reminderValue = null;

        if (jsonObj.has(REMINDERS)) {
            mJsonParser.setColumsList(REMINDER_COLUMNS);
            try {
                JSONObject reminders = jsonObj.getJSONObject(REMINDERS);
                reminderValue = mJsonParser.fromJSON(reminders);
            } catch (JSONException e) {
                LOG.e(TAG, "insertReminders:" + e.getMessage());
                return null;
            } finally {
                mJsonParser.setColumsList(null);
            }

            if (reminderValue == null || reminderValue.size() == 0) {
                LOG.i(TAG, "insertReminders: Empty value.");
                return null;
            }
        }

        return reminderValue;
    }

    @Override
    public void delete(Uri uri, long rowId, String selection, String syncKey) throws RemoteException {
        Uri loc = ContentUris.withAppendedId(mTasksUri, rowId);
        mProvider.delete(loc, null, null);
    }

    @Override
    public boolean doApplyBatch() {
        return false;
    }
}
