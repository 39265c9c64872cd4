/*
 * Converts browser bookmark rows to and from JSON for cloud sync, for either the stock browser
 * provider or the Samsung browser provider, chosen by the authority given to the constructor. The
 * constructor picks the column list and root bookmark id, builds the provider URIs, and loads a
 * map from local folder row id to the folder's sync4 value. parse exports a row with its parent
 * folder expressed as that folder's sync4 value in sync3. update and insert decode Base64 image
 * columns and write through the sync-adapter URI, placing rows with an empty sync3 under the root
 * bookmark. The column list, root id and folder map all come from the constructor, so it must run
 * before the other methods.
 */
package com.sec.android.sCloudSync.Builders.Browser;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.BrowserContract;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncAccountManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMarkBuilder extends AbstractBuilder {

    /**
     * These URIs are static, so every instance shares them and the most recently constructed
     * builder decides which provider all instances talk to.
     */
    public static Uri mContentUri = null;
    public static Uri mAuthorityUri = null;
    public static Uri mBookmarkUri = null;
    /**
     * Static and set only by the constructor; an authority matching neither branch leaves whatever
     * list an earlier instance set, or null if none did.
     */
    private static String[] bookmarksColumns;
    private static final String TAG = "BookMarkBuilder";
    private static final String ACCOUNT_SELECTION = "account_type= 'com.osp.app.signin'";
    private static final String[] STOCKBOOKMARK_COLUMNS = {
            "title", "url", "favicon", "thumbnail", "touch_icon", "folder", "parent", "position",
            "insert_after", "account_name", "account_type", "sourceid", "version", "created",
            "modified", "sync3", "sync4"
    };
    /**
     * Local id of the root bookmark row: a parent equal to it is exported as an empty sync3, and
     * an empty sync3 on import puts the row back under it. It stays 0 for the Samsung browser
     * authorities.
     */
    private long mBookmarkId = 0;
    /**
     * Maps a folder's local _id to its sync4 value, which stands for that folder in the sync3
     * field of exported bookmarks.
     */
    private HashMap<Long, String> mFolderMap = new HashMap<>();

    private static final String[] SBOOKMARK_COLUMNS = {
        "title", "url", "favicon", "parent", "folder",
        "position", "insert_after", "account_name", "account_type",
        "sourceid", "device_name", "device_id",
        "created", "modified", "sync3", "sync4", "tags"
    };

    private static final class FOLDER {
        /**
         * Only folder rows of the Samsung account type are loaded into the folder map.
         */
        private static final String SELECTION = "folder= 1 AND account_type= 'com.osp.app.signin'";
        private static final String[] PROJECTION = new String[] {
                "sync4", "_id"
        };
        private static final int SYNC4_INDEX = 0;
        private static final int _ID_INDEX = 1;
    }

    public BookMarkBuilder(ContentProviderClient provider, Account account, Context context, String authority) {
        super(provider, account, context);
        // The authority comparison ignores case. Only the stock browser needs SyncAccountManager
        // to supply the local root bookmark id.
        if (authority.equalsIgnoreCase("com.android.browser")) {
            bookmarksColumns = STOCKBOOKMARK_COLUMNS;
            mBookmarkId = SyncAccountManager.addSamsungBookmark(mAccount, mContext,
                    BrowserContract.Bookmarks.CONTENT_URI);
        } else if (authority.equalsIgnoreCase("com.sec.android.app.sbrowser") || "com.sec.android.app.sbrowser.browser".equalsIgnoreCase(authority)) {
            bookmarksColumns = SBOOKMARK_COLUMNS;
            mBookmarkId = 0;
        }
        mAuthorityUri = Uri.parse("content://" + authority);
        mContentUri = Uri.withAppendedPath(mAuthorityUri, "bookmarks");
        // Writes go through this URI with the caller_is_syncadapter parameter, while the folder
        // query uses the plain content URI.
        mBookmarkUri = UriTool.addCallerIsSyncAdapterParameter(mContentUri, "caller_is_syncadapter");
        // The folder map is filled once here, so a folder created after construction has no sync4
        // entry until a new builder is made.
        getFolderList();
    }

    private void getFolderList() {
        Cursor folderCursor = null;
        try {
            folderCursor = mProvider.query(mContentUri,
                        FOLDER.PROJECTION,
                        FOLDER.SELECTION, null, null);
            if (folderCursor == null) {
                return;
            }
        } catch (RemoteException e2) {
            LOG.f(TAG, "getFolderList() :RemoteException"
                    + e2.getMessage());
            return;
        }

        // The old map is cleared only after a query succeeds, so a failed or null query leaves the
        // earlier entries in place.
        mFolderMap.clear();
        while (folderCursor.moveToNext()) {
            mFolderMap.put(folderCursor.getLong(FOLDER._ID_INDEX),
                    folderCursor.getString(FOLDER.SYNC4_INDEX));
        }
        folderCursor.close();

    }

    @Override
    public String parse(Cursor bookMarkCursor, long rId, String key) {

        String bookmarkString = null;
        if (bookMarkCursor == null) {
            return null;
        } else {
            // The parser instance is shared, so the column list is set for this call and cleared
            // again in the finally block.
            mJsonParser.setColumsList(bookmarksColumns);
            try {
                // Assigned before any further JSON work, so if a later step throws JSONException,
                // the unmodified serialization of the row is returned.
                bookmarkString = mJsonParser.toJSON(bookMarkCursor).toString();
                JSONObject BookmarkJson = new JSONObject(bookmarkString);
                // A missing or non-numeric parent throws JSONException, which leaves
                // bookmarkString as the raw row JSON.
                long parentId = BookmarkJson.getLong("parent");
                // Example: with mBookmarkId 1, a row whose parent is 7 and whose folder map has 7
                // → "f7" is exported with sync3 "f7", while a row whose parent is 1 gets sync3 "".
                if (parentId != mBookmarkId) {
                    BookmarkJson.remove("sync3");
                    // When the parent is not in the folder map the value is null, and
                    // JSONObject.put with null drops sync3 from the object.
                    BookmarkJson.put("sync3", mFolderMap.get(parentId));
                } else {
                    BookmarkJson.put("sync3", "");
                }

                ContentValues values = new ContentValues();
                // The same folder-map value is written back into the local row's sync3, for
                // root-level rows too, which can store null there.
                values.put("sync3", mFolderMap.get(parentId));
                int count = 0;
                try {
                    count = mProvider.update(mBookmarkUri, values, ("_id = " + rId), null);
                    LOG.d(TAG, "updated bookmark with new  sync3 " + count);
                } catch (RemoteException e) {
                    LOG.f(TAG, "Error while trying to update sync3 " + e.getMessage());
                }
                bookmarkString = BookmarkJson.toString();

            } catch (JSONException e) {
                LOG.f(TAG, "parse():Exception in parsing" + e.getMessage());
            } finally {
                mJsonParser.setColumsList(null);
            }
        }
        return bookmarkString;
    }

    /**
     * Marks the row clean and undeleted and stores timeStamp in sync5. Parent is never taken from the
     * JSON: it is reset to the root only for an empty sync3, otherwise the row keeps its current
     * parent.
     */
    @Override
    public boolean update(String jsonString, long timeStamp, long rId, String syncKey) {

        ContentValues bookmarkValue = new ContentValues();
        mJsonParser.setColumsList(bookmarksColumns);
        byte[] buffer;
        try {
            bookmarkValue = mJsonParser.fromJSONString(jsonString);

            // Image columns arrive as Base64 text and are stored as decoded byte arrays; a missing
            // value is left as it is.
            String thumbnaildata = bookmarkValue.getAsString("thumbnail");
            if (thumbnaildata != null) {
                buffer = Base64.decode(thumbnaildata, Base64.DEFAULT);
                bookmarkValue.put("thumbnail", buffer);
            }
            String favIcon = bookmarkValue.getAsString("favicon");
            if (favIcon != null) {
                buffer = Base64.decode(favIcon, Base64.DEFAULT);
                bookmarkValue.put("favicon", buffer);
            }
            String touchIcon = bookmarkValue.getAsString("touch_icon");
            if (touchIcon != null) {
                buffer = Base64.decode(touchIcon, Base64.DEFAULT);
                bookmarkValue.put("touch_icon", buffer);
            }

            // The timestamp goes into sync5, and dirty and deleted are cleared so the row is not
            // picked up again as a local change.
            bookmarkValue.put("sync5", timeStamp);
            bookmarkValue.put("dirty", 0);
            bookmarkValue.put("deleted", 0);
            bookmarkValue.remove("parent");

            // With no sync3 key at all, no parent is written and the row keeps its current parent.
            if (bookmarkValue.containsKey("sync3")) {
                String sync3 = (String) bookmarkValue.get("sync3");
                if (sync3 == null || sync3.isEmpty()) {
                    bookmarkValue.put("parent", mBookmarkId);
                }
            }
        } catch (JSONException e) {
            LOG.f(TAG, "Unable to Parse;" + e.getMessage());
            bookmarkValue.clear();
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        try {
            mProvider.update(mBookmarkUri, bookmarkValue, "_id=" + rId, null);
            return true;
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
    }

    /**
     * Sets sync1 to the key and sync5 to timeStamp. A missing or empty sync3 puts the row under the
     * root, and any other sync3 value inserts it without a parent.
     */
    @Override
    public boolean insert(String jsonString, String syncKey, long timeStamp) {

        ContentValues bookmarkValue = new ContentValues();
        byte[] buffer;

        mJsonParser.setColumsList(bookmarksColumns);
        try {

            bookmarkValue = mJsonParser.fromJSONString(jsonString);

            String thumbnaildata = bookmarkValue.getAsString("thumbnail");
            if (thumbnaildata != null) {
                buffer = Base64.decode(thumbnaildata, Base64.DEFAULT);
                bookmarkValue.put("thumbnail", buffer);
            }
            String favIcon = bookmarkValue.getAsString("favicon");
            if (favIcon != null) {
                buffer = Base64.decode(favIcon, Base64.DEFAULT);
                bookmarkValue.put("favicon", buffer);
            }
            String touchIcon = bookmarkValue.getAsString("touch_icon");
            if (touchIcon != null) {
                buffer = Base64.decode(touchIcon, Base64.DEFAULT);
                bookmarkValue.put("touch_icon", buffer);
            }

            bookmarkValue.put("sync1", syncKey);
            bookmarkValue.put("sync5", timeStamp);
            bookmarkValue.remove("parent");

            if (bookmarkValue.containsKey("sync3")) {
                String sync3 = (String) bookmarkValue.get("sync3");
                if (sync3 == null || sync3.isEmpty()) {
                    bookmarkValue.put("parent", mBookmarkId);
                } else {
                    // A sync3 of "bookmark_bar", compared ignoring case, inserts nothing but still
                    // reports success.
                    if ("bookmark_bar".equalsIgnoreCase(bookmarkValue
                            .getAsString("sync3"))) {
                        bookmarkValue.clear();
                        return true;
                    }
                }
            } else {
                // A missing sync3 key is treated like an empty one and places the new row under
                // the root bookmark.
                bookmarkValue.put("parent", mBookmarkId);
            }
        } catch (JSONException e) {
            LOG.f(TAG, "Unable to Parse;" + e.getMessage());
            bookmarkValue.clear();
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        try {
            // The returned URI of the new row is not kept, and a RemoteException is turned into
            // false.
            mProvider.insert(mBookmarkUri, bookmarkValue);
            return true;
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean doApplyBatch() {
        // The no-argument batch hook is not used by this builder and always reports false.
        return false;
    }

}
