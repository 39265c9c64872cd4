/*
 * Host stand-in: the parts of the phone and of the relay app that this app meets under Robolectric. It gives the
 * device a phone id and the account, registers the stand-in providers of the other apps, installs other apps at a
 * versionCode, enters and edits the user's rows as those apps would, keeps a phone to come back to, binds this app's
 * IDataSync services and calls them as the relay app does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Device {

    public static final String ACCOUNT_TYPE = "com.osp.app.signin";

    private static final List<String> installed = new ArrayList<>();

    private Device() {
    }

    /** A fresh phone with the account, whose relay points at the server at baseUrl. */
    public static Application setUp(String account, String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        for (String p : installed) {
            shadowOf(app.getPackageManager()).removePackage(p);
        }
        installed.clear();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setDeviceId("356938035643809");
        if (account != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, ACCOUNT_TYPE));
        }
        System.setProperty("relay.baseUrl", baseUrl);
        Robolectric.setupContentProvider(RelayProvider.class, RelayProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(BrowserProvider.class, "com.sec.android.app.sbrowser");
        Robolectric.setupContentProvider(BrowserProvider.class, "com.sec.android.app.sbrowser.browser");
        Robolectric.setupContentProvider(BrowserProvider.class, "com.sec.android.app.sbrowser.tabs");
        Robolectric.setupContentProvider(BrowserProvider.class, "com.android.browser");
        return app;
    }

    /** Installs another app on this phone at a versionCode (a fresh phone from setUp has none). */
    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        installed.add(packageName);
    }

    /** This phone's providers of the authorities, so that resume can bring the phone back after another setUp. */
    public static Map<String, ContentProvider> keep(String... authorities) {
        Map<String, ContentProvider> phone = new HashMap<>();
        for (String a : authorities) {
            phone.put(a, ShadowContentResolver.getProvider(Uri.parse("content://" + a)));
        }
        return phone;
    }

    public static void resume(Map<String, ContentProvider> phone) {
        for (Map.Entry<String, ContentProvider> e : phone.entrySet()) {
            ShadowContentResolver.registerProviderInternal(e.getKey(), e.getValue());
        }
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

    /** Edits rows as the user's own app would: the values are set on the rows that the where clause selects. */
    public static void update(String authority, String table, String where, JSONObject values) throws JSONException {
        ContentValues cv = new ContentValues();
        for (Iterator<String> it = values.keys(); it.hasNext();) {
            String k = it.next();
            cv.put(k, values.get(k).toString());
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.parse("content://" + authority + "/" + table), cv, where, null);
    }

    /** The IDataSync binder of a service, bound as the relay app binds it. */
    public static IDataSync bind(Class<? extends Service> service) {
        Service s = Robolectric.buildService(service).create().get();
        return IDataSync.Stub.asInterface(s.onBind(new Intent(RuntimeEnvironment.getApplication(), service)));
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
}
