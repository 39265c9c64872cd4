/*
 * Keeps one process-wide instance that holds the authorities of user-visible sync adapters
 * registered for the "com.osp.app.signin" account type whose content provider resolves on the
 * device. When that account is added, it records the event in the "SyncMetaData" preferences. It
 * then creates a per-account container for each matching authority: a calendar and a task account,
 * a bookmark folder, or a contact settings row. When the account is removed, it clears auth state,
 * wipes this app's and several companion packages' sync preferences, and deletes account-bound
 * contact settings and memo rows together with the memo files. The authority list is built once,
 * on the first `create` call, so adapters installed later are not seen by the existing instance.
 * The bookmark, calendar and task helpers are static and synchronized on the class, and return the
 * id or key of the container they found or created.
 */
package com.sec.android.sCloudSync.Util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Constants.BrowserContract;
import com.sec.android.sCloudSync.Constants.SMemoContract;
import com.sec.android.sCloudSync.Constants.SPlannerTaskContract;
import com.sec.android.sCloudSync.Constants.SyncConstants;
import com.sec.android.sCloudSync.Tools.UriTool;

import java.io.File;
import java.util.ArrayList;

public final class SyncAccountManager {

    private static final String TAG = "SyncAccountManager";
    /**
     * Lazily set by `create` and never reset, so the authority scan runs at most once per process.
     */
    private static SyncAccountManager sSyncAccountManager = null;

    /**
     * Filled only in the constructor. Its entries decide which per-authority steps `accountAdded`
     * and `accountRemoved` perform.
     */
    private final ArrayList<String> authorityList;

    /**
     * Keeps an authority only when three things hold: the adapter's account type matches
     * "com.osp.app.signin" ignoring case, the adapter is user-visible, and the package manager
     * resolves a provider for that authority. For example, a hidden adapter, or one whose provider
     * is not installed, is left out.
     */
    private SyncAccountManager(Context context) {
        this.authorityList = new ArrayList<String>();

        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();

        for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
            if (syncAdapterType.accountType.equalsIgnoreCase("com.osp.app.signin")) {
                String authority = syncAdapterType.authority;
                boolean visible = syncAdapterType.isUserVisible();
                ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(
                        authority, 0);
                if (providerInfo != null && visible == true) {
                    this.authorityList.add(authority);
                }
            }
        }
    }

    /**
     * The context is used only to build the list on the first call. Later calls return the same
     * instance whatever context they pass.
     */
    public static synchronized SyncAccountManager create(Context context) {
        if (sSyncAccountManager == null) {
            sSyncAccountManager = new SyncAccountManager(context);
        }
        return sSyncAccountManager;
    }

    /**
     * Auth state is cleared first, then every sync preference file, then account data. Data
     * cleanup exists only for the contacts and pen-memo authorities; other authorities in the list
     * get no removal step here.
     */
    public void accountRemoved(Context context, boolean bSendBroadcast) {

        AuthManager authManager = AuthManager.create();
        authManager.accountRemoved(context);

        removeSharedPreference(context);

        for (String authority : authorityList) {

            if (authority.equalsIgnoreCase("com.android.contacts")) {
                removeSamsungContact(context);
            } else if (authority
                    .equalsIgnoreCase("com.sec.android.widgetapp.q1_penmemo")) {
                removeSamsungSMemo(context);
            }
        }
    }

    /**
     * The flags are committed synchronously before any container is created. The Account is built
     * from the given name and the fixed account type, so every helper below sees the same type
     * string.
     */
    public void accountAdded(String accountName, Context context) {

        SharedPreferences Prefs = context.getSharedPreferences("SyncMetaData", 0);
        Prefs.edit().putBoolean("isSamsungAccountAdded", true).putBoolean("isSamsungAccountRemoved", false).commit();

        Account account = new Account(accountName, "com.osp.app.signin");
        for (String authority : authorityList) {
            // The calendar authority leads to two containers, the calendar itself and the task
            // account stored through `SPlannerTaskContract`.
            if (authority.equalsIgnoreCase("com.android.calendar")) {
                addSamsungCalendar(account, context);
                addSamsungTask(account, context);
            } else if (authority.equalsIgnoreCase("com.android.browser")) {
                addSamsungBookmark(account, context, BrowserContract.Bookmarks.CONTENT_URI);
            } else if (authority.equalsIgnoreCase("com.android.contacts")) {
                addSamsungContact(account, context);
            }
        }
    }

    /**
     * Removes every contact settings row whose account_type is the fixed type, whatever the
     * account name.
     */
    private void removeSamsungContact(Context context) {
        context.getContentResolver().delete(ContactsContract.Settings.CONTENT_URI,
                "account_type='com.osp.app.signin'", null);
    }

    /**
     * Runs only if the pen-memo provider resolves. It gathers memo ids and file paths from the
     * account's memo rows, then gathers more paths from the extra-data rows of those memos. Next
     * it deletes the extra-data rows, the memo rows and the file-tracker rows, in that order.
     * Files on disk are deleted last, after the database no longer points at them.
     */
    private void removeSamsungSMemo(Context context) {
        ProviderInfo providerInfo = context.getPackageManager()
                .resolveContentProvider("com.sec.android.widgetapp.q1_penmemo", 0);
        if (providerInfo != null) {
            ArrayList<Integer> memoIdList = new ArrayList<Integer>();
            ArrayList<String> deleteList = new ArrayList<String>();

            // The "caller_is_syncadapter=true" parameter is attached to both the query and the
            // later delete of memo rows.
            Uri memoUri = SMemoContract.SMEMO_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();

            String[] fields = {"_id", "SwitcherImage", "Thumb"};

            Cursor cursor = context.getContentResolver()
                    .query(memoUri,
                            fields,
                            "account_type='com.osp.app.signin'",
                            null,
                            null
                    );

            if (cursor != null) {
                int keyIdIndex = cursor
                        .getColumnIndex("_id");
                int switcherImageIndex = cursor
                        .getColumnIndex("SwitcherImage");
                int thumbIndex = cursor
                        .getColumnIndex("Thumb");
                while (cursor.moveToNext()) {
                    int rowId = cursor.getInt(keyIdIndex);
                    // SwitcherImage is read as a path string. Thumb is a blob that is decoded into
                    // a path with the platform default charset.
                    if (cursor.getString(switcherImageIndex) != null) {
                        deleteList.add(cursor.getString(switcherImageIndex));
                    }
                    byte[] buff = cursor.getBlob(thumbIndex);
                    if (buff != null) {
                        String filepath = new String(buff);
                        deleteList.add(filepath);
                    }
                    memoIdList.add(rowId);
                }
                cursor.close();
            }

            // Builds a selection such as ids 3, 7, 9 → "MemoID IN (3,7,9," and then drops the
            // trailing comma to give "MemoID IN (3,7,9)". The list cannot be empty inside this
            // block, so the IN list always has at least one id.
            if (memoIdList != null && !memoIdList.isEmpty()) {
                StringBuilder where = new StringBuilder();
                where.append("MemoID").append(" IN (");
                for (Integer id : memoIdList) {
                    where.append(id).append(',');
                }
                if (memoIdList.size() > 0)
                    where.setLength(where.length() - 1);
                where.append(')');

                cursor = context.getContentResolver().query(
                        SMemoContract.SMEMO_EXTDATA_URI,
                        new String[]{
                                "Data"
                        },
                        where.toString(),
                        null,
                        null
                );

                if (cursor != null) {
                    int dataIndex = cursor
                            .getColumnIndex("Data");
                    while (cursor.moveToNext()) {
                        byte[] buff = cursor.getBlob(dataIndex);
                        if (buff != null) {
                            String filepath = new String(buff);
                            deleteList.add(filepath);
                        }
                    }
                    cursor.close();
                }

                // Extra-data rows are deleted with the same selection that found their paths,
                // before the memo rows they belong to are deleted.
                context.getContentResolver().delete(
                        SMemoContract.SMEMO_EXTDATA_URI,
                        where.toString(),
                        null);
            }

            context.getContentResolver().delete(memoUri, "account_type='com.osp.app.signin'", null);

            // No selection is passed, so the delete request covers the whole file-tracker URI, not
            // just this account's entries.
            context.getContentResolver().delete(SMemoContract.FILETRACKER_URI,
                    null,
                    null);

            if (deleteList != null && !deleteList.isEmpty()) {
                deleteLocalFiles(deleteList);
            }
        }
    }

    /**
     * Paths that do not exist are skipped. A failed delete is only logged, and the loop goes on to
     * the next path.
     */
    private void deleteLocalFiles(ArrayList<String> deleteFileList) {
        for (String path : deleteFileList) {
            File filetoDelete = new File(path);
            if (filetoDelete.exists()) {
                boolean isDeleteSuccess = filetoDelete.delete();
                if (isDeleteSuccess == false) {
                    LOG.i(TAG, "File " + path + " could not be deleted");
                }
            }
        }
    }

    /**
     * Clears this app's "SyncMetaData" file, which also drops the added/removed flags written by
     * `accountAdded`. It then opens each companion package's context and clears that package's
     * named preferences file. Each package has its own try block, so a package that is not
     * installed only logs and the remaining files are still cleared.
     */
    private void removeSharedPreference(Context context) {
        SharedPreferences Prefs = context.getSharedPreferences("SyncMetaData", 0);
        Prefs.edit().clear().commit();

        // Browser SharedPreferences
        try {
            Context browserContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncBrowser", 0);
            SharedPreferences browserPrefs = browserContext
                    .getSharedPreferences("SyncMetaDataBrowser",
                            0);
            browserPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Browser Proxy Shared Preference name not found");
        }

        // Calendar SharedPreferences
        try {
            Context calendarContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncCalendar", 0);
            SharedPreferences calenadarPrefs = calendarContext
                    .getSharedPreferences("SyncMetaDataCalendar", 0);
            calenadarPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Calendar Proxy Shared Preference name not found");
        }

        // Contact SharedPreferences
        try {
            Context contactContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncContacts", 0);
            SharedPreferences contactPrefs = contactContext
                    .getSharedPreferences("SyncMetaDataContacts", 0);
            contactPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Contact Proxy Shared Preference name not found");
        }

        // SBrowser Bookmark SharedPreferences
        try {
            Context sBrowserBookmarkContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncSBrowserBookMark", 0);
            SharedPreferences sBrowserBookmarkPrefs = sBrowserBookmarkContext
                    .getSharedPreferences("SyncMetaDataSBrowserBookmark", 0);
            sBrowserBookmarkPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Sbrowser Bookmark Proxy Shared Preference name not found");
        }

        // SBrowser Scrap SharedPreferences
        try {
            Context sBrowserScrapContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncSBrowserScrap", 0
            );
            SharedPreferences sBrowserScrapPrefs = sBrowserScrapContext
                    .getSharedPreferences("SyncMetaDataSBrowserScrap", 0);
            sBrowserScrapPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Sbrowser Scrap Proxy Shared Preference name not found");
        }

        // SBrowser Tab SharedPreferences
        try {
            Context sBrowserTabContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncSBrowserTabs", 0);
            SharedPreferences sBrowserTabPrefs = sBrowserTabContext
                    .getSharedPreferences("SyncMetaDataSBrowserTabs", 0);
            sBrowserTabPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Sbrowser Tab Proxy Shared Preference name not found");
        }

        // PenMemo SharedPreferences
        try {
            Context Smemocontext = context.createPackageContext(
                    "com.sec.android.sCloudSyncSMemo", 0);
            SharedPreferences Smemoprefs = Smemocontext
                    .getSharedPreferences("SyncMetaDataSMemo",
                            0);
            Smemoprefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "SMemo Proxy Shared Preference name not found");
        }

        // SNote SharedPreferences
        try {
            Context SNotecontext = context.createPackageContext("com.sec.android.sCloudSyncSNote", 0);
            SharedPreferences SNotepref = SNotecontext
                    .getSharedPreferences("SyncMetaDataSNote", 0);
            SNotepref.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "Snote Shared Preference name not found");
        }

        // SBrowser SharedPreferences
        try {
            Context sBrowserContext = context.createPackageContext(
                    "com.sec.android.sCloudSyncSBrowser", 0
            );
            SharedPreferences sBrowserPrefs =
                    sBrowserContext.getSharedPreferences("SyncMetaDataSBrowser", 0);
            sBrowserPrefs.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "SBrowser Proxy Shared Preference name not found");
        }

        // SNote 3 SharedPreferences
        try {
            Context SNote3context = context.createPackageContext(
                    "com.sec.android.sCloudSyncSNote3", 0
            );
            SharedPreferences SNote3pref = SNote3context.getSharedPreferences("SyncMetaDataSNote3", 0);
            SNote3pref.edit().clear().commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LOG.i(TAG, "SNote 3 Proxy Shared Preference name not found");
        }
    }

    /**
     * Looks up a settings row through a URI that carries the account name and type as query
     * parameters. A row with ungrouped_visible=1 is inserted only when the query returns null or
     * no rows. The finally block closes the cursor even if the insert throws.
     */
    private void addSamsungContact(Account account, Context context) {
        Uri settingsUri = ContactsContract.Settings.CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", account.name)
                .appendQueryParameter("account_type", account.type)
                .build();
        String[] projection = {
                "ungrouped_visible"
        };
        Cursor query = context
                .getContentResolver()
                .query(settingsUri,
                        projection,
                        null,
                        null,
                        null);
        try {
            if (query == null || query.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("account_name", account.name);
                values.put("account_type", account.type);
                values.put("ungrouped_visible", 1);
                // The insert goes to the plain settings URI; the account is identified by the
                // values, not by URI parameters.
                context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
            }

        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Returns the id of the account's existing "bookmark_bar" folder. If there is none, it inserts
     * one titled "Samsung Bookmark" and returns the parsed id of the new row. It returns 0 when
     * the insert throws or yields no URI. The lookup uses the URI exactly as passed; only the
     * insert uses the one produced by `UriTool`.
     */
    public static final synchronized long addSamsungBookmark(Account account, Context context,
            Uri bookmark_uri) {
        long boomarkId = 0;

        Uri bookmarkUri = UriTool.addCallerIsSyncAdapterParameter(bookmark_uri,
                "caller_is_syncadapter");

        String selection = "account_name = ? AND account_type = ? AND sync3 = 'bookmark_bar'";
        Cursor cursor = context.getContentResolver().query(
                bookmark_uri, new String[]
                { "_id" }, selection, new String[]{ account.name, account.type }, null);

        // When several rows match, only the first row's id is used.
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            boomarkId = cursor.getLong(0);
        } else {
            ContentValues values = new ContentValues();
            values.put("title", "Samsung Bookmark");
            values.put("folder", "1");
            values.put("position", "0");
            values.put("account_name", account.name);
            values.put("account_type", account.type);
            values.put("sync3", "bookmark_bar");

            Uri uri;
            try {
                LOG.v(TAG, "There is no Samsung BookMark.");
                uri = context.getContentResolver().insert(bookmarkUri, values);
            } catch (Exception e) {
                LOG.e(TAG, "Exception in inserting Account Information in Bookmark");
                e.printStackTrace();
                // The cursor is closed here because the early return skips the close at the end of
                // the method.
                if (cursor != null) {
                    cursor.close();
                }
                return 0;
            }
            // `parseId` reads the last path segment, so a returned ".../bookmarks/42" gives 42.
            if (uri != null) {
                boomarkId = ContentUris.parseId(uri);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return boomarkId;
    }

    /**
     * Returns the id of the first calendar matching the account type and name. If none matches, it
     * inserts an owner-access, visible, syncing "Samsung Calendar" and returns its id. It returns
     * 0 if the insert throws or yields no URI. The long row id is narrowed to int on the way out.
     */
    public static final synchronized int addSamsungCalendar(Account account, Context context) {
        int calendarId = 0;

        String[] projection = new String[]{
                "_id"};
        String selection = "account_type =? AND account_name=?";
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                selection, new String[]{ account.type, account.name }, null);

        if (cursor != null && cursor.moveToFirst()) {
            calendarId = cursor.getInt(0);
        } else {
            ContentValues values = new ContentValues();
            values.put("account_name", account.name);
            values.put("account_type", account.type);
            values.put("_sync_id", "1");
            values.put("name", "Samsung Calendar");
            values.put("calendar_displayName", "Samsung Calendar");
            values.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put("visible", 1);
            values.put("sync_events", 1);
            values.put("calendar_color", SyncConstants.CALENDAR_COLOR);
            values.put("ownerAccount", account.name);

            // The insert goes through a sync-adapter URI that carries the account name and type,
            // the form CalendarContract requires for writes marked as coming from a sync adapter.
            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter(
                            "caller_is_syncadapter",
                            "true")
                    .appendQueryParameter(
                            "account_name",
                            account.name)
                    .appendQueryParameter(
                            "account_type",
                            account.type)
                    .build();

            Uri uri = null;
            try {
                LOG.v(TAG, "There is no Samsung Calendar.");
                uri = context.getContentResolver().insert(calendarUri, values);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.f(TAG, "Exception in inserting Account Information in Calendar");
            }
            if (uri != null) {
                calendarId = (int) ContentUris.parseId(uri);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return calendarId;
    }

    /**
     * Scans every task account once. It computes the next free key as one more than the largest
     * key seen, and remembers the key of the row whose type matches the fixed account type,
     * compared against the literal string rather than `account.type`. It returns the existing key,
     * the new key after a successful insert, or -1 if the insert fails.
     */
    public static final synchronized int addSamsungTask(Account account, Context context) {
        int samsungAccountKey = -1;
        int max_accountKey = 0;
        String[] taskProjection = new String[]{
                "_sync_account_key", "_sync_account_type"};
        Cursor taskCursor = context.getContentResolver().query(SPlannerTaskContract.URI.TASKACCOUNT,
                taskProjection, null, null, null);

        while (taskCursor != null && taskCursor.moveToNext()) {
            int taskAccountKey = taskCursor.getInt(0);
            // For keys 0, 2 and 5, max_accountKey ends at 6. With no rows it stays 0, and negative
            // keys never raise it.
            if (taskAccountKey >= max_accountKey) {
                max_accountKey = taskAccountKey + 1;
            }
            if ("com.osp.app.signin"
                    .equalsIgnoreCase(taskCursor.getString(1))) {
                // If more than one row has the matching type, the last one read wins.
                samsungAccountKey = taskAccountKey;
            }
        }

        if (samsungAccountKey == -1) {
            ContentValues values = new ContentValues();
            values.put("_sync_account", account.name);
            values.put("_sync_account_type", account.type);
            values.put("_sync_account_key", max_accountKey);
            values.put("displayName", "Samsung Tasks");
            values.put("selected", 1);

            Uri taskUri = SPlannerTaskContract.URI.TASKACCOUNT
                    .buildUpon()
                    .appendQueryParameter("caller_is_syncadapter",
                            "true")
                    .appendQueryParameter(
                            "account_name",
                            account.name)
                    .appendQueryParameter(
                            "account_type",
                            account.type)
                    .build();

            Uri uri = null;
            try {
                uri = context.getContentResolver().insert(taskUri, values);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.f(TAG, "Exception in inserting Account Information in Tasks");
            }
            // The key is taken from the value just inserted, not parsed from the returned URI.
            if (uri != null) {
                samsungAccountKey = max_accountKey;
            }
        }
        // The cursor stays open through the insert and is closed only here, on both paths.
        if (taskCursor != null) {
            taskCursor.close();
        }
        return samsungAccountKey;
    }
}
