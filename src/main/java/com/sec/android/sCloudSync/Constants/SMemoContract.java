/*
 * Column names and content URIs for pen memos, their extra data records and a file tracker table.
 * Memo and extra-data URIs use the memo provider's authority. The file tracker URI uses the
 * com.sec.android.sCloudSync authority instead.
 */
package com.sec.android.sCloudSync.Constants;

import android.net.Uri;

public interface SMemoContract {
    public static final String AUTHORITY = "com.sec.android.widgetapp.q1_penmemo";
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    public static final String FILETRACKER_TABLE_NAME = "FileTracker";

    public static final Uri SMEMO_URI = Uri.parse("content://" + AUTHORITY + "/PenMemo");
    public static final Uri SMEMO_EXTDATA_URI = Uri.parse("content://" + AUTHORITY + "/ExtData");
    /**
     * Built from FILETRACKER_TABLE_NAME, so renaming that constant changes this URI's path too.
     */
    public static final Uri FILETRACKER_URI = Uri.parse("content://com.sec.android.sCloudSync/" + FILETRACKER_TABLE_NAME);

    /**
     * Key strings here are column names passed to the memo provider and must match its columns
     * exactly as written.
     */
    public interface PenMemo {
        public static final String KEY_DUMMY = "Dummy";
        public static final String KEY_ID = "_id";
        public static final String KEY_PHONE_NUM = "PhoneNum";
        public static final String KEY_TITLE = "Title";
        public static final String KEY_DATE = "Date";
        public static final String KEY_THUMB = "Thumb";
        public static final String KEY_THEME = "Tehme";
        public static final String KEY_TAG = "Tag";
        public static final String KEY_VISIBLE_TITLE = "_Title";
        public static final String KEY_SORTABLE_TITLE = "_SortableTitle";
        public static final String KEY_LAST_MODE = "LastMode";
        public static final String KEY_TEXT = "Text";
        public static final String KEY_CONTENT = "Content";
        public static final String KEY_DRAWING = "Drawing";
        public static final String KEY_SWICHER_TITLE_IMAGE = "SwitcherTitleImage";
        public static final String KEY_SWICHER_IMAGE = "SwitcherImage";
        public static final String KEY_LINKED_MEMO = "LinkedMemo";
        public static final String KEY_ISLOCK = "IsLock";
        public static final String KEY_HASVOICE = "HasVoice";
        public static final String KEY_ISFAVORITE = "IsFavorite";
        public static final String KEY_USER_THEME_PATH = "UserThemePath";

        /**
         * Holds creation time, folder nesting through ParentID and PileOrder, deleted and dirty
         * flags, the sync id, account columns and sync1 to sync4.
         */
        public static final String KEY_CREATE_DATE = "CreateDate";
        public static final String KEY_PARENT_ID = "ParentID";
        public static final String KEY_PILE_ORDER = "PileOrder";
        public static final String KEY_IS_FOLDER = "IsFolder";
        public static final String KEY_DELETED = "deleted";
        public static final String KEY_DIRTY = "dirty";
        public static final String KEY_SYNC_ID = "Sync";
        public static final String KEY_ACCOUNT_NAME = "account_name";
        public static final String KEY_ACCOUNT_TYPE = "account_type";
        public static final String KEY_SYNC1 = "sync1";
        public static final String KEY_SYNC2 = "sync2";
        public static final String KEY_SYNC3 = "sync3";
        public static final String KEY_SYNC4 = "sync4";

        /**
         * Generic PenMemo_-prefixed columns for text, long, blob and double data, the component
         * name, the link type and the temporary flags.
         */
        public static final String KEY_TEXT_DATA1 = "PenMemo_textData1";
        public static final String KEY_TEXT_DATA2 = "PenMemo_textData2";
        public static final String KEY_TEXT_DATA3 = "PenMemo_textData3";
        public static final String KEY_TEXT_DATA4 = "PenMemo_textData4";
        public static final String KEY_BLOB_DATA = "PenMemo_blobData";
        public static final String KEY_LONG_DATA1 = "PenMemo_longData1";
        public static final String KEY_LONG_DATA2 = "PenMemo_longData2";
        public static final String KEY_LONG_DATA3 = "PenMemo_longData3";
        public static final String KEY_LONG_DATA4 = "PenMemo_longData4";
        public static final String KEY_COMPONENT_NAME = "PenMemo_ComponentName";
        public static final String KEY_LINK_TYPE = "PenMemo_Type";
        public static final String KEY_ISTEMP = "PenMemo_isTemp";
        public static final String KEY_ISTEMP_MINI = "PenMemo_isMiniTemp";
        public static final String KEY_DOUBLE_DATA = "PenMemo_doubleData";

    }

    /**
     * Extra-data columns; each record carries MemoID and Sequence, plus type, key number, data,
     * position, size, scale and text info.
     */
    public interface ExtData {
        public static final String KEY_DUMMY = "Dummy";
        public static final String KEY_MEMOID = "MemoID";
        public static final String KEY_SEQUENCE = "Sequence";
        public static final String KEY_TYPE = "Type";
        public static final String KEY_KEY_NUM = "Keynum";
        public static final String KEY_DATA = "Data";
        public static final String KEY_EXTRA = "ExtraInfo";
        public static final String KEY_POSITION = "Position";
        public static final String KEY_SIZE = "Size";
        public static final String KEY_SCALE_XY = "ScaleXY";
        public static final String KEY_TEXTINFO = "TextInfo";
    }

    /**
     * Each file tracker row holds a Checksum and FilePath next to an sMemoId column.
     */
    public interface FileTracker {
        public static final String ID = "_id";
        public static final String FILE_CHECKSUM = "Checksum";
        public static final String SMEMO_KEY = "sMemoId";
        public static final String FILEPATH = "FilePath";

    }
}
