package com.sec.android.sCloudSync.Constants;

import android.content.ContentResolver;
import android.net.Uri;

public interface SNote3Contract {
    public static final String AUTHORITY = "com.samsung.android.snoteprovider";
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String SYNC_STATE_DATA = "data";
    /**
     * fileMgr and fileMgrDetail address the two tables described by Files and FileDetail below.
     */
    public static final Uri FILE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fileMgr");
    public static final Uri APP_INFO_URI = Uri.parse("content://" + AUTHORITY + "/appInfo");
    public static final Uri FILEDETAIL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fileMgrDetail");
    /**
     * The openSPD, deleteTMP, createSPD, deleteDETAIL and deleteTMPALL paths are separate URIs on
     * the same authority.
     */
    public static final Uri EXTRACTSNB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/openSPD");
    public static final Uri DELETESNB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deleteTMP");
    public static final Uri CREATESNB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/createSPD");
    public static final Uri DELETEDETAIL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deleteDETAIL");
    public static final Uri DELETEALLSNB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deleteTMPALL");
    public static final Uri SNOTE_SYNC_STATE_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY
            + "/syncstate");
    public static final Uri SYNC_SETTING_URI = Uri.parse("content://" + AUTHORITY
            + "/syncSetting");

    /**
     * File columns hold note metadata such as name, path, cover, template, counts, size and
     * modified time, together with deleted and dirty flags, account columns, the app name and
     * sync1 to sync4.
     */
    public interface Files {
        public static final String ID = "_id";
        public static final String SYNC_NAME = "syncname";
        public static final String SYNC_PATH = "syncpath";
        public static final String COVER_TYPE = "CoverType";
        public static final String HAS_TAG = "HasTag";
        public static final String HAS_FAVORITES = "HasFavorites";
        public static final String INNER_NOTE_COUNT = "InnerNoteCount";
        public static final String TEMPLATE_TYPE = "TemplateType";
        public static final String IS_FOLDER = "IsFolder";
        public static final String HAS_VOICERECORD = "HasVoiceRecord";
        public static final String MODIFIED_TIME = "ModifiedTime";
        public static final String FILE_SIZE = "FileSize";
        public static final String DELETED = "deleted";
        public static final String DIRTY = "dirty";
        public static final String ACCOUNT_NAME = "account_name";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String APP_INFO = "appName";
        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String SYNC3 = "sync3";
        public static final String SYNC4 = "sync4";
    }

    /**
     * Each detail row refers to a parent record through spd_id and carries its own path, checksum,
     * deleted and dirty columns.
     */
    public interface FileDetail {
        public static final String ID = "_id";
        public static final String SPD_ID = "spd_id";
        public static final String PATH = "path";
        public static final String CHECKSUM = "checksum";
        public static final String DELETED = "deleted";
        public static final String DIRTY = "dirty";
    }
}
