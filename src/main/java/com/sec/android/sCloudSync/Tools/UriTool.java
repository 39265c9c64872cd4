/*
 * Adds query parameters in two ways: to an android.net.Uri through Uri.Builder, which encodes them
 * and returns a new Uri, or to a StringBuilder URL as raw text.
 */
package com.sec.android.sCloudSync.Tools;

import android.net.Uri;

/**
 * Helpers that add query parameters to provider URIs and server request URLs.
 */
public class UriTool {

    public static Uri addCallerIsSyncAdapterParameter(Uri uri, String name) {
        return addQeuryParameter(uri, name, "true");
    }

    public static Uri addQeuryParameter(Uri uri, String name, String value) {
        return uri.buildUpon().appendQueryParameter(name, value).build();
    }

    /**
     * Appends "&name=value" as plain text, without encoding.
     */
    public static void addUriParameter(StringBuilder url, String name, String value) {
        // Always '&', so url must already contain a '?' query.
        url.append("&").append(name).append("=").append(value);
    }
}
