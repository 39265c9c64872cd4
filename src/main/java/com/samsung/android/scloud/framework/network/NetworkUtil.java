/*
 * Static HTTP helpers build GET, DELETE, POST and PUT requests and run them through one shared
 * pooled connection manager. Each request is queued under its endpoint key in REQUEST_MAP while
 * executeRequest runs, so cancelRequestes can abort what is still in flight for that endpoint.
 * Callers pass the returned HttpResponse to an extractResponse method, which checks for status
 * 200, feeds the body to a handler and then consumes the entity so the pooled connection is
 * released. Failures surface as PDMException with a ResultCode.
 */
package com.samsung.android.scloud.framework.network;

import android.os.Build;

import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.framework.util.UriTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
	
	private static final String TAG = "NetworkUtil";
	
	public static final String CONTENT_TYPE_JSON = "application/json;Charset=utf-8";
	public static final String CONTENT_OCTET_STREAM = "application/octet-stream";
	
	private static final String APP_ID_HEADER	 = "x-sc-appid";
	private static final String APP_ID 			 = "YOUR_APP_ID";
	/**
	 * Built from the device model and build display string. It is declared above HTTP_PARAMS
	 * because createHttpParams reads it during static initialisation.
	 */
	private static final String USER_AGENT		 = Build.MODEL + "; " + Build.DISPLAY + "; " + "DataSync" + "=" + "5.1.8";
	
	/**
	 * 60 * 1000 = 60000 ms, used as both the connect timeout and the socket read timeout; the
	 * buffer below is 512 * 1024 = 524288 bytes.
	 */
	private static final int CONNECTION_TIMEOUT  = 60 * 1000;
	private static final int SOCKET_BUFFER_SIZE  = 512 * 1024;
	
	/**
	 * Maps an endpoint key to the requests now executing for it. Queues are created lazily and are
	 * only ever emptied, never removed.
	 */
	private static final ConcurrentMap<String, ConcurrentLinkedQueue<HttpUriRequest>> REQUEST_MAP = new ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpUriRequest>>();
	
	/**
	 * Parses the whole response string as a JSON object before handing it on. A parse error, or
	 * any Exception thrown by handleJSONResponse, is logged and rethrown as PDMException with
	 * FAIL_JSON.
	 */
	public abstract static class JSONResponseHandler implements StringResponseHandler{

		@Override
		public void handleResponse(final String entity) {
			try {
				JSONObject jsonObj =  new JSONObject(entity);
				handleJSONResponse(jsonObj);
			} catch (Exception e) {
				LOG.e(TAG, "handleJSONResponse err ", e);
				throw new PDMException(ResultCode.FAIL_JSON, e);
			} 
			
		}
		
		public abstract void handleJSONResponse(final JSONObject jsonObj) throws JSONException;
	}
	
	/**
	 * Reads the stream line by line and joins the lines with no separator, so line breaks are
	 * dropped; decoding uses the platform default charset. The content type and size arguments are
	 * ignored, and any read or handler failure becomes FAIL_FILE_IO. The stream is not closed
	 * here.
	 */
	public abstract static class FileStringResponseHandler implements FileResponseHandler{

		@Override
		public void handleResponse(final String contentType, final long contentSize, final InputStream contentStream) {
			
			try{
				final BufferedReader br = new BufferedReader(new InputStreamReader(contentStream));
				final StringBuilder sb = new StringBuilder();
				for(;;) {
					final String line = br.readLine();
					if(line == null)
						break;
					sb.append(line);
				}
				handleFileStringResponse(sb.toString());
			}
			catch(Exception e){
				LOG.e(TAG, "handleFileStringResponse err ", e);
				throw new PDMException(ResultCode.FAIL_FILE_IO, e);
			}
		}

		public abstract void handleFileStringResponse(final String fileString);
		
	}
	
	public static interface StringResponseHandler{
		void handleResponse(final String response);
	}
	
	public static interface FileResponseHandler{
		void handleResponse(final String contentType, final long contentSize, final InputStream contentStream);
	}
	
	public static interface PDMProgressListener{
		void transferred(final long loaded, final long total);
	}

	public static HttpResponse delete(final String endpoint, String url, final Map<String, String> params) {
		url = UriTool.addUrlParameters(url, params);
		
		final HttpDelete deleteMethod = new HttpDelete(url);		
		return executeRequest(endpoint, deleteMethod);
	}

	public static HttpResponse get(final String endpoint, String url, final Map<String, String> params) {
		url = UriTool.addUrlParameters(url, params);
		
		final HttpGet getMethod = new HttpGet(url);
		return executeRequest(endpoint, getMethod);
	}
	
	public static HttpResponse post(final String endpoint, String url){
		return post(endpoint, url, null, null);
	}

	public static HttpResponse post(final String endpoint, final String url, final String payload, final String type){
		return post(endpoint, url, payload, null, type);
	}
	
	/**
	 * The string payload is encoded as UTF-8 and tagged with the given content type. With a null
	 * payload the POST is sent without an entity.
	 */
	public static HttpResponse post(final String endpoint, String url, final String payload, final Map<String, String> params, final String type) {

		LOG.i(TAG, "post - " + url + "\nPayload : " + payload);

		if(params!=null)
			url = UriTool.addUrlParameters(url, params);

		HttpPost postMethod = new HttpPost(url);

		if(payload!=null)
		{
			StringEntity entityPayload;
			try {
				entityPayload = new StringEntity(payload, "UTF-8");
				entityPayload.setContentType(type);

				postMethod.setEntity(entityPayload);
			} catch (UnsupportedEncodingException e) {
				LOG.d(TAG, "post err url : " + url);
				LOG.e(TAG, "post error", e);
				throw new PDMException(ResultCode.FAIL_HTTP, e);
			}
		}
		return executeRequest(endpoint, postMethod);
	}

	/**
	 * size is used only in the log line.
	 */
	public static HttpResponse post(final String endpoint, String url, final InputStreamEntity payload, final long size, final Map<String, String> params) {

		LOG.i(TAG, "post - " + url + "\nPayload : Stream - " + payload + ", Size - " + size);

		if(params!=null)
			url = UriTool.addUrlParameters(url, params);

		HttpPost postMethod = new HttpPost(url);

		if(payload!=null)
			postMethod.setEntity(payload);

		return executeRequest(endpoint, postMethod);
	}
	
	public static HttpResponse put(final String endpoint, String url, final InputStreamEntity payload, final long size, final Map<String, String> params) {

		LOG.i(TAG, "post - " + url + "\nPayload : Stream - " + payload + ", Size - " + size);

		if(params!=null)
			url = UriTool.addUrlParameters(url, params);

		HttpPut putMethod = new HttpPut(url);

		if(payload!=null)
			putMethod.setEntity(payload);

		return executeRequest(endpoint, putMethod);
	}
	
	public static HttpResponse postMultiPart(final String endpoint, String url, final MultipartEntity payload){
		return postMultiPart(endpoint, url, payload, null);
	}

	/**
	 * payload must be non-null, because its content length is read for the log line before the
	 * request is built.
	 */
	public static HttpResponse postMultiPart(final String endpoint, String url, final MultipartEntity payload, final Map<String, String> params) {

		LOG.i(TAG, "postMultiPart - " + url + "\nPayload : MultipartEntity, Size - " + payload.getContentLength());

		if(params!=null)
			url = UriTool.addUrlParameters(url, params);

		HttpPost postMethod = new HttpPost(url);

		postMethod.setEntity(payload);

		return executeRequest(endpoint, postMethod);
	}

	/**
	 * Each call builds a new DefaultHttpClient, but all of them share HTTP_CONNECTION_MANAGER and
	 * HTTP_PARAMS, so connections are pooled across calls. Any exception, including the one raised
	 * by an abort from cancelRequestes, is logged and rethrown as PDMException with FAIL_HTTP.
	 */
	private static HttpResponse executeRequest(final String endpoint, final HttpUriRequest request){
		HttpResponse response = null;
		try{
			request.addHeader(APP_ID_HEADER, APP_ID);

			LOG.d(TAG, request.hashCode() + " : " + request.getURI());
			DefaultHttpClient client = new DefaultHttpClient(HTTP_CONNECTION_MANAGER, HTTP_PARAMS);


			// putIfAbsent keeps a single queue per endpoint even when threads race to create it.
			// The request is registered before execute so that a concurrent cancel can abort it
			// mid-transfer.
			REQUEST_MAP.putIfAbsent(endpoint, new ConcurrentLinkedQueue<HttpUriRequest>());

			REQUEST_MAP.get(endpoint).add(request);

			// The response still holds its pooled connection until its entity is consumed, which
			// the extractResponse methods do.
			response = client.execute(request);
			LOG.d(TAG, request.hashCode() + " : " + response.getStatusLine());
		}
		catch (Exception e) {
			LOG.d(TAG, request.hashCode() + " : " + request.getURI());
			LOG.e(TAG, "executeRequest Error", e);
			throw new PDMException(ResultCode.FAIL_HTTP, e);
		}
		finally{
			// Deregisters the request whether it succeeded or failed; if cancelRequestes already
			// drained it, the removal is a no-op. It then drops pooled connections whose
			// keep-alive has run out.
			REQUEST_MAP.get(endpoint).remove(request);
			HTTP_CONNECTION_MANAGER.closeExpiredConnections();
		}
		return response;
	}

	/**
	 * Drains the endpoint's queue with poll and aborts each request, which makes the matching
	 * client.execute fail on its own thread. Locking REQUEST_MAP only orders cancel calls against
	 * each other, since executeRequest does not take the lock. An unknown endpoint does nothing.
	 */
	public static void cancelRequestes(final String endpoint) {
		synchronized (REQUEST_MAP) 
		{
			LOG.i(TAG, "cancelRequestes - start : " + REQUEST_MAP.size());
			try{
				ConcurrentLinkedQueue<HttpUriRequest> requests = REQUEST_MAP.get(endpoint);
				if(requests!=null){
					for(;;){
						HttpUriRequest request = requests.poll();
						if(request!=null){
							request.abort();
							// The logged remainder is the number of endpoint keys in the map, not
							// the number of requests left in the queue.
							LOG.d(TAG, request.hashCode() + " : aborted, remains - " + REQUEST_MAP.size());
						}
						else
							break;
					}
				}
			}
			catch(Exception e){
				LOG.e(TAG, "cancelRequestes err ", e);
				throw new PDMException(ResultCode.FAIL_HTTP, e);
			}
			LOG.i(TAG, "cancelRequestes - end : " + REQUEST_MAP.size());
		}
	}

	/**
	 * A null response is ignored. The body is read whole into a string first, so a huge body can
	 * raise OutOfMemoryError, which becomes OUT_OF_MEMORY. Any status but 200, such as a 302,
	 * throws FAIL_HTTP carrying the status and body. A PDMException from the handler passes
	 * through unchanged, because only IOException and OutOfMemoryError are caught.
	 */
	public static void extractResponse(final HttpResponse response, final StringResponseHandler responseHandler) {
		if (null != response) {
			String responseString=null;
			final int status = response.getStatusLine().getStatusCode();

			LOG.i(TAG, "status =" + status);

			HttpEntity httpEntity = response.getEntity();

			try {
				responseString = EntityUtils.toString(httpEntity);

				LOG.d(TAG, "response =" + responseString);
				
				if(status == HttpStatus.SC_OK){
					responseHandler.handleResponse(responseString);
				}
				else{
					throw new PDMException(ResultCode.FAIL_HTTP, "status error : " + status + ", response =" + responseString);
				}
			}
			
			catch (IOException e) {
				LOG.e(TAG, "extractResponse err", e);
				throw new PDMException(ResultCode.FAIL_HTTP, "extractResponse err", e);
			}
			catch (OutOfMemoryError e){
				LOG.f(TAG, "Converting HTTPEntity to String returns out of Memory");
				throw new PDMException(ResultCode.OUT_OF_MEMORY, "extractResponse err", e);
			}
			
			finally{
				if(httpEntity!=null){
					try {
						httpEntity.consumeContent();//To ensure that a connection is put back into or released for future use
					} catch (IOException e) {
						LOG.e(TAG, "consumeContent err", e);
						throw new PDMException(ResultCode.FAIL_HTTP, e);
					}
				}
			}
		}
	}
	
	/**
	 * The code argument, not the response's content type, becomes the handler's first argument. A
	 * null response returns silently. For a non-200 status the body is read only for the error
	 * message, with read failures just logged, before FAIL_HTTP is thrown.
	 */
	public static void extractResponse(final HttpResponse response, final String code, final FileResponseHandler responseHandler) {
		if (null == response)
			return;
		
		
			final int status = response.getStatusLine().getStatusCode();

			LOG.i(TAG, "status =" + status);

			if(status != HttpStatus.SC_OK){
				String responseString = null;
				try{
					final HttpEntity httpEntity = response.getEntity();
					responseString = EntityUtils.toString(httpEntity);
				}
				catch(Exception e){
					LOG.e(TAG, "handleResponse err", e);
				}
				throw new PDMException(ResultCode.FAIL_HTTP, "status error : " + status + ", response =" + responseString);
			}
			else {
				// The handler runs only when the lowercased header text contains
				// application/octet-stream; for example, a value of Application/Octet-Stream
				// lowercases to a match. A missing header or any other type returns without
				// calling the handler or signalling anything.
				final Header header = response.getFirstHeader("Content-Type");
				
				HttpEntity httpEntity = response.getEntity();				
				
				try{
					if (header != null){
						String headerString = header.toString().toLowerCase(Locale.getDefault());
						
						LOG.f(TAG, "Header : " + headerString);
						
						if(headerString.contains(CONTENT_OCTET_STREAM)){//Only Application/Octet-stream														
							// The stream must be read during the handler call, because the finally
							// block consumes whatever remains once the handler returns. The size
							// is negative when the server sends no length.
							responseHandler.handleResponse(code, httpEntity.getContentLength(), httpEntity.getContent());
						}
						
					}
				}
				catch(Exception e){
					LOG.e(TAG, "handleResponse err", e);
					throw new PDMException(ResultCode.FAIL_HTTP, e);
				}
				finally{
					if(httpEntity!=null){
						try {
							httpEntity.consumeContent();//To ensure that a connection is put back into or released for future use
						} catch (IOException e) {
							LOG.e(TAG, "consumeContent err", e);
							throw new PDMException(ResultCode.FAIL_HTTP, e);
						}
					}
				}
			}
	}
	
	/**
	 * Static fields initialise from top to bottom. createConnectionManager reads HTTP_PARAMS, so
	 * this line must stay above HTTP_CONNECTION_MANAGER or the manager would receive null.
	 */
	public static final HttpParams HTTP_PARAMS = createHttpParams();
	public static final ThreadSafeClientConnManager HTTP_CONNECTION_MANAGER = createConnectionManager();
	/**
	 * Creating custom connection manager
	 */
	private static ThreadSafeClientConnManager createConnectionManager() {
		// The schemes are registered after the manager is built. This works because the manager
		// holds this same registry instance, so ports 80 and 443 are in place before any request
		// runs.
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		final ThreadSafeClientConnManager tSafeConnManager = new ThreadSafeClientConnManager(HTTP_PARAMS, schemeRegistry);
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		return tSafeConnManager;
	}

	private static HttpParams createHttpParams() {
		final HttpParams httpParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);

		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, SOCKET_BUFFER_SIZE);

		// The second call wins, so stale-connection checking ends up enabled.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);

		// With redirects off, 3xx responses reach extractResponse as non-200 statuses and are
		// thrown as errors.
		HttpClientParams.setRedirecting(httpParams, false);// disable redirect

		// Disable the "Expect: 100-continue" handshake
		httpParams.setParameter("http.protocol.expect-continue", false);

		return httpParams;
	}
}
