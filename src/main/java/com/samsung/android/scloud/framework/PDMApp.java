/*
 * The application class, which keeps a static registry that routes event messages to registered
 * components. One map links each tag to its Handler, and another links each service type to the
 * tags that listen for it. The send methods take the service type from the message code and post
 * to the handler of every listening tag. Every registry method is synchronized on the class, so
 * registration and dispatch do not interleave.
 */
package com.samsung.android.scloud.framework;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.model.ModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDMApp extends Application {
	/**
	 * Maps a component tag to the Handler that receives its messages.
	 */
	static Map<String, Handler> HANDLERMAP = new HashMap<String, Handler>();
	/**
	 * Maps a service type to the tags listening for it; each tag appears at most once per list.
	 */
	static Map<Integer, List<String>> SERVICE_HANDLERMAP = new HashMap<Integer, List<String>>();

	private static String TAG = "BackupApp";

	public static synchronized Handler getHandlerActivity(String act) {
		LOG.i(TAG, "getHanderActivity(): " + act);
		return HANDLERMAP.get(act);
	}

	public static synchronized void setHandlerActivity(String act,
			int service[], Handler handler) {
		LOG.i(TAG, "setHanderActivity: " + act + ", service : " + service);
		HANDLERMAP.put(act, handler);

		if (service != null) {
			List<String> list;
			for (int svc : service) {
				list = SERVICE_HANDLERMAP.get(svc);
				if (list == null) {
					list = new ArrayList<String>();
					SERVICE_HANDLERMAP.put(svc, list);
				}

				// This skip stops a re-registration from sending the same message twice to one
				// component.
				if (list.contains(act))
					continue;

				LOG.i(TAG, "add activity and service : " + act + " -> service : " + svc);
				list.add(act);
			}
		}
	}

	public static synchronized void removeHandlerActivity(String act) {
		LOG.i(TAG, "removeHanderActivity: " + act);
		HANDLERMAP.remove(act);

		List<String> list;
		for (Map.Entry<Integer, List<String>> e : SERVICE_HANDLERMAP.entrySet()) {
			list = e.getValue();
			// The tag is removed from every service list; emptied lists stay in the map, and
			// sending to them does nothing.
			list.remove(act);
		}
	}

	public static synchronized void removeAllHandlerActivity() {
		LOG.i(TAG, "removeAllHanderActivity");
		HANDLERMAP.clear();
		SERVICE_HANDLERMAP.clear();
	}

	public static synchronized void sendMessageToActivities(Message msg) {
		LOG.i(TAG, "sendMessageToActivities msg : " + msg.what);
		int serviceType = PDMConstants.getServiceType(msg.what);
		List<String> list = SERVICE_HANDLERMAP.get(serviceType);
		if (list != null) {
			Message msgSend;
			for (String act : list) {
				msgSend = Message.obtain();
				// Each handler gets its own copy, because a single Message object can only be
				// queued once.
				msgSend.copyFrom(msg);
				LOG.i(TAG, "sendMessageToActivities : " + act + " -> " + serviceType);
				HANDLERMAP.get(act).sendMessage(msgSend);
			}
		}
	}

	public static synchronized void sendMessageToActivities(int msgCode) {
		LOG.i(TAG, "sendMessageToActivities msg : " + msgCode);
		int serviceType = PDMConstants.getServiceType(msgCode);
		List<String> list = SERVICE_HANDLERMAP.get(serviceType);
		if (list != null) {
			for (String act : list) {
				LOG.i(TAG, "sendMessageToActivities : " + act + " -> " + serviceType);
				// Only the code is delivered here, so receivers get a message with no extra data.
				HANDLERMAP.get(act).sendEmptyMessage(msgCode);
			}
		}
	}

	public void onCreate() {
		LOG.i(TAG, "onCreate");
		super.onCreate();
		// Sync setup runs once per process, when the application is created.
		ModelManager.getInstance().initSyncManager(getApplicationContext());
	}
}
