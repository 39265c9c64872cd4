/*
 * Describes the memo data source for the sync engine, following the same pattern as Category but
 * with the MEMO_DATA key, the memo content URI and its own column sets. The field-name getters
 * point at MemoTable columns so the shared prepareToSync query can find an account's dirty memos.
 * The path getters give each memo's attachment files a local and a server location tied to its
 * sync key. This class and Category return the same authority and CID, so they differ mainly in
 * source key and URI.
 */
package com.samsung.android.scloud.sync.model;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.scloud.sync.common.SyncSources;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.oem.IOEMControl;
import com.samsung.android.scloud.sync.oem.InternalOEMControl;

public class Memo implements IInternalModel {

    @Override
    public IOEMControl getOEMControl() {
        return InternalOEMControl.getInstance();
    }

    @Override
    public String getSourceKey() {
        return "MEMO_DATA";
    }

    @Override
    public String getOemAuthority() {
        return "com.samsung.android.memo";
    }

    @Override
    public Uri getOemContentUri() {
        return SyncSources.OEMAuthorities.MEMO_OEM_CONTENT_URI;
    }

    @Override
    public String getCid() {
        return "YOUR_MEMO_CID";
    }

    /**
     * Gives <files dir>/MEMO_DATA_<syncKey>_, so key k1 gives a prefix ending in
     * files/MEMO_DATA_k1_. The prefix comes from the sync key, so a new item whose key is still
     * null gets a prefix ending in MEMO_DATA_null_.
     */
    @Override
    public String getLocalFilePathPrefix(Context context, SyncItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir())
                .append("/MEMO_DATA")
                .append("_")
                .append(item.getSyncKey())
                .append("_");

        return sb.toString();
    }

    /**
     * Yields /MEMO_DATA/<syncKey>/, so key k1 maps to /MEMO_DATA/k1/ on the server side.
     */
    @Override
    public String getServerFilePathPrefix(SyncItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append("/MEMO_DATA")
                .append("/")
                .append(item.getSyncKey())
                .append("/");

        return sb.toString();
    }

    @Override
    public String getLocalIdFieldName() {
        return MemoTable.UUID;
    }

    /**
     * As in the category table, sync2 holds the server key and sync1 the timestamp.
     */
    @Override
    public String getSyncKeyFieldName() {
        return MemoTable.SYNC2;
    }

    @Override
    public String getTimestampFieldName() {
        return MemoTable.SYNC1;
    }

    @Override
    public String getDeletedFieldName() {
        return MemoTable.DELETED;
    }

    @Override
    public String getDirtyFieldName() {
        return MemoTable.DIRTY;
    }

    @Override
    public String getAccountTypeFieldName() {
        return MemoTable.ACCOUNT_TYPE;
    }

    @Override
    public String getAccountNameFieldName() {
        return MemoTable.ACCOUNT_NAME;
    }

    /**
     * Both flags use the string 1; prepareToSync builds the clause isDirty = 1 from getDirtyValue.
     */
    @Override
    public String getDeletedValue() {
        return "1";
    }

    @Override
    public String getDirtyValue() {
        return "1";
    }

    public interface sync_state {
        public static final String ID = "_id";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String DATA = "data";
    }

    /**
     * Columns of the memo table; the getters above use only UUID, sync1, sync2, isDirty, isDeleted
     * and the two account columns.
     */
    public interface MemoTable {
        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String CREATED_TIMESTAMP = "createdAt";
        public static final String MODIFIED_TIMESTAMP = "lastModifiedAt";
        public static final String CATEGORY_UUID = "categoryUUID";
        public static final String STRIPPED_CONTENT = "strippedContent";
        public static final String VRFILEUUID = "vrfileuuid";
        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String DIRTY = "isDirty";
        public static final String DELETED = "isDeleted";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String DATA = "_data";
    }

    /**
     * Columns of an attachment file table, which has a memoUUID column plus the same sync, dirty,
     * deleted and account columns as the other tables.
     */
    public interface FileTable {
        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String DATA = "_data";
        public static final String SRCURI = "_srcUri";
        public static final String MIME_TYPE = "mime_type";
        public static final String SIZE = "_size";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String MEMOUUID = "memoUUID";
        public static final String ORIENTATION = "orientation";
        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String DIRTY = "isDirty";
        public static final String DELETED = "isDeleted";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";
    }
}
