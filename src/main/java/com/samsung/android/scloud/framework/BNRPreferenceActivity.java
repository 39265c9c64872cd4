/*
 * A base preference screen that registers its Handler with PDMApp under getTag() for its service
 * codes on every resume and unregisters it on destroy. Incoming message codes are split through
 * PDMConstants into service type, status and result code before onEventReceived runs. Because
 * onPause does not unregister, a paused screen still receives events.
 */
package com.samsung.android.scloud.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;

import com.samsung.android.scloud.framework.util.LOG;

public abstract class BNRPreferenceActivity extends PreferenceActivity implements IBNRContext {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
		LOG.i(getTag(), "onResume()");
		// Repeated resumes are harmless, because setHandlerActivity replaces the tag's handler and
		// skips tags already listed for a service.
		PDMApp.setHandlerActivity(getTag(), getTargetEventServiceCodes(),
				ActivityHandler);
	}

	protected void onPause() {
		super.onPause();
		LOG.i(getTag(), "onPause()");
	}

	protected void onDestroy() {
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
