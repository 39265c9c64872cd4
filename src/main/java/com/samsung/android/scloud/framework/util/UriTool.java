/*
 * Builds a request URL by appending each map entry as name=value, in the map's iteration order;
 * null params return url unchanged.
 */
package com.samsung.android.scloud.framework.util;

import java.util.Map;

/**
 * Appends query parameters to request URLs as plain text, without encoding.
 */
public class UriTool {

	public static String addUrlParameters(String url, Map<String, String> params) {
		if (params == null)
			return url;
		StringBuilder sb = new StringBuilder(url);
		for (Map.Entry<String, String> e : params.entrySet()) {
			addUrlParameter(sb, e.getKey(), e.getValue(), sb.indexOf("?") < 0);
		}
		return sb.toString();
	}

	/**
	 * Appends name=value, starting the query string with '?' when first is true and with '&'
	 * otherwise.
	 */
	public static void addUrlParameter(StringBuilder url, String name, String value, boolean first) {
		url.append(first ? "?" : "&").append(name).append("=").append(value);
	}
}
