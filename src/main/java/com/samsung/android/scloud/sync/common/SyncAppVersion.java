/*
 * Holds the client name and version string reported for this sync app.
 */
package com.samsung.android.scloud.sync.common;

public class SyncAppVersion {
    public static final String CLIENT_NAME = "DataSync";
    public static final String CURRENT_VERSION = "5.1.8";
}
