/*
 * Gets credentials from a bound system service in two waits on syncLock. First it binds and waits
 * for the connection callback. Then it calls the remote getAuthInformation on a worker thread and
 * waits for that thread to notify. The result goes into the AuthManager singleton. The caller
 * thread, the connection callback, the worker and cancel() all share mService, mbConnected, mAuth
 * and mbCancelled. getAuthInformation resets them at its start, so one instance serves one fetch
 * at a time.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudRelayData.RemoteService.IsCloudRemoteService;
import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.List;

public class AuthControlForOldDataRelay implements IAuthControl {
    /**
     * Intent action used to resolve the service. It is also the service's action.
     */
    private static final String ACCESS_TOKEN = "com.sec.android.samsungcloudsync.AccessToken";
    private static final String TAG = "AuthControl";
    private static final String AUTH_THREAD_NAME = "AuthThread";
    private IsCloudRemoteService mService = null;
    private final Object syncLock = new Object();
    private AuthManager mAuthManager = null;
    /**
     * Written by the worker thread and read by the caller after the second wait.
     */
    private AuthInformation mAuth;
    /**
     * Set by cancel() and checked after each wait to choose SYNC_CANCELLED over other errors.
     */
    private boolean mbCancelled = false;
    /**
     * Set under syncLock by the connection callback so the caller can tell whether it must still
     * wait.
     */
    private boolean mbConnected = false;

    public AuthControlForOldDataRelay() {
        mAuthManager = AuthManager.create();
    }

    private final ServiceConnection mRelayConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IsCloudRemoteService.Stub.asInterface(service);

            // asInterface may return null. The connection is still counted below, so the caller
            // wakes and fails at the second null check.
            if (mService == null)
                LOG.f(TAG, "onServiceConnected : There is BindingService Error.");
            else
                LOG.f(TAG, "onServiceConnected : Binded.");

            synchronized (syncLock) {
                mbConnected = true;
                syncLock.notifyAll();
                LOG.f(TAG, "onServiceConnected : notify to performSync.");
            }

        }

        // Only drops the reference. No waiter is notified here.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            LOG.f(TAG, "onServiceDisconnected : unBinded.");
        }
    };

    /**
     * Returns the first resolved service whose app carries FLAG_SYSTEM, or null when no match is
     * found. A null result means getAuthInformation never binds.
     */
    private static ComponentName findSystemService(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null) {
            for (ResolveInfo info : services) {
                ServiceInfo si = info.serviceInfo;
                if (si != null && si.applicationInfo != null
                        && (si.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    return new ComponentName(si.packageName, si.name);
            }
        }
        return null;
    }

    public void cancel() {
        // The flag is set before the notify so a woken waiter sees it and throws SYNC_CANCELLED.
        mbCancelled = true;
        synchronized (syncLock) {
            syncLock.notifyAll();
        }
    }

    /**
     * If no system service is found or bindService returns false, the AuthManager comes back
     * unchanged and no exception is thrown.
     */
    public AuthManager getAuthInformation(final Context context, String callerId, final boolean isBind) throws SyncException, IllegalArgumentException {
        mbCancelled = false;
        mService = null;
        mbConnected = false;
		Intent in = new Intent(ACCESS_TOKEN);

        boolean bResult = false;
        ComponentName component = findSystemService(context, in);
        if (component != null) {
            in.setComponent(component);
            bResult = context.bindService(in, mRelayConnection, Context.BIND_AUTO_CREATE);
        } else {
            LOG.f(TAG, "getAuthInformation : no system service for " + ACCESS_TOKEN);
        }

        if (bResult) {
            // Skips the wait when the connection callback has already run. mbConnected, which the
            // callback sets even with no service, is tested under syncLock, so its notify cannot come
            // before the wait.
            if (mService == null) {
                // wait for onServiceConnected callback hook.
                try {
                    synchronized (syncLock) {
                        if (!mbConnected)
                            syncLock.wait();
                    }
                } catch (InterruptedException e1) {
                    // Unbinds before throwing so the connection is not left behind when the wait
                    // is interrupted.
                    e1.printStackTrace();
                    LOG.f(TAG, "getAuthInformation: INTERRUPTED - wait().");
                    context.unbindService(mRelayConnection);
                    mService = null;
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                }
            }

            // Reached when the binder was null, or when cancel() woke the wait before any
            // connection.
            if (mService == null) {
                context.unbindService(mRelayConnection);
                if (mbCancelled)
                    throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
                else
                    throw new SyncException(Exceptions.CODE.OTHER);
            }

            // A null parcel gives the defaults, status -1. If the remote call fails, mAuth keeps
            // -1 and updateAuthInformation throws AUTHENTICATION.
            mAuth = AuthInformation.CREATOR.createFromParcel(null);

            // The remote call runs on its own thread. This thread waits until the worker or
            // cancel() notifies; the worker starts under syncLock, so its notify comes after the wait.
            Thread getAuthThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (mService != null)
                                mAuth = mService.getAuthInformation(isBind);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            LOG.f(TAG, "getAuthInformation.run(): FAILED - RemoteService.");
                        }
                        // The worker unbinds as soon as it has its answer, and clears mService to
                        // tell the caller it has done so.
                        if (null != mService) {
                            try {
                                context.unbindService(mRelayConnection);
                            } catch (IllegalArgumentException e) {
                                // Swallowed because the connection may already be unbound.
                                LOG.f(TAG, "Illegal Argument Exception when unbinding service");
                            }
                            mService = null;
                        }
                        // A single notify is enough, since only the caller waits on this second
                        // round.
                        synchronized (syncLock) {
                            syncLock.notify();
                        }
                    }
                }, AUTH_THREAD_NAME);

            try {
                synchronized (syncLock) {
                    getAuthThread.start();
                    syncLock.wait();
                }
            } catch (InterruptedException e1) {
                LOG.f(TAG, "getAuthInformation: INTERRUPTED - wait().");
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            }

            // Cancellation wins even when the worker has already stored a result.
            if (mbCancelled)
                throw new SyncException(Exceptions.CODE.SYNC_CANCELLED);
            else {
                // Unbinds here only if the worker has not already cleared mService.
                if (null != mService) {
                    context.unbindService(mRelayConnection);
                    mService = null;
                }
                // Throws AUTHENTICATION unless the status is 0 and the four required fields are
                // non-null.
                mAuthManager.updateAuthInformation(mAuth);
            }
        }
        return mAuthManager;
    }
}
