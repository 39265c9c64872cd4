/*
 * Stand-in for the sign-in relay (com.sec.android.DataRelayProvider), another program on the device.
 * call("getAuthInformation") answers from system properties: relay.status (default 0), relay.userId (default the
 * name of the phone's signed-in com.osp.app.signin account), relay.regId, relay.accessToken, relay.baseUrl (the
 * server stand-in's http://127.0.0.1:<port>).
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

public class RelayProvider extends ContentProvider {

    public static final String AUTHORITY = "com.sec.android.DataRelayProvider";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getAuthInformation".equals(method)) {
            return null;
        }
        Bundle b = new Bundle();
        b.putInt("status", Integer.parseInt(System.getProperty("relay.status", "0")));
        b.putString("userId", userId());
        b.putString("regId", System.getProperty("relay.regId", "reg1"));
        b.putString("accessToken", System.getProperty("relay.accessToken", "token1"));
        b.putString("baseUrl", System.getProperty("relay.baseUrl"));
        return b;
    }

    /** relay.userId, or else the phone's signed-in account, so accounts on one server keep their data apart. */
    static String userId() {
        Account[] signedIn = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(Device.ACCOUNT_TYPE);
        return System.getProperty("relay.userId", signedIn.length > 0 ? signedIn[0].name : "user1");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
