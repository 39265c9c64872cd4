/*
 * Tracks an offset between the device clock and a reference time, stored in system settings under
 * TIME_DIFFERENCE, along with the wall-clock and elapsed-realtime readings taken at the last
 * update. `updateSettingsUsingServer` sets the offset from a server timestamp.
 * `updateTimeSettings` measures how far the wall clock jumped relative to elapsed real time and
 * adds that jump to the offset. `getCurrentTime` subtracts the stored offset from the current
 * time. Whenever the offset changes, a broadcast carrying it is sent and both baselines are reset.
 */
package com.sec.android.sCloudSync.Util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

public final class TimeManager {

    private static final String PREVIOUS_SYS_TIME = "PREVIOUS_SYS_TIME";
    private static final String PREVIOUS_ELAPSED_TIME = "PREVIOUS_ELAPSED_TIME";
    private static final String TIME_DIFFERENCE = "TIME_DIFFERENCE";

    /**
     * Holds the context from the first `create` call; later callers share it.
     */
    private Context mContext = null;
    private static TimeManager sTimeManager = null;
    private static final String TAG = " Time Manager ";

    private TimeManager(Context context) {
        super();
        mContext = context;
    }

    public static synchronized TimeManager create(Context context) {
        if (sTimeManager == null) {
            sTimeManager = new TimeManager(context);
        }
        return sTimeManager;
    }

    /**
     * Records the two baselines only. It does not change the offset and sends no broadcast.
     */
    public synchronized void updateSettings(long currentSystemTime, long initialElapsedTime) {
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_SYS_TIME,
                currentSystemTime);
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_ELAPSED_TIME,
                initialElapsedTime);
    }

    /**
     * The broadcast is sent before the three settings are written.
     */
    private synchronized void updateSettings(long time_difference, long currentSystemTime,
            long initialElapsedTime) {
        Intent intent = new Intent("com.sec.android.samsungcloudsync.DELTA_TIME_CHANGED");
        intent.putExtra("TimeDifference", time_difference);
        mContext.sendBroadcast(intent);

        Settings.System.putLong(mContext.getContentResolver(), TIME_DIFFERENCE, time_difference);
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_SYS_TIME,
                currentSystemTime);
        Settings.System.putLong(mContext.getContentResolver(), PREVIOUS_ELAPSED_TIME,
                initialElapsedTime);
    }

    /**
     * Does nothing except log until all three settings exist, and TIME_DIFFERENCE is written only
     * by the private `updateSettings`.
     */
    public synchronized void updateTimeSettings(long newSystemTime, long newElapsedTime) {
        try {
            long startSystemTime = Settings.System.getLong(mContext.getContentResolver(),
                    PREVIOUS_SYS_TIME);
            long oldElapsedTime = Settings.System.getLong(mContext.getContentResolver(),
                    PREVIOUS_ELAPSED_TIME);
            long oldTimeDifference = Settings.System.getLong(mContext.getContentResolver(),
                    TIME_DIFFERENCE);

            // Suppose the stored baselines are system time 1,000,000 and elapsed time 500, and the
            // new readings are 1,060,000 and 50,500. The wall clock moved 60,000 while elapsed
            // time moved 50,000, so the jump is 10,000, and a stored offset of 2,000 becomes
            // 12,000. The new baselines are read fresh from the clocks, not taken from the
            // arguments.
            long clockJump = (newSystemTime - startSystemTime) - (newElapsedTime - oldElapsedTime);

            if (clockJump != 0) {
                long newTimeDifference = oldTimeDifference + clockJump;
                updateSettings(newTimeDifference, System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }

        } catch (Settings.SettingNotFoundException e) {
            LOG.f(TAG, "Time Difference not stored. " + e.getMessage());
        }
    }

    public synchronized void updateSettingsUsingServer(long serverTimeStamp) {

        LOG.i(TAG, " Inside the updateSettingsUsingServer method");

        long timeDifference = 0;
        long currentTimeStamp_system = System.currentTimeMillis();
        LOG.i(TAG, "The received server time is " + serverTimeStamp);

        try {
            timeDifference = Settings.System.getLong(mContext.getContentResolver(), TIME_DIFFERENCE);
        } catch (Settings.SettingNotFoundException e) {
            LOG.f(TAG, "Time Difference not stored. " + e.getMessage());
        }

        long newTimeDifference = 0;
        // A timestamp of zero or less leaves the new offset at 0. For example, a local time of
        // 1,000,500 against a server time of 1,000,000 gives 500.
        if (serverTimeStamp > 0) {
            newTimeDifference = currentTimeStamp_system - serverTimeStamp;
        }

        // A missing stored offset counts as 0, so a new offset of 0 is then neither stored nor
        // broadcast.
        if (timeDifference != newTimeDifference) {
            LOG.i(TAG, "The new TIME_DIFFERENCE is " + newTimeDifference);
            updateSettings(newTimeDifference, System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        }

    }

    /**
     * Static, and it reads settings through the given context rather than the singleton. With no
     * stored offset, it returns the unadjusted system time.
     */
    public static long getCurrentTime(Context context) {
        long uTimeDifference = 0;
        try {
            uTimeDifference = Settings.System.getLong(context.getContentResolver(), TIME_DIFFERENCE);
        } catch (Settings.SettingNotFoundException e) {
            LOG.f(TAG, "Time Difference not stored. " + e.getMessage());
        }
        return System.currentTimeMillis() - uTimeDifference;
    }
}
