/*
 * Sends account sign-in and sign-out broadcasts to the app and checks what they change: sign-in
 * turns contacts auto sync on unless the sales code property reads VZW, and sign-out resets
 * MetaManager's last server sync time.
 */
package com.samsung.android.scloud.sync.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.scloud.sync.common.MetaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SCloudReceiverTest {

    private static final Account ACCOUNT = new Account("user@example.com", Device.ACCOUNT_TYPE);

    private Application app;

    @Before
    public void setUp() {
        // No CloudServer is started; these tests check only sync settings and stored times.
        app = Device.setUp(ACCOUNT.name, "http://127.0.0.1:1");
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Robolectric delivers broadcasts through the main looper; idling it runs the receivers
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInSwitchesAutoSyncOnAndSignOutClearsLastSyncTimes() {
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, "com.android.contacts"));

        MetaManager meta = MetaManager.getInstance(app);
        meta.setLastServerSyncTime("MEMO_DATA", 1234);
        // Set and committed, so the 0 read after sign-out shows the broadcast cleared a stored
        // time.
        meta.commitLastSyncTime("MEMO_DATA");
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
        assertEquals(0, meta.getLastServerSyncTime("MEMO_DATA"));
    }

    @Test
    public void disabledOperatorKeepsAutoSyncOff() {
        // Auto sync starts on, so the false read below shows sign-in turned it off for this sales
        // code.
        ContentResolver.setSyncAutomatically(ACCOUNT, "com.android.contacts", true);
        ShadowSystemProperties.override("ro.csc.sales_code", "VZW");
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
        assertFalse(ContentResolver.getSyncAutomatically(ACCOUNT, "com.android.contacts"));
    }
}
