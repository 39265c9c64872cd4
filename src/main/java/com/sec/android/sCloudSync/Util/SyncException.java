/*
 * Checked exception that carries an integer code set when it is constructed, optionally wrapping a
 * cause, and exposes that code through its getter.
 */
package com.sec.android.sCloudSync.Util;

public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;
    private int mExceptionCode;

    public SyncException(int code) {
        mExceptionCode = code;
    }

    public SyncException(int code, Throwable t) {
        super(t);
        mExceptionCode = code;
    }

    public int getmExceptionCode() {
        return mExceptionCode;
    }

}
