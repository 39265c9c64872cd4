/*
 * Callbacks a component supplies so that PDMApp can route decoded event messages to it by tag.
 */
package com.samsung.android.scloud.framework;

import android.os.Message;

public interface IBNRContext {
	public String getTag();

	public int[] getTargetEventServiceCodes();

	public void onEventReceived(int serviceType, int status,
			int rCode, Message msg);
}
