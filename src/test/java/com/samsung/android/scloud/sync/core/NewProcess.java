package com.samsung.android.scloud.sync.core;

import com.samsung.android.scloud.sync.common.MetaManager;
import com.samsung.android.scloud.sync.model.ModelManager;

import java.lang.reflect.Field;

/** Test helper: the app's singletons outlive one test's application and keep its Context. */
public final class NewProcess {

    private NewProcess() {
    }

    /** Starts ModelManager and MetaManager empty, as a new process would, and SyncTaskService on the new ModelManager. */
    public static void reset() throws Exception {
        for (String[] f : new String[][] {{ModelManager.class.getName(), "INSTANCE"},
                {MetaManager.class.getName(), "sMetaManager"}}) {
            Field instance = Class.forName(f[0]).getDeclaredField(f[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SyncTaskService.mModelManager = ModelManager.getInstance();
    }
}
