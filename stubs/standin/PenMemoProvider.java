/*
 * Stand-in for the pen memo app's provider (com.sec.android.widgetapp.q1_penmemo, SMemo), on the shared SQLite
 * stand-in: PenMemo (memos, and folders with IsFolder 1 or 2) and ExtData (a memo's extra data, MemoID = its _id).
 * A folder inserted without a sync4 gets a unique one, as the memo app gives it; a memo's ExtData rows go with it.
 * SwitcherImage, Thumb and ExtData.Data hold file paths (Thumb and Data as bytes).
 */
package standin;

import android.content.ContentValues;
import android.net.Uri;

import java.util.UUID;

public class PenMemoProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE PenMemo (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, Date INTEGER, Tehme INTEGER,"
                + " IsLock INTEGER, IsFavorite INTEGER, Drawing BLOB, Tag TEXT, HasVoice INTEGER, Dummy TEXT, Sync INTEGER,"
                + " Text TEXT, LastMode INTEGER, Content TEXT, PhoneNum TEXT, Thumb BLOB, SwitcherImage TEXT,"
                + " SwitcherTitleImage TEXT, LinkedMemo TEXT, IsFolder INTEGER DEFAULT 0, ParentID INTEGER DEFAULT 0,"
                + " CreateDate INTEGER, PileOrder INTEGER, UserThemePath TEXT, PenMemo_Type INTEGER,"
                + " PenMemo_ComponentName TEXT, PenMemo_isTemp INTEGER, PenMemo_isMiniTemp INTEGER, account_name TEXT,"
                + " account_type TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0)",
            "CREATE TABLE ExtData (_id INTEGER PRIMARY KEY AUTOINCREMENT, MemoID INTEGER, Dummy TEXT, ExtraInfo TEXT,"
                + " Keynum INTEGER, Position TEXT, ScaleXY TEXT, Sequence INTEGER, Size TEXT, TextInfo TEXT, Type INTEGER,"
                + " Data BLOB)"
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Integer folder = values.getAsInteger("IsFolder");
        if ((Integer.valueOf(1).equals(folder) || Integer.valueOf(2).equals(folder)) && values.get("sync4") == null) {
            values = new ContentValues(values);
            values.put("sync4", UUID.randomUUID().toString());
        }
        return super.insert(uri, values);
    }

    @Override
    protected void removed(String table, long id) {
        if ("PenMemo".equals(table)) {
            db.delete("ExtData", "MemoID = " + id, null);
        }
    }
}
