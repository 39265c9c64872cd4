/*
 * Declares what every sync source supplies: its control object, source key, provider authority and
 * URI, CID, and the local and server path prefixes for a record's attachment files.
 */
package com.samsung.android.scloud.sync.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.oem.IOEMControl;

public interface IModel {
    public IOEMControl getOEMControl();
    public String getSourceKey();
    public String getOemAuthority();
    public Uri getOemContentUri();
    public String getCid();
    public String getLocalFilePathPrefix(Context context, SyncItem item);
    public String getServerFilePathPrefix(SyncItem item);
}
