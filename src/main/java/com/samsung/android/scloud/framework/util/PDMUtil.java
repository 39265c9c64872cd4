/*
 * Static helpers for device and account checks. They read telephony and build identifiers, the
 * screen layout, a content provider with the account manager, /proc/meminfo, a system property
 * through reflection, and the package manager. Each method works on its own. The only shared state
 * is the cached device identifier used by getClientDeviceId, which that method's synchronization
 * guards. Failures are mostly logged or printed and turned into a fallback return value instead of
 * being thrown.
 */
package com.samsung.android.scloud.framework.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class PDMUtil {

    private static String TAG = "BNRUtil";
    /**
     * Cache for getClientDeviceId; stays null until a usable identifier has been found.
     */
    private static String clientDeviceId = null;

    // Account Table cursor
    public static final Uri ACCOUNT_AUTHORITY_URI = Uri
            .parse("content://com.msc.openprovider.openContentProvider");
    /**
     * The provider authority with the path segment tncRequest appended; queried by
     * checkAccountValidation.
     */
    public static final Uri ACCOUNT_CONTENT_URI = Uri.withAppendedPath(ACCOUNT_AUTHORITY_URI, "tncRequest");

    /**
     * Builds a string of totalLength random decimal digits, each from Math.random() * 10 truncated
     * to 0-9. For 3 it might return "407", and for 0 or less it returns an empty string.
     */
    public static String generateCTID(int totalLength) {
        String ctid = "";
        for (int i = 0; i < totalLength; i++) {
            ctid += (int) (Math.random() * 10);
        }

        return ctid;
    }

    public static synchronized String getClientDeviceId(Context context) {
        // A cached value is returned at once; since a rejected identifier is never cached, a later
        // call queries again.
        if (null != clientDeviceId) {
            return clientDeviceId;
        } else {
            clientDeviceId = null;
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Devices with a phone radio report their device ID; others fall back to the build
            // serial.
            int type = telephonyManager.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                // mobile phone
                clientDeviceId = telephonyManager.getDeviceId();
            } else {
                clientDeviceId = Build.SERIAL;
            }

            // Null, empty and "0" are all treated as having no identifier.
            if (null == clientDeviceId || clientDeviceId.isEmpty() || clientDeviceId.equals("0")) {
                clientDeviceId = null;
            }

            return clientDeviceId;
        }
    }

    public static boolean getIsTablet(Configuration config) {
        boolean isTablet = false;
        // Below Honeycomb, and for the listed models, the result stays false whatever the screen
        // size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // honeycomb is required for tablets
        } else if (Build.MODEL.equals("GT-I9200") || Build.MODEL.equals("GT-I9205")
                || Build.MODEL.contains("SHV-E310") || Build.MODEL.contains("SGH-I527")
                || Build.MODEL.contains("SCH-R960") || Build.MODEL.contains("SCH-P729")
                || Build.MODEL.contains("DCH-P729")) {
            // by cusrom check list device must recognized as phone
        } else {
            // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout.
            int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            // Only the large and xlarge size classes count as tablets; normal, small and undefined
            // give false.
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    isTablet = true;
                    break;
                default:
                    isTablet = false;
                    break;
            }
        }

        return isTablet;
    }

    public static boolean supportHeterogeneousDevice() {
        boolean support = false;
        // Exact model match; no other device returns true.
        if (Build.MODEL.equals("GT-N7100") || Build.MODEL.equals("GT-N7105")) {
            support = true;
        }
        return support;
    }

    public static boolean getIsGT_I9300() {
        boolean isGT_I9300 = false;
        if (Build.MODEL.equals("GT-I9300")) {
            isGT_I9300 = true;
        }
        return isGT_I9300;
    }

    public static boolean checkAccountValidation(Context context) {
        boolean checkAccountInfo = false;

        // The provider is queried first, so its cursor has to be closed on every path below,
        // including when no account is found.
        Cursor openProviderCursor = context.getContentResolver().query(PDMUtil.ACCOUNT_CONTENT_URI, null,
                null, null, null);
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager != null) {
            Account[] accountList = accountManager.getAccountsByType("com.osp.app.signin");

            if (accountList.length > 0) {
                if (openProviderCursor != null && openProviderCursor.getCount() > 0) {
                    while (openProviderCursor.moveToNext()) {
                        // Columns are read by position: an email ID, then three state values.
                        String emailID = openProviderCursor.getString(0);
                        int tncState = openProviderCursor.getInt(1);
                        int nameCheckState = openProviderCursor.getInt(2);
                        int emailValidationState = openProviderCursor.getInt(3);

                        LOG.i(TAG, "emailID : " + emailID + " tncState :" + tncState
                                + " nameCheckState : " + nameCheckState
                                + " emailValidationState : " + emailValidationState);

                        // Success needs the three states to add up to 0, for example 0, 0 and 0.
                        // The cursor is closed here because this return skips the close at the
                        // end.
                        if ((tncState + nameCheckState + emailValidationState) == 0) {
                            openProviderCursor.close();
                            return true;
                        }
                    }

                } else {
                    LOG.i(TAG, "Fail To Obtain Cursor");
                    checkAccountInfo = false;
                }
            } else {
                LOG.i(TAG, "Samsung Account Not Logged in");
                checkAccountInfo = false;

            }

        }

        if (null != openProviderCursor) {
            openProviderCursor.close();
        }

        return checkAccountInfo;
    }

    public static long getTotalMemory(Context context, long error) {

        String memInfoPath = "/proc/meminfo";
        String memInfo;
        String[] tokens;
        // Returned unchanged if the file cannot be opened or read.
        long initial_memory = error;

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader(memInfoPath);
            bufferedReader = new BufferedReader(fileReader, 8192);

            StringBuffer lines = new StringBuffer();

            // Two lines are joined, each after a space, so splitting gives an empty first token.
            // For "MemTotal: 2048 kB" the tokens are "", "MemTotal:", "2048", so index 2 holds the
            // first line's number.
            for (int i = 0; i < 2; i++) {
                lines.append(" ");
                lines.append(bufferedReader.readLine());
            }
            memInfo = lines.toString();
            tokens = memInfo.split("\\s+");
            for (String num : tokens) {
                LOG.i(memInfo, num + "\t");
            }

            initial_memory = Integer.valueOf(tokens[2]).intValue();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while closing also replaces any value already parsed with the error
                // value.
                initial_memory = error;
            }

        }

        LOG.i(TAG, "memory : size =" + initial_memory);
        return initial_memory;
    }

    @SuppressWarnings("unchecked")
    public static String getSalesInfo(Context context  ) {
        String sales_info = "";
        try {
            // SystemProperties is loaded by name, and its get(String) method is looked up through
            // reflection.
            final Class systemProperties = context.getClassLoader()
                    .loadClass("android.os.SystemProperties");

            // Parameters Types
            @SuppressWarnings("rawtypes")
            final Class[] paramTypes = {
                String.class
            };

            final Method get = systemProperties
                    .getMethod("get", paramTypes);

            // Parameters
            final Object[] params = {
                "ro.csc.sales_code"
            };

            // The method is static, so the class object passed as target is ignored; any exception
            // here or above yields an empty string.
            sales_info = (String) (get.invoke(systemProperties, params));
        } catch (final IllegalArgumentException iAE) {
            iAE.printStackTrace();
            return "";
        }
        catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
        return sales_info;
    }
    public static boolean isInstalledApplication(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup succeeds only for an installed package; NameNotFoundException means it is
            // absent.
            pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            LOG.d(TAG, "Package Name is: " + packageName + " is installed.");

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.d(TAG, "Package Name is: " + packageName + " in NOT installed.");
            return false;
        }
    }

}
