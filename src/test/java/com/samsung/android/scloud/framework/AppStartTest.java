/*
 * Checks that the manifest's application class starts, registers exactly three sync managers in
 * ModelManager, and can load string resources.
 */
package com.samsung.android.scloud.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.scloud.sync.R;
import com.samsung.android.scloud.sync.model.ModelManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromManifestWithItsSyncManagersAndResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already built and started the manifest's application by this point.
        assertTrue(app instanceof PDMApp);
        // ModelManager outlives one test's application: start from an empty one, as a new process would.
        Field instance = ModelManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // Run again by hand so onCreate fills the singleton that was just cleared.
        app.onCreate();
        Field managers = ModelManager.class.getDeclaredField("mSyncManagerMap");
        managers.setAccessible(true);
        // Adding a manager to the start-up or dropping one changes this key set and fails the
        // test.
        assertEquals(new HashSet<>(Arrays.asList("MEMO_DATA", "MEMO_CATE", "READINGLIST_DATA")),
                ((Map<?, ?>) managers.get(ModelManager.getInstance())).keySet());
        // One known string shows the app's resources resolve.
        assertEquals("Cloud storage full", app.getString(R.string.server_full_notification_title));
    }
}
