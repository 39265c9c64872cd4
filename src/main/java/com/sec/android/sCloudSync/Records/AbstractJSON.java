/*
 * Common contract for records that are reset with clear() and converted from and to JSON.
 */
package com.sec.android.sCloudSync.Records;

import org.json.JSONException;

public abstract class AbstractJSON {
    public abstract void clear();
    
    public abstract void fromJSON(Object obj) throws JSONException;

    public abstract Object toJSON() throws JSONException;
}
