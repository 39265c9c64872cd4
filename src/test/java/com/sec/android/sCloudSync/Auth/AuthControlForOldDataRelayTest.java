package com.sec.android.sCloudSync.Auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.OldRelayService;

@RunWith(RobolectricTestRunner.class)
public class AuthControlForOldDataRelayTest {

    @Test
    public void fillsAuthManagerFromTheBoundRelayService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Values no other relay hands out, since AuthManager is shared by the whole process.
        System.setProperty("relay.baseUrl", "http://127.0.0.1:1");
        System.setProperty("relay.userId", "old-relay-user");
        OldRelayService.install(app);

        // The connection arrives on the main thread, so the caller waits on another one, as a sync does.
        CompletableFuture<AuthManager> auth = CompletableFuture.supplyAsync(() -> {
            try {
                return new AuthControlForOldDataRelay().getAuthInformation(app, "ctid", false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Robolectric runs main-looper work only when the looper is idled. The loop therefore
        // drives it every 10 ms for up to 10 seconds. Without the loop the future could never
        // complete.
        long end = System.currentTimeMillis() + 10000;
        while (!auth.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The one-second bound on get turns a call that never finished into a TimeoutException
        // instead of a hang.
        AuthManager manager = auth.get(1, TimeUnit.SECONDS);
        assertEquals("http://127.0.0.1:1", manager.getBaseUrl());
        assertEquals("reg1", manager.getDeviceID());
        assertEquals("&uid=old-relay-user&access_token=token1", manager.getGetApiParamsWithoutCid());
        System.clearProperty("relay.userId");
    }
}
