package com.samsung.android.scloud.framework;

/**
 * Callbacks for progress, completion and errors, keyed by target and service type.
 */
public interface IStatusListener {
	public void onProgress(String target, int serviceType, int dataType);
	public void onFinished(String target, int serviceType, int dataType, Object objResult);
	public void throwException(String msg, int serviceType, PDMException pe);
	public void checkAndLog(int eCode, String msg, String target);
}
