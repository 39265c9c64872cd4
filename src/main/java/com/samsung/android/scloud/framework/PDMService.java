/*
 * A base service that registers its Handler with PDMApp under getTag() for its service codes when
 * created and removes it when destroyed. The Handler uses the no-argument constructor, so it binds
 * to the looper of the thread that builds the service. Decoded events reach onEventReceived.
 */
package com.samsung.android.scloud.framework;

import android.app.Service;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.scloud.framework.util.LOG;

public abstract class PDMService extends Service implements IBNRContext {
	public void onCreate() {
		super.onCreate();
		LOG.i(getTag(), "onCreate()");
		PDMApp.setHandlerActivity(getTag(), getTargetEventServiceCodes(),
				ActivityHandler);
	}

	public void onDestroy() {
		super.onDestroy();
		LOG.i(getTag(), "onDestory()");
		PDMApp.removeHandlerActivity(getTag());
	}

	protected Handler ActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int serviceType = PDMConstants.getServiceType(msg.what);
			int status = PDMConstants.getStatus(msg.what);
			int rCode = PDMConstants.getRCode(msg.what);

			onEventReceived(serviceType, status, rCode, msg);
		}
	};
}
