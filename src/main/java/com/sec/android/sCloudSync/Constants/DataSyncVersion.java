package com.sec.android.sCloudSync.Constants;

/**
 * <p>
 * This class contains the current version of DataSync app.
 * </p>
 */
public class DataSyncVersion {
    public static final String CLIENT_NAME = "DataSync";

    public static final String CURRENT_VERSION = "5.1.5";

    /**
     * Short key strings, not version numbers.
     */
    public static final String SOFTWARE_VER = "sw";
    public static final String ANDROID_VER = "android";
}
