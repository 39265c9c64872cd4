/*
 * Checks the time-change handling. A boot broadcast records the previous system time. A later
 * time-changed broadcast must shift the stored TIME_DIFFERENCE by the size of the clock jump and
 * broadcast the new value. The receivers write their settings off the main thread, so deliver
 * polls until the awaited setting differs from a given value.
 */
package com.sec.android.sCloudSync.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimeChangedReceiverTest {

    /** Delivers a system broadcast to the manifest's receivers and waits for the setting their thread writes. */
    private static void deliver(Application app, String action, String setting, long unlike) throws Exception {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // unlike is the value the setting reads as before a receiver writes it. That is the
        // default when the setting is absent (-1 for PREVIOUS_SYS_TIME), or its current value (500
        // for TIME_DIFFERENCE). Polling every 10 ms stops after five seconds even if nothing was
        // written.
        long end = System.currentTimeMillis() + 5000;
        while (Settings.System.getLong(app.getContentResolver(), setting, unlike) == unlike
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void clockJumpAfterBootChangesTimeDifferenceByTheJumpAndIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        Settings.System.putLong(cr, "TIME_DIFFERENCE", 500); // as a sync stored it
        long bootStart = System.currentTimeMillis();
        deliver(app, Intent.ACTION_BOOT_COMPLETED, "PREVIOUS_SYS_TIME", -1);

        // An hour passes since boot while the wall clock stays: the clock was set back by about an hour.
        ShadowSystemClock.advanceBy(1, TimeUnit.HOURS);
        deliver(app, Intent.ACTION_TIME_CHANGED, "TIME_DIFFERENCE", 500);
        long waited = System.currentTimeMillis() - bootStart;

        long jump = Settings.System.getLong(cr, "TIME_DIFFERENCE") - 500;
        // Uptime moved one hour more than the wall clock, which advanced only by the real time the
        // test spent. The jump must therefore lie in [-3600000, -3600000 + waited]. For example,
        // with 40 ms waited the range is -3600000 to -3599960.
        assertTrue("jump " + jump, jump <= -3600000 + waited && jump >= -3600000);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent delta = sent.get(sent.size() - 1);
        assertEquals("com.sec.android.samsungcloudsync.DELTA_TIME_CHANGED", delta.getAction());
        assertEquals(500 + jump, delta.getLongExtra("TimeDifference", 0));
    }
}
