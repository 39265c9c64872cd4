/*
 * Host stand-in: the parts of the phone and of the relay app that this app meets under Robolectric. It gives the
 * device a phone id and the account, registers the stand-in providers of the other apps, enters the user's rows as
 * those apps would, binds this app's IDataSync services and calls them as the relay app does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

public final class Device {

    public static final String ACCOUNT_TYPE = "com.osp.app.signin";

    private Device() {
    }

    /** A fresh phone with the account, whose relay points at the server at baseUrl. */
    public static Application setUp(String account, String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setDeviceId("356938035643809");
        if (account != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, ACCOUNT_TYPE));
        }
        System.setProperty("relay.baseUrl", baseUrl);
        Robolectric.setupContentProvider(RelayProvider.class, RelayProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(MemoProvider.class, MemoProvider.AUTHORITY);
        return app;
    }

    /** Inserts rows as the user's own app would (no caller_is_syncadapter); "base64:" strings become blobs. */
    public static void insert(String authority, String table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> it = row.keys(); it.hasNext();) {
                String k = it.next();
                Object v = row.get(k);
                if (v instanceof String && ((String) v).startsWith("base64:")) {
                    values.put(k, Base64.decode(((String) v).substring(7), Base64.DEFAULT));
                } else {
                    values.put(k, v.toString());
                }
            }
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(Uri.parse("content://" + authority + "/" + table), values);
        }
    }

    /** Updates the rows matching where with values as the user's own app would; without values, deletes them. */
    public static int edit(String authority, String table, String where, JSONObject values) throws JSONException {
        Uri uri = Uri.parse("content://" + authority + "/" + table);
        if (values == null) {
            return RuntimeEnvironment.getApplication().getContentResolver().delete(uri, where, null);
        }
        ContentValues cv = new ContentValues();
        for (Iterator<String> it = values.keys(); it.hasNext();) {
            String k = it.next();
            cv.put(k, values.getString(k));
        }
        return RuntimeEnvironment.getApplication().getContentResolver().update(uri, cv, where, null);
    }

    /** The IDataSync binder of a service, bound as the relay app binds it. */
    public static IDataSync bind(Class<? extends Service> service) {
        Service s = Robolectric.buildService(service).create().get();
        return IDataSync.Stub.asInterface(s.onBind(new Intent(RuntimeEnvironment.getApplication(), service)));
    }

    /** Delivers an intent to a started service as the system does: onCreate, then onStartCommand. */
    public static void start(Class<? extends Service> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    public static SyncResult sync(IDataSync binder, String account, String authority, Bundle extras)
            throws RemoteException {
        return binder.performSync(account, authority, new DataSyncResult(extras, new SyncResult())).getSyncResult();
    }

    /** The rows of a table as JSON, one object a row. */
    public static JSONArray rows(String authority, String table) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://" + authority + "/" + table), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        row.put(c.getColumnName(i), "base64:" + Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));
                    } else if (!c.isNull(i)) {
                        row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                out.put(row);
            }
        }
        return out;
    }

    /** The phone's apps declare user-visible sync adapters for the account type on these installed providers. */
    public static void syncAdapters(String... authorities) {
        SyncAdapterType[] types = new SyncAdapterType[authorities.length];
        for (int i = 0; i < authorities.length; i++) {
            types[i] = new SyncAdapterType(authorities[i], ACCOUNT_TYPE, true, true);
            ProviderInfo info = new ProviderInfo();
            info.authority = authorities[i];
            info.packageName = authorities[i];
            info.name = authorities[i] + ".Provider";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        }
        ShadowContentResolver.setSyncAdapterTypes(types);
    }

    /** Writes a file through a provider's openFileDescriptor (path e.g. "file/<UUID>"), as its own app would. */
    public static void write(String authority, String path, byte[] bytes) throws IOException {
        try (ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(Uri.parse("content://" + authority + "/" + path), "w");
                FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(bytes);
        }
    }

    /** Reads a file through a provider's openFileDescriptor. */
    public static byte[] read(String authority, String path) throws IOException {
        try (ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(Uri.parse("content://" + authority + "/" + path), "r");
                FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }
}
