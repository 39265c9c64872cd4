/*
 * Packs a sync's extras and its SyncResult into one Parcelable so both cross a process boundary
 * together. writeToParcel and the private Parcel constructor must keep the same field order, and
 * setSyncResult lets the receiving side put back an updated result.
 */
package com.sec.android.sCloudSync.IDataSync;

import android.content.SyncResult;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable that carries the sync extras and the SyncResult to a sync service and back.
 */
public final class DataSyncResult implements Parcelable {
    private Bundle mBundle;
    private SyncResult mSyncResult;

    public DataSyncResult(Bundle bundle, SyncResult syncResult) {
        this.mBundle = bundle;
        this.mSyncResult = syncResult;
    }

    private DataSyncResult(Parcel pc) {
        // Read order mirrors writeToParcel, bundle first and SyncResult second; swapping either
        // side misreads the parcel.
        this.mBundle = pc.readBundle(getClass().getClassLoader());
        this.mSyncResult = pc.readParcelable(SyncResult.class.getClassLoader());
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public SyncResult getSyncResult() {
        return mSyncResult;
    }

    public void setSyncResult(SyncResult syncResult) {
        this.mSyncResult = syncResult;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
        dest.writeParcelable(mSyncResult, flags);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Creator<DataSyncResult> CREATOR = new Creator<DataSyncResult>() {
        public DataSyncResult createFromParcel(Parcel pc) {
            return new DataSyncResult(pc);
        }

        public DataSyncResult[] newArray(int size) {
            return new DataSyncResult[size];
        }
    };
}
