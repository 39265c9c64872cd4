/*
 * Picks the content provider authority for notes by checking whether one package is installed,
 * then builds a fixed set of content URIs under that authority. getInstance creates the single
 * instance on its first call, and that constructor is the only place that sets the static
 * AUTHORITY, so AUTHORITY stays null until getInstance has run once. The nested interfaces hold
 * column names for file rows and file detail rows.
 */
package com.sec.android.sCloudSync.Constants;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sec.android.sCloudSync.Util.LOG;

public class SNoteContract {

    /**
     * Created on the first getInstance call; later calls return it and ignore the Context they
     * pass.
     */
    private static SNoteContract INSTANCE = null;
    private static final String PACKAGE_SNOTE = "com.sec.android.provider.snote";
    public static final String AUTHORITY_SNOTE = "com.infraware.provider.SNoteProvider";
    //Note3용 AUTHORITY
    public static final String AUTHORITY2_FOR_NOTE3 = "com.samsung.android.provider.snote2";

    /**
     * Static, yet it is assigned only in the constructor, so code that reads it before the first
     * getInstance call sees null.
     */
    public static String AUTHORITY = null;
    public static String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    /**
     * These URI fields are per instance but are filled only once, from AUTHORITY, when the single
     * instance is built.
     */
    public Uri FILE_CONTENT_URI = null;
    public Uri APP_INFO_URI = null;
    public Uri FILEDETAIL_CONTENT_URI = null;
    public Uri EXTRACTSNB_CONTENT_URI = null;
    public Uri DELETESNB_CONTENT_URI = null;
    public Uri CREATESNB_CONTENT_URI = null;
    public Uri DELETEDETAIL_CONTENT_URI = null;
    public Uri DELETEALLSNB_CONTENT_URI=null;
    public interface Files {
        /**
         * Column names for file rows; SYNC1 to SYNC4 are plain string keys, and their meaning is
         * not set here.
         */
        public static final String APP_INFO = "appName";
        public static final String NAME = "name";
        public static final String PATH = "path";
        public static final String CONTENT = "content";
        public static final String MODIFIED_TIME = "ModifiedTime";
        public static final String HAS_TAG = "HasTag";
        public static final String HAS_SCLOUD = "HasScloud";
        public static final String HAS_FAVORITES = "HasFavorites";
        public static final String IS_FOLDER = "IsFolder";
        public static final String FOLDER_PATH = "FolderPath";
        public static final String EVERNOTE_ID = "EvernoteId";
        public static final String CHILD_FOLDER_COUNT = "ChildFolderCount";
        public static final String INNER_NOTE_COUNT = "InnerNoteCount";
        public static final String HAS_VOICERECORD = "HasVoiceRecord";
        public static final String TEMPLATE_TYPE = "TemplateType";
        public static final String COVER_TYPE = "CoverType";
        public static final String TAG_CONTENT = "Tag_Content";
        public static final String FILE_SIZE = "FileSize";
        public static final String GOOGLE_ID = "GoogleId";
        public static final String SYNC_PATH="syncpath";
        public static final String SYNC_NAME="syncname";
        public static final String ID = "_id";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String ACCOUNT_NAME = "account_name";
        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        public static final String IS_LOCKED="IsLocked";

        public static final String SYNC1="sync1";
        public static final String SYNC2="sync2";
        public static final String SYNC3="sync3";
        public static final String SYNC4="sync4";

    }

    /**
     * Column names for detail rows; SNB_ID and CONTENT_PATH appear only here, not in Files.
     */
    public interface FileDetail{
        public static final String CONTENT="content";
        public static final String ID = "_id";
        public static final String SNB_ID = "snb_id";
        public static final String PATH="path";
        public static final String CONTENT_PATH = "content_path";
        public static final String CHECKSUM = "checksum";
        public static final String DELETED = "deleted";
        public static final String DIRTY = "dirty";
     }

    /**
     * Private so that construction goes only through getInstance.
     */
    private SNoteContract(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            // Only the result of the lookup matters and the returned info is discarded: a found
            // package selects AUTHORITY_SNOTE, and NameNotFoundException selects
            // AUTHORITY2_FOR_NOTE3.
            pm.getPackageInfo(PACKAGE_SNOTE, PackageManager.GET_META_DATA);
            AUTHORITY = AUTHORITY_SNOTE;
        } catch (PackageManager.NameNotFoundException e) {
            AUTHORITY = AUTHORITY2_FOR_NOTE3;
        }
        LOG.d("SNoteContract","Set SNote Authority : "+AUTHORITY);

            FILE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "fileMgr");
            APP_INFO_URI=Uri.parse("content://" + AUTHORITY + "/" + "appInfo");
            FILEDETAIL_CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/" + "fileMgrDetail");
            EXTRACTSNB_CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/" + "openSNB");
            DELETESNB_CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/" + "deleteTMP");
            CREATESNB_CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/" + "createSNB");
            DELETEDETAIL_CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/" + "deleteDETAIL");
            DELETEALLSNB_CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/" + "deleteTMPALL");

    }

    /**
     * Synchronized so that two threads making the first call at once still build one instance. The
     * package check runs once per process, so a later install or removal of the package leaves
     * AUTHORITY unchanged.
     */
    public static synchronized SNoteContract getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new SNoteContract(context);
        return INSTANCE;
    }

}
