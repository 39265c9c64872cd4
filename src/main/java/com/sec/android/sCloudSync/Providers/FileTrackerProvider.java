/*
 * Keeps one SQLite table in FileTracker.db holding, per uploaded file, its memo key, path and
 * checksum. Every provider call runs straight against that table and ignores the URI, except
 * insert, which appends the new row id to it. The helper creates the table the first time the
 * database opens; at version 1 there is no upgrade step.
 */
package com.sec.android.sCloudSync.Providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sec.android.sCloudSync.Constants.SMemoContract;

/**
 * The app's own table of the SMemo files it uploaded, with their checksums
 * (SMemoContract.FILETRACKER_URI): one row per file, (_id, sMemoId, FilePath, Checksum).
 */
public class FileTrackerProvider extends ContentProvider {

    private static final String TABLE = SMemoContract.FILETRACKER_TABLE_NAME;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper only opens the database on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate does no disk work.
        mHelper = new SQLiteOpenHelper(getContext(), "FileTracker.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + SMemoContract.FileTracker.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + SMemoContract.FileTracker.SMEMO_KEY + " TEXT, " + SMemoContract.FileTracker.FILEPATH + " TEXT, "
                        + SMemoContract.FileTracker.FILE_CHECKSUM + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause; a null selection returns every row.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row is not inserted, and that -1 is then
        // appended to the URI as it stands.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection changes every row; the result is the number of rows changed.
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
