package com.sec.android.sCloudSync.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.TimeManager;

/**
 * TimeChangedReceiver is the class which is used for listening to Date and Time changed events.
 * <p>
 * This class is used to perform various date and time zone operations related actions.
 * </p>
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    /**
     * Log tag
     */
    private static final String TAG = "TimeChangedReceiver";
    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The worker threads read mContext after onReceive returns, and each new broadcast
        // overwrites it.
        mContext = context;

        // Boot and time or zone changes call different TimeManager methods. Both pass the wall
        // clock and the time since boot, read together inside the thread.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            final Thread systemTimeChangedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    TimeManager timeManager = TimeManager.create(mContext);

                    timeManager.updateSettings(System.currentTimeMillis(), SystemClock.elapsedRealtime());
                }
            });
            // The work runs on a new thread so onReceive returns at once instead of blocking the
            // receiver.
            systemTimeChangedThread.start(); // spawn thread
        } else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            LOG.i(TAG, "Inside the time changed intent");
            final Thread systemTimeChangedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    TimeManager timeManager = TimeManager.create(mContext);
                    timeManager.updateTimeSettings(System.currentTimeMillis(), SystemClock.elapsedRealtime());
                }
            });
            systemTimeChangedThread.start(); // spawn thread
        }
    }
}
