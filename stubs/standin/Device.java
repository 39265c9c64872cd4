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
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.samsung.android.scloud.sync.core.SyncTaskService;
import com.samsung.android.scloud.sync.model.ModelManager;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Device {

    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    /** The app's own provider (FileTracker) and its stores of last sync times: a new phone has them empty. */
    private static final String OWN = "com.sec.android.sCloudSync";
    private static final String[] SYNC_TIMES = {"SyncMetaData", "BackupMeta"};
    /** The app's process-wide singletons that keep a Context or sync state: a new phone starts without them. */
    private static final String[][] SINGLETONS = {{ModelManager.class.getName(), "INSTANCE"},
            {"com.samsung.android.scloud.sync.common.MetaManager", "sMetaManager"},
            {"com.sec.android.sCloudSync.Util.SyncAccountManager", "sSyncAccountManager"}};
    /** The other apps of the phone: their provider stand-ins by authority. */
    private static final Map<String, Class<? extends ContentProvider>> APPS = new LinkedHashMap<>();

    static {
        APPS.put(RelayProvider.AUTHORITY, RelayProvider.class);
        APPS.put("com.android.contacts", ContactsProvider.class);
        APPS.put("com.android.calendar", CalendarProvider.class);
        APPS.put(MemoProvider.AUTHORITY, MemoProvider.class);
        APPS.put("com.sec.android.widgetapp.q1_penmemo", PenMemoProvider.class);
        APPS.put("com.samsung.android.provider.snote2", SNoteProvider.class);
        APPS.put("com.infraware.provider.SNoteProvider", SNoteProvider.class);
        APPS.put("com.samsung.android.snoteprovider", SNote3Provider.class);
        APPS.put("com.sec.android.app.sbrowser", BrowserProvider.class);
        APPS.put("com.sec.android.app.sbrowser.browser", BrowserProvider.class);
        APPS.put("com.sec.android.app.sbrowser.tabs", BrowserProvider.class);
        APPS.put("com.android.browser", BrowserProvider.class);
    }
    /** Where the memo apps keep their files; sdcard() links it to the phone's own folder. */
    private static final Path SDCARD = Paths.get("/mnt/sdcard");

    /** The current phone's own folder (its databases, its sdcard), in the app's data folder. */
    private static Path phone;

    /** Other apps installed on the current phone, with their versionCodes. */
    private static final Map<String, Integer> installed = new HashMap<>();

    private Device() {
    }

    /** A fresh phone with the account, whose relay points at the server at baseUrl. */
    public static Application setUp(String account, String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        uninstall();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // A fixed device id and phone type, the same on every phone setUp makes, where each real
        // phone reports its own id.
        shadowOf(tm).setDeviceId("356938035643809");
        if (account != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, ACCOUNT_TYPE));
        }
        System.setProperty("relay.baseUrl", baseUrl);
        APPS.forEach((authority, cls) -> Robolectric.setupContentProvider(cls, authority));
        ownData(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        syncAdapters("com.android.contacts", "com.android.calendar", "com.android.browser",
                "com.sec.android.widgetapp.q1_penmemo");
        return app;
    }

    /**
     * The app's own data on a new phone: a folder of the phone's own, no last sync times, an empty FileTracker, and
     * none of the process-wide singletons of an earlier phone (a new process).
     */
    private static void ownData(Application app) {
        try {
            phone = Files.createTempDirectory(app.getDataDir().toPath(), "phone");
            for (String[] f : SINGLETONS) {
                Field instance = Class.forName(f[0]).getDeclaredField(f[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field service = SyncTaskService.class.getDeclaredField("mModelManager"); // its copy of ModelManager's
            service.setAccessible(true);
            service.set(null, ModelManager.getInstance());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : SYNC_TIMES) {
            app.getSharedPreferences(name, 0).edit().clear().commit();
        }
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

    /** Gives the current phone its sdcard: /mnt/sdcard links to a folder of its own. */
    public static void sdcard() throws IOException {
        Path card = Files.createDirectories(phone.resolve("sdcard"));
        Files.deleteIfExists(SDCARD);
        Files.createSymbolicLink(SDCARD, card);
    }

    /** Removes the /mnt/sdcard link (the folders behind it go with the app's data folder). */
    public static void removeSdcard() throws IOException {
        if (Files.isSymbolicLink(SDCARD)) {
            Files.delete(SDCARD);
        }
    }

    /** Installs another app on this phone at a versionCode (a fresh phone from setUp has none). */
    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        installed.put(packageName, versionCode);
    }

    /**
     * The current phone as it stands; running the answer makes it current again after other phones were set up:
     * its apps and their providers, the app's own provider, its last sync times and its sdcard.
     */
    public static Runnable keep() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ContentProvider> providers = new HashMap<>();
        for (String a : APPS.keySet()) {
            providers.put(a, ShadowContentResolver.getProvider(Uri.parse("content://" + a)));
        }
        providers.put(OWN, ShadowContentResolver.getProvider(Uri.parse("content://" + OWN)));
        Map<String, Map<String, ?>> times = new HashMap<>();
        for (String name : SYNC_TIMES) {
            times.put(name, new HashMap<>(app.getSharedPreferences(name, 0).getAll()));
        }
        Path was = phone;
        Map<String, Integer> apps = new HashMap<>(installed);
        return () -> {
            uninstall();
            apps.forEach(Device::install);
            providers.forEach(ShadowContentResolver::registerProviderInternal);
            times.forEach((name, values) -> {
                SharedPreferences.Editor e = app.getSharedPreferences(name, 0).edit().clear();
                values.forEach((k, v) -> {
                    if (v instanceof Long) {
                        e.putLong(k, (Long) v);
                    } else {
                        e.putString(k, (String) v);
                    }
                });
                e.commit();
            });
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
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(Uri.parse("content://" + authority + "/" + table), values(rows.getJSONObject(i)));
        }
    }

    /** Updates the rows matching where with values as the user's own app would; without values, deletes them. */
    public static int edit(String authority, String table, String where, JSONObject values) throws JSONException {
        Uri uri = Uri.parse("content://" + authority + "/" + table);
        if (values == null) {
            return RuntimeEnvironment.getApplication().getContentResolver().delete(uri, where, null);
        }
        return RuntimeEnvironment.getApplication().getContentResolver().update(uri, values(values), where, null);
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

    private static void uninstall() {
        for (String p : installed.keySet()) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(p);
        }
        installed.clear();
    }

    /** The IDataSync binder of a service, bound as the relay app binds it. */
    public static IDataSync bind(Class<? extends Service> service) {
        Service s = Robolectric.buildService(service).create().get();
        // Each call builds a new service instance and calls onBind on it, where the system keeps
        // one running service and hands out its binder. The binder is local, so asInterface gives
        // back the stub itself, and performSync gets the caller's own DataSyncResult objects
        // without parceling, unlike a call from the relay app's process.
        return IDataSync.Stub.asInterface(s.onBind(new Intent(RuntimeEnvironment.getApplication(), service)));
    }

    /** Delivers an intent to a started service as the system does: onCreate, then onStartCommand. */
    public static void start(Class<? extends Service> service, Intent intent) {
        // Every delivery here has flags 0 and startId 1 and goes to a new instance, where the
        // system raises the startId with each start of a service that is already running and keeps
        // that instance.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Sends a system broadcast as the system does: the manifest's receivers get it on the main thread, and each
     * service they start is then run (an IntentService's work on the calling thread, to its end).
     */
    @SuppressWarnings("unchecked")
    public static void broadcast(String action) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, started).create().handleIntent();
            } else {
                start(cls, started);
            }
        }
    }

    public static SyncResult sync(IDataSync binder, String account, String authority, Bundle extras)
            throws RemoteException {
        return binder.performSync(account, authority, new DataSyncResult(extras, new SyncResult())).getSyncResult();
    }

    /** Starts sync on a thread of its own, as another binder thread of the relay app would; its result lands in out[0]. */
    public static Thread syncOnAThread(IDataSync binder, String account, String authority, SyncResult[] out) {
        Thread run = new Thread(() -> {
            try {
                out[0] = sync(binder, account, authority, new Bundle());
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
        run.start();
        return run;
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
