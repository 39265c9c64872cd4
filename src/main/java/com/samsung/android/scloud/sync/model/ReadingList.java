/*
 * Describes the reading-list source. Unlike Memo and Category it implements only IModel and uses
 * ExternalOEMControl, so it offers none of the column-name getters that IBuilder needs. Its path
 * prefixes follow the same pattern as the other sources, with READINGLIST_DATA as the key.
 */
package com.samsung.android.scloud.sync.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.sync.common.SyncSources;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.oem.ExternalOEMControl;
import com.samsung.android.scloud.sync.oem.IOEMControl;

public class ReadingList implements IModel {

    @Override
    public IOEMControl getOEMControl() {
        return ExternalOEMControl.getInstance();
    }

    @Override
    public String getSourceKey() {
        return "READINGLIST_DATA";
    }

    @Override
    public String getOemAuthority() {
        return "com.sec.android.app.sbrowser";
    }

    @Override
    public Uri getOemContentUri() {
        return SyncSources.OEMAuthorities.READINGLIST_OEM_CONTENT_URI;
    }

    @Override
    public String getCid() {
        return "YOUR_READINGLIST_CID";
    }

    /**
     * For sync key r7 this gives <files dir>/READINGLIST_DATA_r7_.
     */
    @Override
    public String getLocalFilePathPrefix(Context context, SyncItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir())
                .append("/READINGLIST_DATA")
                .append("_")
                .append(item.getSyncKey())
                .append("_");

        return sb.toString();
    }

    @Override
    public String getServerFilePathPrefix(SyncItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append("/READINGLIST_DATA")
                .append("/")
                .append(item.getSyncKey())
                .append("/");

        return sb.toString();
    }
}
