/*
 * Runs one HTTP request on its own thread and reports the outcome to a listener as a Message. The
 * Message's arg1 holds a RESPONSE code and its obj holds this thread, so the listener can read
 * getRequestID and getHttpResponse from it. close only sets a flag, and that flag is checked once,
 * after execute returns. Every failure aborts the request and is reported as IO_EXCEPTION. The
 * listener is called directly on this worker thread.
 */
package com.sec.android.sCloudSync.NetworkUtils;

import android.os.Message;

import com.sec.android.sCloudSync.Util.LOG;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 
 * HTTP Client 요청을 보내는 스레드
 */
public class HttpClientThread extends Thread {
    private static final String TAG = "HttpClientThread";

    private HttpClientResponseListener mHttpClientResponseListener = null;
    private HttpUriRequest mHttpUriRequest = null;
    private HttpClient mHttpClient = null;
    private String mRequestID = null;
    /**
     * Set only when execute returns; it stays null when a failure is reported.
     */
    private HttpResponse mHttpResponse = null;

    /**
     * Written by close, which may run on another thread, and read once, after the response
     * arrives.
     */
    private boolean mbClosed = false;
    private Object mThreadLock = new Object();

    /**
     * 생성자
     */
    public HttpClientThread(HttpUriRequest _httpUriRequest, HttpClient _httpClient, HttpClientResponseListener _httpClientResponseListener, String _requestID) {
        this.mHttpClientResponseListener = _httpClientResponseListener;
        this.mHttpUriRequest = _httpUriRequest;
        this.mHttpClient = _httpClient;
        this.mRequestID = _requestID;
    }

    /**
     * return request ID
     *
     * @return String
     */
    public String getRequestID() {
        return this.mRequestID;
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    /**
     * 스레드 동작
     */
    public void run() {
        // When the request or the client is null, run ends without calling the listener, so no
        // Message is ever sent for this thread.
        if (mHttpUriRequest != null && mHttpClient != null) {
            try {
                LOG.i(TAG, "mHttpUriRequest : " + this.mHttpUriRequest);

                // 요청을 보낸다.
                mHttpResponse = mHttpClient.execute(mHttpUriRequest);

                LOG.i(TAG, "Response : " + mHttpResponse.getStatusLine());

                try {
                    // An interrupt during this short pause counts as a cancel: the request is
                    // aborted and CANCELLED is reported instead of OK.
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    mHttpUriRequest.abort();
                    this.removeThis(RESPONSE.CANCELLED);
                    return;
                }

                // close() does not stop a running execute; it only turns an already received
                // response into CANCELLED at this point, aborted so its connection goes back.
                if (!this.mbClosed) {
                    this.responseOK();
                } else {
                    mHttpUriRequest.abort();
                    this.removeThis(RESPONSE.CANCELLED);
                }
            } catch (ClientProtocolException clientProtocolException) {
                // This catch must come before the IOException catch, because
                // ClientProtocolException is a subclass of IOException and Java rejects an
                // unreachable catch. Both cases report the same code, so the listener cannot tell
                // them apart.
                clientProtocolException.printStackTrace();
                mHttpUriRequest.abort();
                LOG.f(TAG, "This request is cancelled because of ClientProtocolException");
                removeThis(RESPONSE.IO_EXCEPTION);
            } catch (IOException ioException) {
            	ioException.printStackTrace();
                mHttpUriRequest.abort();
                LOG.f(TAG, "This request is cancelled because of IOException");
                removeThis(RESPONSE.IO_EXCEPTION);
            }catch (OutOfMemoryError e){
                // An OutOfMemoryError while the request runs or the response is read is also
                // reported as IO_EXCEPTION, and no stack trace is printed.
                mHttpUriRequest.abort();
                LOG.f(TAG, "This request is cancelled because of OutOfMemoryError");
                removeThis(RESPONSE.IO_EXCEPTION);

            }

        }

    }
    /**
     * 요청이 중단된 사유를 리스너에 전달한다.
     *
     * @param _responseStatus 응답 상태
     */
    private void removeThis(int _responseStatus) {
        if (mHttpClientResponseListener != null) {
            // The Message comes from the shared pool, and onResponse runs synchronously on this
            // thread, not through a Handler.
            Message msg = Message.obtain();
            msg.arg1 = _responseStatus;
            msg.obj = this;
            mHttpClientResponseListener.onResponse(msg);
        }
    }

    /**
     * 요청을 보내고 응답을 받고 응답을 처리하도록 handler에 성공 결과를 전달한다.
     */
    private void responseOK() {
        if (mHttpClientResponseListener != null) {
            Message msg = Message.obtain();
            msg.arg1 = RESPONSE.OK;
            msg.obj = this;
            mHttpClientResponseListener.onResponse(msg);
        }
    }

    /**
     * 스레드를 닫힌 상태로 표시한다.
     */
    public void close() {
        this.mbClosed = true;
    }

    public boolean isClosed() {
        return this.mbClosed;
    }

    public Object getThreadLock() {
        return mThreadLock;
    }

    /**
     * The codes start at 1, so an arg1 left at the default of 0 matches none of them.
     */
    public static final class RESPONSE {
        public static final int OK = 1;
        public static final int CANCELLED = 2;
        public static final int IO_EXCEPTION = 3;
    }
}
