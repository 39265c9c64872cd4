/*
 * Static helpers for the sync code. They read an app name from a provider, pick a device
 * identifier, make random digit strings, and build a quoted, comma-separated list of keys.
 */
package com.sec.android.sCloudSync.Tools;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.Random;
import java.util.Set;

public class AppTool {
    private static final String APP_INFO = "AppName";

    /**
     * Returns the AppName value of the first row, or null when the query gives no cursor, the
     * column is missing or there are no rows. A RemoteException is rethrown as a LOCAL_PROVIDER
     * SyncException.
     */
    public static String getSupportedApplication(ContentProviderClient client, Uri uri) throws SyncException {
        String appName = null;
        try {
            Cursor cursor = client.query(uri, null, null, null, null);
            if (cursor == null) {
                return appName;
            }
            cursor.moveToFirst();

            if (cursor.getColumnIndex(APP_INFO) >= 0) {
                // The count is checked because the result of moveToFirst is ignored.
                if (cursor.getCount() > 0) {
                    appName = cursor.getString(cursor.getColumnIndex(APP_INFO));
                }
            }
            cursor.close();
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new SyncException(Exceptions.CODE.LOCAL_PROVIDER);
        }
        return appName;
    }

    public static String getClientDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        String deviceSerial = null;
        // Only a device reporting no phone radio uses the build serial; every other phone type
        // reads the telephony device id.
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_CDMA:
            deviceSerial = telephonyManager.getDeviceId();
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
            deviceSerial = telephonyManager.getDeviceId();
            break;
        case TelephonyManager.PHONE_TYPE_NONE:
            deviceSerial = Build.SERIAL;
            break;
        default:
            deviceSerial = telephonyManager.getDeviceId();
            break;
        }
        // Null, empty and "0" are all returned as null, so callers only need a null check.
        if (deviceSerial == null || deviceSerial.isEmpty() || deviceSerial.equals("0")) {
            deviceSerial = null;
        }
        return deviceSerial;
    }

    /**
     * Each character is a decimal digit; length 4 might give "0381", keeping any leading zeros. A
     * length of 0 or less gives an empty string.
     */
    public static String generateCTID(int length) {

        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(rand.nextInt(10));
        }
        return sb.toString();
    }

    public static void appendIds(StringBuilder sb, Set<String> keys) {
        for (String key : keys) {
            sb.append('\'').append(key).append('\'').append(',');
        }
        // Drops the trailing comma. For keys a and b the builder gains 'a','b' in the set's
        // iteration order; an empty set appends nothing.
        if (keys.size() > 0) sb.setLength(sb.length() - 1);
    }
}
