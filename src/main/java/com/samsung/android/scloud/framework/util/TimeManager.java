/*
 * Keeps an estimate of server time as a stored offset from the local wall clock, held in system
 * settings so that any context can read it. TIME_DIFFERENCE is local time minus server time, and
 * getCurrentTime subtracts it from the wall clock. updateSettingsUsingServer sets the offset from
 * a server timestamp. updateTimeSettings keeps it correct after the wall clock is moved, by
 * comparing wall-clock and elapsed-realtime progress since the last stored baseline. Each change
 * to the offset is broadcast and written with a fresh baseline.
 */
package com.samsung.android.scloud.framework.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

public final class TimeManager {

    private static final String TAG = " Time Manager ";
    private static final String TIME_DIFFERENCE = "TIME_DIFFERENCE";
    private static final String PREVIOUS_SYS_TIME = "PREVIOUS_SYS_TIME";
    private static final String PREVIOUS_ELAPSED_TIME = "PREVIOUS_ELAPSED_TIME";

    private static TimeManager sTimeManager = null;
    private Context mContext = null;

    private TimeManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized TimeManager create(Context context) {
        if (sTimeManager == null) {
            sTimeManager = new TimeManager(context);
        }
        return sTimeManager;
    }

    /**
     * Records only the wall-clock and elapsed baseline that updateTimeSettings later measures
     * against; the offset is left unchanged.
     */
    public synchronized void updateSettings(long currentSystemTime, long initialElapsedTime) {
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_SYS_TIME, currentSystemTime);
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_ELAPSED_TIME, initialElapsedTime);
    }

    /**
     * Broadcasts the new offset in the TimeDifference extra, then stores it along with the new
     * baseline.
     */
    private synchronized void updateSettings(long time_difference, long currentSystemTime, long initialElapsedTime) {
        Intent deltaTimeIntent = new Intent("com.sec.android.samsungcloudsync.DELTA_TIME_CHANGED");
        deltaTimeIntent.putExtra("TimeDifference", time_difference);
        mContext.sendBroadcast(deltaTimeIntent);
        Settings.System.putLong(mContext.getContentResolver(), TIME_DIFFERENCE, time_difference);
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_SYS_TIME, currentSystemTime);
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_ELAPSED_TIME, initialElapsedTime);
    }


    public synchronized void updateTimeSettings(long newSystemTime, long newElapsedTime) {
        try {
            long startSystemTime = Settings.System.getLong(mContext.getContentResolver(), PREVIOUS_SYS_TIME);
            long oldElapsedTime = Settings.System.getLong(mContext.getContentResolver(), PREVIOUS_ELAPSED_TIME);
            // If any of the three values was never stored, getLong throws, and the catch below
            // logs it and leaves everything unchanged.
            long oldTimeDifference = Settings.System.getLong(mContext.getContentResolver(), TIME_DIFFERENCE);
            // Wall-clock progress minus real progress. Example: baseline 1,000,000 and 500, now
            // 1,060,000 and 10,500 gives 60,000 minus 10,000, a shift of 50,000, which is added to
            // the offset so estimated server time stays put.
            long clockShift = (newSystemTime - startSystemTime) - (newElapsedTime - oldElapsedTime);
            if (clockShift != 0) {
                long newTimeDifference = oldTimeDifference + clockShift;
                // The baseline is reset to the current clocks, so the next shift is measured from
                // here.
                updateSettings(newTimeDifference, System.currentTimeMillis(), SystemClock.elapsedRealtime());
            }
        } catch (Settings.SettingNotFoundException e) {
            LOG.f(TAG, "Time Difference not stored. " + e.getMessage());
        }
    }

    public synchronized void updateSettingsUsingServer(long serverTimeStamp) {
        LOG.i(TAG, " Inside the updateSettingsUsingServer method");
        long timeDifference;
        long currentTimeStamp_system = System.currentTimeMillis();

        LOG.i(TAG, "The received server time is " + serverTimeStamp);

        try {
            timeDifference = Settings.System.getLong(mContext.getContentResolver(), TIME_DIFFERENCE);
        } catch (Settings.SettingNotFoundException e) {
            LOG.f(TAG, "Time Difference not stored. " + e.getMessage());
            // With no stored offset, the comparison below treats the old value as 0.
            timeDifference = 0L;
        }

        long newTimeDifference = 0;
        // A timestamp of zero or less leaves the new offset at 0. Example: local 5,000,000 and
        // server 4,990,000 give 10,000.
        if (serverTimeStamp > 0)
            newTimeDifference = currentTimeStamp_system - serverTimeStamp;

        // Nothing is written or broadcast when the offset is unchanged.
        if (timeDifference != newTimeDifference) {
            LOG.i(TAG, "The new TIME_DIFFERENCE is " + newTimeDifference);
            updateSettings(newTimeDifference, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }
    }

    public static long getCurrentTime(Context context) {
        long timeDifference;
        try {
            timeDifference = Settings.System.getLong(context.getContentResolver(), TIME_DIFFERENCE);
        } catch (Settings.SettingNotFoundException e) {
            LOG.f(TAG, "Time Difference not stored. " + e.getMessage());
            timeDifference = 0L;
        }

        // Example: local time 5,000,000 with a stored offset of 10,000 returns 4,990,000; with no
        // stored offset it returns the wall clock.
        return System.currentTimeMillis() - timeDifference;
    }
}
