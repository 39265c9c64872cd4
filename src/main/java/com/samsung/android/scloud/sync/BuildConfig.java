package com.samsung.android.scloud.sync;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
