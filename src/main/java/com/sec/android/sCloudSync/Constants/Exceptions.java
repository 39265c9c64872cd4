package com.sec.android.sCloudSync.Constants;

/**
 * <p>
 * This Exceptions class is used for determining what type of error has cause the SyncAdapter to stop SyncOperation and
 * organise the message.
 * </p>
 */
public class Exceptions {
    /**
     * The codes are not contiguous: 14 is unused. Do not treat DATABASE_ERROR as a count, or loop
     * over 1..15 expecting every value to be defined.
     */
    public static final class CODE {
        public static final int HTTP = 1;
        public static final int JSON = 2;
        public static final int AUTHENTICATION = 3;
        public static final int IO_ERROR = 4;
        public static final int STORAGE_FULL = 5;
        public static final int OTHER = 6;
        public static final int SERVER_AUTHENTICATION = 7;
        public static final int SDCARD_NOT_MOUNTED = 8;
        public static final int SYNC_CANCELLED = 9;
        public static final int NO_UNIQUEKEY = 10;
        public static final int LOCAL_PROVIDER = 11;
        public static final int OUTOFMEMORY = 12;
        public static final int REMOTEEXCEPTION = 13;
        public static final int DATABASE_ERROR = 15;
    }
}
