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
import android.content.pm.PackageInfo;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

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
        Robolectric.setupContentProvider(SNoteProvider.class, "com.samsung.android.provider.snote2");
        Robolectric.setupContentProvider(SNoteProvider.class, "com.infraware.provider.SNoteProvider");
        Robolectric.setupContentProvider(SNote3Provider.class, "com.samsung.android.snoteprovider");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** Inserts rows as the user's own app would (no caller_is_syncadapter); "base64:" strings become blobs. */
    public static void insert(String authority, String table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(Uri.parse("content://" + authority + "/" + table), values(rows.getJSONObject(i)));
        }
    }

    /** Updates rows, each naming its "_id", as the user's own app would; "base64:" strings become blobs. */
    public static void update(String authority, String table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = values(rows.getJSONObject(i));
            RuntimeEnvironment.getApplication().getContentResolver().update(
                    Uri.parse("content://" + authority + "/" + table + "/" + values.getAsLong("_id")), values, null, null);
        }
    }

    private static ContentValues values(JSONObject row) throws JSONException {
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
        return values;
    }

    /** Installs another app's package on the phone, by name (the SNote provider's package decides its authority). */
    public static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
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
