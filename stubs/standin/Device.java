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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.Providers.FileTrackerProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Device {

    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    /** The app's own provider (FileTracker) and its store of last sync times: a new phone has them empty. */
    private static final String OWN = "com.sec.android.sCloudSync";
    private static final String SYNC_TIMES = "SyncMetaData";
    /** Where the memo apps keep their files; sdcard() links it to the phone's own folder. */
    private static final Path SDCARD = Paths.get("/mnt/sdcard");

    /** The current phone's own folder (its databases, its sdcard), in the app's data folder. */
    private static Path phone;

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
        Robolectric.setupContentProvider(PenMemoProvider.class, "com.sec.android.widgetapp.q1_penmemo");
        ownData(app);
        return app;
    }

    /** The app's own data on a new phone: a folder of the phone's own, no last sync times, an empty FileTracker. */
    private static void ownData(Application app) {
        try {
            phone = Files.createTempDirectory(app.getDataDir().toPath(), "phone");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app.getSharedPreferences(SYNC_TIMES, 0).edit().clear().commit();
        File dbs = phone.toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = OWN;
        ContentProvider provider = new FileTrackerProvider();
        provider.attachInfo(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return new File(dbs, name);
            }
        }, info);
        ShadowContentResolver.registerProviderInternal(OWN, provider);
    }

    /** Gives the current phone its sdcard: /mnt/sdcard links to a folder of its own, and storage reads as mounted. */
    public static void sdcard() throws IOException {
        Path card = Files.createDirectories(phone.resolve("sdcard"));
        Files.deleteIfExists(SDCARD);
        Files.createSymbolicLink(SDCARD, card);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Removes the /mnt/sdcard link (the folders behind it go with the app's data folder). */
    public static void removeSdcard() throws IOException {
        if (Files.isSymbolicLink(SDCARD)) {
            Files.delete(SDCARD);
        }
    }

    /**
     * The current phone as it stands; running the answer makes it current again after other phones were set up:
     * the providers of these authorities and the app's own, its last sync times and its sdcard.
     */
    public static Runnable keep(String... authorities) {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ContentProvider> providers = new HashMap<>();
        for (String a : authorities) {
            providers.put(a, ShadowContentResolver.getProvider(Uri.parse("content://" + a)));
        }
        providers.put(OWN, ShadowContentResolver.getProvider(Uri.parse("content://" + OWN)));
        Map<String, ?> times = new HashMap<>(app.getSharedPreferences(SYNC_TIMES, 0).getAll());
        Path was = phone;
        return () -> {
            providers.forEach(ShadowContentResolver::registerProviderInternal);
            SharedPreferences.Editor e = app.getSharedPreferences(SYNC_TIMES, 0).edit().clear();
            times.forEach((k, v) -> e.putString(k, (String) v));
            e.commit();
            phone = was;
            try {
                if (Files.isDirectory(phone.resolve("sdcard"))) {
                    sdcard();
                }
            } catch (IOException x) {
                throw new UncheckedIOException(x);
            }
        };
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
