/*
 * Serves files from the app's private files directory to other apps through openFile: the URI's
 * path is resolved under getFilesDir. No table data exists, so every other provider operation does
 * nothing.
 */
package com.samsung.android.scloud.sync.oem;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The item files ExternalOEMControl hands to a device app by URI:
 * content://com.samsung.android.scloud.sync/<name> is the file <name> in the app's files dir,
 * opened for reading ("r") or writing ("w").
 */
public class SyncFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up; all work happens per call in openFile.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // File(dir, path) joins the two even though the URI path starts with '/', so a path of
        // /a.txt opens a.txt in the files dir; parseMode turns the mode string into open flags and
        // throws IllegalArgumentException for a mode it does not know.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getPath()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
