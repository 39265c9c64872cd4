/*
 * Converts between database rows and JSON. toJSON copies chosen cursor columns into a JSONObject
 * as strings, and fromJSON or fromJSONString copies chosen keys back into ContentValues, also as
 * strings.
 */
package com.samsung.android.scloud.framework.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	private final static String TAG = "JSONParser";

	public static JSONObject toJSON(Cursor cursor, String[] coloumList) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		for (String column : coloumList) {
			int index = cursor.getColumnIndex(column);
			if (index == -1)
				continue;

			// Columns the cursor lacks are skipped, and null and float values are left out. A blob
			// becomes Base64 text and an integer its decimal string, so 42 is stored as "42".
			switch (cursor.getType(index)) {
			case Cursor.FIELD_TYPE_NULL:
				break;
			case Cursor.FIELD_TYPE_BLOB:
				byte[] temp = cursor.getBlob(index);
				String imageBase64 = Base64.encodeToString(temp, Base64.DEFAULT);
				jsonObj.put(column, imageBase64);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				jsonObj.put(column, Long.toString(cursor.getLong(index)));
				break;
			case Cursor.FIELD_TYPE_STRING:
				jsonObj.put(column, cursor.getString(index));
				break;
			default:
				com.sec.android.sCloudSync.Util.LOG.e(TAG, "NO SUCH COLUMN : " + column);
			}
		}
		return jsonObj;
	}

	public static ContentValues fromJSONString(String source, String coloumList[]) throws JSONException{
		// Malformed source text throws JSONException before any column is read.
		JSONObject jsonObject = new JSONObject(source);
		return fromJSON(jsonObject, coloumList);
	}

	public static ContentValues fromJSON(JSONObject jsonObject, String coloumList[]) throws JSONException {
		ContentValues values = new ContentValues();
		String value;
		for (String column : coloumList) {
			try {
				if (jsonObject.has(column)) {
					// getString also turns a number into text; a key that fails is printed and
					// skipped while the rest are still copied.
					value = jsonObject.getString(column);
					values.put(column, value);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return values;
	}
}
