/*
 * A base activity that registers its Handler with PDMApp in onCreate and removes it in onDestroy,
 * so it receives events for its service codes for its whole lifetime, including while paused. Each
 * message code is decoded into service type, status and result code before onEventReceived runs.
 */
package com.samsung.android.scloud.framework;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.scloud.framework.util.LOG;

public abstract class PDMActivity extends Activity implements IBNRContext {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.i(getTag(), "onCreate()");
		// Registration is keyed by getTag(), so another component with the same tag replaces this
		// handler in the map.
		PDMApp.setHandlerActivity(getTag(), getTargetEventServiceCodes(),
				ActivityHandler);
	}

	protected void onDestroy() {
		super.onDestroy();
		LOG.i(getTag(), "onDestory()");
		PDMApp.removeHandlerActivity(getTag());
	}
	
	protected Handler ActivityHandler = new Handler() {
		public void handleMessage(Message msg) {
			int serviceType = PDMConstants.getServiceType(msg.what);
			int status = PDMConstants.getStatus(msg.what);
			int rCode = PDMConstants.getRCode(msg.what);

			onEventReceived(serviceType, status, rCode, msg);
		}
	};
}
