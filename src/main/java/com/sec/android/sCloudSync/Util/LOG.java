/*
 * Adds a two-argument error logger that forwards to the inherited three-argument `e`, passing null
 * as the third argument.
 */
package com.sec.android.sCloudSync.Util;

public class LOG extends com.samsung.android.scloud.framework.util.LOG {
    public static void e(String Tag, String msg) {
        e(Tag, msg, null);
    }
}
