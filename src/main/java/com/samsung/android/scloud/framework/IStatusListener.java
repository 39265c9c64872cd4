/*
 * Callbacks that report progress, completion with a result code and object, and exceptions for a
 * target and service type, plus a logging hook.
 */
package com.samsung.android.scloud.framework;

public interface IStatusListener {
	public void onProgress(String target, int serviceType, int progress);
	public void onFinished(String target, int serviceType, int rCode, Object objResult);
	public void throwException(String target, int serviceType, PDMException pe);
	public void checkAndLog(int level, String tag, String msg);
}
