package com.sec.android.sCloudSync.NetworkUtils;

import android.os.Message;

/**
 *
 * 요청을 보낸 후 결과를 받는 인터페이스
 */
public interface HttpClientResponseListener {
	/**
	 * Called from HttpClientThread.run(); msg.arg1 holds a RESPONSE code and msg.obj the thread.
	 */
	public void onResponse(Message msg);
}
