/*
 * Holds one column list and hands it to each conversion, so a caller sets the columns once and
 * then converts rows between Cursor, ContentValues and JSON.
 */
package com.sec.android.sCloudSync.Records;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts rows to JSON and back for the column list set last; the work is done by
 * com.samsung.android.scloud.framework.util.JSONParser.
 */
public class JSONParser {

    /**
     * Read at every call, so setColumsList must come first, and changing it affects every later
     * conversion made through this instance.
     */
    private String[] mColumns = null;

    public void setColumsList(String[] columns) {
        this.mColumns = columns;
    }

    public JSONObject toJSON(Cursor cursor) throws JSONException {
        return com.samsung.android.scloud.framework.util.JSONParser.toJSON(cursor, mColumns);
    }

    public ContentValues fromJSON(JSONObject jsonObject) throws JSONException {
        return com.samsung.android.scloud.framework.util.JSONParser.fromJSON(jsonObject, mColumns);
    }

    public ContentValues fromJSONString(String source) throws JSONException {
        return com.samsung.android.scloud.framework.util.JSONParser.fromJSONString(source, mColumns);
    }
}
