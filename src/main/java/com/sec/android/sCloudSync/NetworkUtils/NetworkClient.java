/*
 * Runs HTTP GET and POST requests on one worker thread per request while the calling thread blocks
 * until that worker reports back through onResponse or until close ends it. execute and
 * requestFile add the helper's API headers, start an HttpClientThread registered in mThreadMap
 * under a random UUID, and wait on the thread's lock until bNotified is set. They then turn the
 * raw response into the shared mNetworkResponse through handleResponse. An IO exception reported
 * by a worker is recorded per request ID, drops the cached client so the next call builds a new
 * one, and reaches the caller as a response whose status is the IO_EXCEPTION code.
 * setServiceApiHelper must be called before any request, since the headers and the user agent come
 * from that helper.
 */
package com.sec.android.sCloudSync.NetworkUtils;

import android.os.Message;

import com.sec.android.sCloudSync.ServiceManagers.IPDMServiceApiHelper;
import com.sec.android.sCloudSync.Util.LOG;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class NetworkClient implements HttpClientResponseListener{

	private static final String TAG = "NetworkClient";

	/**
	 * Lower-cased so the contains checks in handleResponse can match against a lower-cased
	 * Content-Type header line.
	 */
	private static final String OCTET_STREAM = "application/octet-stream".toLowerCase();
	private static final String JSON_CONTENT = "application/json;charset=utf-8".toLowerCase();

	/**
	 * 512 KiB socket buffer, applied with the 60-second timeouts below to every client that
	 * getHttpClient builds.
	 */
	private static final int SOCKET_BUFFER_SIZE = 512 * 1024;
	private static final int CONNECTION_TIMEOUT_DURATION = 60 * 1000; // 60 secs

	private static final int DEFAULT_PORT = 80;
	private static final int SECURE_PORT = 443;

	/**
	 * One instance reused by every request: handleResponse clears and refills it, so a result held
	 * by a caller is overwritten by the next request.
	 */
	private NetworkResponse mNetworkResponse = new NetworkResponse();

	private IPDMServiceApiHelper mServiceApiHelper;
	//reference for HttpClient
	private HttpClient mHttpClient = null;
	//running request threads, keyed by request ID
	private ConcurrentHashMap<String, HttpClientThread> mThreadMap = new ConcurrentHashMap<String, HttpClientThread>();
	//variable for wait-notify
	private boolean bNotified;
	/**
	 * Guards creation, reads and the reset to null of mThreadIOExceptionMap between the worker
	 * callback and the waiting caller.
	 */
	private final Object syncLock = new Object();
	/**
	 * Request IDs whose worker ended with an IO exception; created lazily on the first one and set
	 * back to null once its last entry is taken.
	 */
	private ConcurrentHashMap<String, Integer> mThreadIOExceptionMap;

	@Override
	public void onResponse(Message msg) {
		// The worker passes itself as msg.obj and its outcome code in arg1.
		HttpClientThread httpClientThread = (HttpClientThread) msg.obj;
		LOG.f(TAG, "handleMessage - reason = " + msg.arg1);
		// close() already ended this request and woke its waiter; a late outcome must not wake
		// the next request through the shared flag.
		if (httpClientThread.isClosed()) {
			return;
		}
		// A cancelled or failed request is removed from the map, so its waiting caller finds no
		// thread and returns null or the IO_EXCEPTION response instead of reading an HTTP
		// response.
		if(msg.arg1 == HttpClientThread.RESPONSE.CANCELLED ||
				msg.arg1 == HttpClientThread.RESPONSE.IO_EXCEPTION){
			mThreadMap.remove(httpClientThread.getRequestID());
		}

		// reason 3: the request ended with an IO exception, drop the shared client
		if (msg.arg1 == HttpClientThread.RESPONSE.IO_EXCEPTION) {
			synchronized (syncLock) {
				if(mThreadIOExceptionMap == null) {
					mThreadIOExceptionMap = new ConcurrentHashMap<String, Integer>();
				}
				mThreadIOExceptionMap.put(httpClientThread.getRequestID(), HttpClientThread.RESPONSE.IO_EXCEPTION);
			}
			// Dropping the reference makes the next getHttpClient build a new client. The manager is
			// shut down only when no other request still runs on it.
			if(mHttpClient != null) {
				ClientConnectionManager ccm = mHttpClient.getConnectionManager();
				if(ccm!=null && mThreadMap.isEmpty()){
					ccm.shutdown();                  
				}
				mHttpClient = null;
			}
		}
		// The caller waits on this thread's own lock, so notifying it here releases only the
		// request that produced this message.
		Object threadLock = httpClientThread.getThreadLock();
		synchronized(threadLock) {
			bNotified = true;
			threadLock.notify();
		}
	}

	public void close() {
		// Removing entries while iterating a ConcurrentHashMap key set is allowed; each thread is
		// closed, interrupted if still running, removed, and its waiter woken so it finds no
		// thread in the map.
		Set<String> HttpClientThreadRequests = mThreadMap.keySet();
		String requestID = null;
		for(Iterator<String> iter = HttpClientThreadRequests.iterator(); iter.hasNext();) {
			requestID = iter.next();
			HttpClientThread httpClientThread = mThreadMap.get(requestID);
			if(httpClientThread != null) {
				httpClientThread.close();
				if(httpClientThread.isAlive()){
					httpClientThread.interrupt();
				}
				mThreadMap.remove(requestID);
				Object threadLock = httpClientThread.getThreadLock();
				synchronized(threadLock) {
					bNotified = true;
					threadLock.notify();
				}
			}
		}

	}
	private HttpClient getHttpClient() {
		// The cached client is shared by all requests until an IO exception clears it in
		// onResponse.
		if (this.mHttpClient != null) {
			return this.mHttpClient;
		}

		try {
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUserAgent(params, mServiceApiHelper.getUserAgent());

			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_DURATION);
			HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_DURATION);
			HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
			// With stale checking off, a pooled connection the server has already closed is not
			// probed before reuse.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);

			// Redirects are not followed, so a 3xx reply reaches handleResponse as it is.
			HttpClientParams.setRedirecting(params, false);

			// Disables the Expect: 100-continue handshake so POST bodies are sent without waiting
			// for an interim reply.
			params.setParameter("http.protocol.expect-continue", false);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), DEFAULT_PORT));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), SECURE_PORT));

			// The thread-safe manager lets several worker threads share this one client.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
			this.mHttpClient = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			e.printStackTrace();
			// If building the tuned client throws, a default client without these params or the
			// user agent is used instead.
			this.mHttpClient = new DefaultHttpClient();
		}

		return this.mHttpClient;
	}

	public void setServiceApiHelper(IPDMServiceApiHelper networkHelper) {
		mServiceApiHelper = networkHelper;
	}

	public NetworkResponse get(String Url) throws IOException {
		HttpUriRequest request = new HttpGet(encodeURL(Url));
		return execute(request);
	}

	public NetworkResponse post(String Url, String requestJson) throws IOException {
		HttpPost post = new HttpPost(encodeURL(Url));
		if (requestJson != null) {
			StringEntity entity = new StringEntity(requestJson, "UTF-8");
			// Only the entity's content type is set here; other headers come from the helper
			// inside execute.
			entity.setContentType(new BasicHeader("Content-Type", "Application/JSON;charset=UTF-8"));
			post.setEntity(entity);
		}
		return execute(post);
	}

	/**
	 * Clears networkResponse, sets the status, then stores a stream or a string body by
	 * Content-Type; a missing or other Content-Type throws IOException after the status is already
	 * set.
	 */
	private void handleResponse(HttpResponse httpResponse, NetworkResponse networkResponse) throws IOException {
		int status = httpResponse.getStatusLine().getStatusCode();
		HttpEntity entity = httpResponse.getEntity();
		networkResponse.clear();

		networkResponse.setStatus(status);
		Header header = httpResponse.getFirstHeader("Content-Type");
		if (header == null) {
			LOG.f(TAG, "Header is Empty");
			throw new IOException("Header is Empty");
		}
		// Header.toString gives the whole name-and-value line, so the checks below look for the
		// media type anywhere inside it.
		String headerString = header.toString().toLowerCase();
		if (headerString.contains(OCTET_STREAM)) {
			// The stream is handed over unread, so the caller must read or close it to finish with
			// the connection.
			networkResponse.setFileInStream(entity.getContent());
		} else if (headerString.contains(JSON_CONTENT)) {  // JSON
			try {
				LOG.f(TAG, "SIZE :" + entity.getContentLength());
				// Reads the whole body into memory; an OutOfMemoryError on a large body is turned
				// into an IOException.
				String response = EntityUtils.toString(entity);
				networkResponse.setBody(response);
			} catch (OutOfMemoryError e) {
				LOG.f(TAG, "Converting HTTPEntity to String returns out of Memory");
				throw new IOException("Converting HTTPEntity to String returns out of Memory");
			}
		} else {
			LOG.f(TAG, "Incorrect Header");
			if (entity != null) {
				entity.consumeContent();
			}
			throw new IOException("Incorrect Header" + header.toString());
		}

		if (entity != null) {
			// On a 404 the entity is consumed so its content is not left pending on the
			// connection.
			if (status == 404) {
				entity.consumeContent();
			}
		}
	}

	private NetworkResponse execute(HttpUriRequest request) throws IOException{
		NetworkResponse networkResponse = null;
		HttpResponse httpResponse = null;

		// Headers are added before the client is fetched, and getHttpClient also reads the user
		// agent from mServiceApiHelper.
		mServiceApiHelper.addHeaderForApi(request);
		HttpClient httpClient = getHttpClient();

		LOG.i(TAG, "Request : " + request.getURI());

		// A random UUID keys this request in both mThreadMap and mThreadIOExceptionMap.
		String requestID = UUID.randomUUID().toString();
		HttpClientThread httpClientThread = new HttpClientThread(request, httpClient, this, requestID);
		try{
			// Cleared before the thread starts, so a response or close that comes before this
			// thread waits is not lost.
			bNotified = false;
			mThreadMap.put(requestID, httpClientThread);
			httpClientThread.start();
			Object threadLock = httpClientThread.getThreadLock();
			synchronized(threadLock) {
				while(!bNotified) {
					threadLock.wait();
				}
			}

			// Looked up again because onResponse or close may have removed it; absence means the
			// request was cancelled, failed or closed.
			httpClientThread = mThreadMap.get(requestID);
			if (httpClientThread == null) {
				synchronized (syncLock) {
					if(mThreadIOExceptionMap != null && requestID!=null && 
							Integer.valueOf(HttpClientThread.RESPONSE.IO_EXCEPTION).equals(mThreadIOExceptionMap.get(requestID))){
						networkResponse = new NetworkResponse();
						networkResponse.setStatus(HttpClientThread.RESPONSE.IO_EXCEPTION);
						// The entry is taken once, and the map is dropped when empty so the next
						// IO exception creates it again.
						mThreadIOExceptionMap.remove(requestID);
						if(mThreadIOExceptionMap.isEmpty()){
							mThreadIOExceptionMap = null;
						}
						return networkResponse;
					}
				}
				return null;
			}

			httpResponse = httpClientThread.getHttpResponse();
			mThreadMap.remove(requestID);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupt while waiting closes every running request, not only this one.
			close();
			return null;
		}

		if (httpResponse == null) {
			// Reached when the worker ended without leaving a response object.
			throw new IOException("Response is NULL.");
		}

		handleResponse(httpResponse, mNetworkResponse);
		// A thread closed while handleResponse ran makes this return null even though
		// mNetworkResponse was filled.
		return (httpClientThread.isClosed())?null:mNetworkResponse;
	}

	public NetworkResponse getFile(String Url) throws IOException {
		HttpUriRequest request = new HttpGet(encodeURL(Url));
		return requestFile(request);
	}
	/**
	 * Same wait-and-lookup flow as execute, with the extra step of aborting the request when its
	 * thread was closed.
	 */
	private NetworkResponse requestFile(HttpUriRequest request) throws IOException{
		mServiceApiHelper.addHeaderForApi(request);
		NetworkResponse networkResponse = null;
		HttpResponse httpResponse = null;

		HttpClient httpClient = getHttpClient();

		LOG.i(TAG, "RequestforBinaryFile : " + request.getURI());
		String requestID = UUID.randomUUID().toString();
		HttpClientThread httpClientThread = new HttpClientThread(request, httpClient, this, requestID);
		try{
			bNotified = false;
			mThreadMap.put(requestID, httpClientThread);
			httpClientThread.start();
			Object threadLock = httpClientThread.getThreadLock();
			synchronized(threadLock) {
				while(!bNotified) {
					threadLock.wait();
				}
			}

			httpClientThread = mThreadMap.get(requestID);
			if (httpClientThread == null) {
				synchronized (syncLock) {
					if(mThreadIOExceptionMap != null && requestID!=null && 
							Integer.valueOf(HttpClientThread.RESPONSE.IO_EXCEPTION).equals(mThreadIOExceptionMap.get(requestID))){
						networkResponse = new NetworkResponse();
						networkResponse.setStatus(HttpClientThread.RESPONSE.IO_EXCEPTION);
						mThreadIOExceptionMap.remove(requestID);
						if(mThreadIOExceptionMap.isEmpty()){
							mThreadIOExceptionMap = null;
						}
						return networkResponse;
					}
				}
				return null;
			}
			httpResponse = httpClientThread.getHttpResponse();
			mThreadMap.remove(requestID);
		} catch (InterruptedException e) {
			e.printStackTrace();
			close();
			return null;
		}

		if (httpResponse == null) {
			throw new IOException("Response is NULL.");
		}

		LOG.i(TAG, "RequestforBinaryFile : DONE");
		handleResponse(httpResponse, mNetworkResponse);
		// A closed thread's stream is never read, so its connection is given back here.
		if (httpClientThread.isClosed()) {
			request.abort();
		}
		return (httpClientThread.isClosed())?null:mNetworkResponse;
	}

	public NetworkResponse getWithHeader(String Url, String key, String value) throws IOException {
		HttpUriRequest request = new HttpGet(encodeURL(Url));
		mServiceApiHelper.addHeaderForApi(request);
		// The extra header is added after the helper's headers; execute then calls addHeaderForApi
		// on this request again.
		request.addHeader(key, value);
		return execute(request);
	}

	public NetworkResponse postMultiPart(String Url, MultipartEntity reqEntity) throws IOException{
		HttpPost post = new HttpPost(encodeURL(Url));
		// The multipart entity supplies its own content type, unlike post, which sets JSON.
		post.setEntity(reqEntity);
		return execute(post);	
	}

	// Percent-encodes the characters that isUnsafe reports
	public String encodeURL(String url){
		StringBuilder tempURL = new StringBuilder();
		// Only characters on isUnsafe's list are escaped; all others, including non-ASCII, are
		// copied unchanged.
		for ( char ch : url.toCharArray()) {
			if ( isUnsafe( ch ) ) {
				tempURL.append('%');
				// Two hex digits from the char code, e.g. space is 32, giving 32 / 16 = 2 and 32 %
				// 16 = 0, so "%20".
				tempURL.append(toHex( ch / 16 ));
				tempURL.append(toHex( ch % 16 ));
			}else {
				tempURL.append(ch);
			}
		}
		return tempURL.toString();
	}

	private boolean isUnsafe(char ch) {
		// Letters and digits are never unsafe; of the other characters only the ten in this string
		// are: space $ + , ; @ [ ] { }.
		return !(   (ch >= '0' && ch <= '9')
				||  (ch >= 'A' && ch <= 'Z')
				||  (ch >= 'a' && ch <= 'z')) && " $+,;@[]{}".indexOf(ch) >= 0;
	}

	private char toHex(int ch) {
		// Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F', e.g. 11 gives 'A' + 1 = 'B'.
		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}
}
