/*
 * Describes the memo category source for the sync engine: its source key, provider URI, CID
 * string, how attachment paths are built, and which columns of the category table hold the local
 * id, sync key, timestamp, dirty and deleted flags and account. Shared code such as
 * IBuilder.prepareToSync reads these column names and values instead of hard-coding them, so the
 * constants in CategoryTable must match the provider's schema.
 */
package com.samsung.android.scloud.sync.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.sync.common.SyncSources;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.oem.IOEMControl;
import com.samsung.android.scloud.sync.oem.InternalOEMControl;

public class Category implements IInternalModel {

    @Override
    public IOEMControl getOEMControl() {
        return InternalOEMControl.getInstance();
    }

    @Override
    public String getSourceKey() {
        return "MEMO_CATE";
    }

    @Override
    public String getOemAuthority() {
        return "com.samsung.android.memo";
    }

    @Override
    public Uri getOemContentUri() {
        return SyncSources.OEMAuthorities.CATEGORY_OEM_CONTENT_URI;
    }

    @Override
    public String getCid() {
        return "YOUR_MEMO_CID";
    }

    /**
     * Builds <files dir>/MEMO_CATE_<syncKey>_, so key abc gives a prefix ending in
     * files/MEMO_CATE_abc_; with a null key StringBuilder appends the text null.
     */
    @Override
    public String getLocalFilePathPrefix(Context context, SyncItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir())
                .append("/MEMO_CATE")
                .append("_")
                .append(item.getSyncKey())
                .append("_");

        return sb.toString();
    }

    /**
     * Server prefix has the shape /MEMO_CATE/<syncKey>/, so key abc gives /MEMO_CATE/abc/.
     */
    @Override
    public String getServerFilePathPrefix(SyncItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append("/MEMO_CATE")
                .append("/")
                .append(item.getSyncKey())
                .append("/");

        return sb.toString();
    }

    @Override
    public String getLocalIdFieldName() {
        return CategoryTable.UUID;
    }

    @Override
    public String getSyncKeyFieldName() {
        // The server key lives in the generic sync2 column and the timestamp in sync1.
        return CategoryTable.SYNC2;
    }

    @Override
    public String getTimestampFieldName() {
        return CategoryTable.SYNC1;
    }

    @Override
    public String getDeletedFieldName() {
        return CategoryTable.DELETED;
    }

    @Override
    public String getDirtyFieldName() {
        return CategoryTable.DIRTY;
    }

    @Override
    public String getAccountTypeFieldName() {
        return CategoryTable.ACCOUNT_TYPE;
    }

    @Override
    public String getAccountNameFieldName() {
        return CategoryTable.ACCOUNT_NAME;
    }

    /**
     * Flags are given as text because prepareToSync splices the dirty value straight into its
     * where clause.
     */
    @Override
    public String getDeletedValue() {
        return "1";
    }

    @Override
    public String getDirtyValue() {
        return "1";
    }

    /**
     * Column names of the provider's category table; CATEGORY_COLUMNS in CategoryBuilder picks
     * which of these are copied to and from the sync JSON.
     */
    public interface CategoryTable {
        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String ORDERBY = "orderBy";
        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String DIRTY = "isDirty";
        public static final String DELETED = "isDeleted";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";
    }

    /**
     * Column names for a sync-state table keyed by account type and account name.
     */
    public interface sync_state {
        public static final String ID = "_id";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String DATA = "data";
    }
}
