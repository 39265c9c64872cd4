/*
 * Builds and sends the object storage (ORS) REST requests used by sync, one static method per
 * operation. Each method follows the same steps: fail with FAIL_AUTHENTICATION if the auth manager
 * has no base URL, append the API path and the operation path, add the auth query string for the
 * cid, add optional and required parameters, send with NetworkUtil, and pass the response to the
 * caller's handler. Upload, delete and tag calls put a transaction key and sequence number into
 * the path. transactionEnd and transactionCancel put only the key there.
 */
package com.samsung.android.scloud.sync.server;

import android.content.Context;

import com.samsung.android.scloud.auth.AuthManager;
import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.network.CountingInputStreamEntity;
import com.samsung.android.scloud.framework.network.NetworkUtil;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.framework.util.UriTool;
import com.samsung.android.scloud.sync.data.SyncItem;
import com.samsung.android.scloud.sync.model.IModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Issues the ORS (object storage) requests used by sync.
 * All request methods can throw PDMException, which carries the error code.
 */
public class ORSServiceManager {

	private final static String TAG = "ORSServiceManager";

	/**
	 * GET on ORS_API + TIMESTAMP with the model's cid and the ctid; the JSON reply goes to the
	 * handler.
	 */
	public static void getTimestamp(Context context, AuthManager authMgr, IModel model,
			String ctid, NetworkUtil.JSONResponseHandler handler) {
		LOG.i(TAG,"listDirectory!!!!!!!!!! - " + ctid);
		// Without a base URL no request is built, and the call fails with FAIL_AUTHENTICATION
		// instead of sending a relative URL.
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		// The URL is built in order: base, ORS path, operation path, "?" plus the auth parameter
		// string for the cid, then extra parameters through UriTool.
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API + ServerConstants.API.TIMESTAMP);		
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 901");
		HttpResponse response = NetworkUtil.get(model.getCid(), url.toString(), null);
		NetworkUtil.extractResponse(response, handler);
	}
	
	/**
	 * Lists dir with a GET; for example, dir "/memo" gives base + "/ors/v2/ls/memo" before the
	 * query.
	 */
	public static void listDirectory(Context context, AuthManager authMgr, String ctid, IModel model, 
			String dir, int revision, String startKey, int count, long modified_after, 
			NetworkUtil.JSONResponseHandler handler) {
		LOG.i(TAG,"listDirectory!!!!!!!!!! - " + ctid);
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API + ServerConstants.API.LIST + dir);
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));

		// Optional filters go in only when set: modified_after and revision only when above 0. So
		// revision 5 with modified_after 0 adds just the revision parameter.
		if (modified_after > 0) {
			UriTool.addUrlParameter(url, ServerConstants.MODIFIED_AFTER_PARM, modified_after + "", false);
		}
		if (revision > 0) {
			UriTool.addUrlParameter(url, ServerConstants.REVISION_PARM, revision + "", false);
		}
		// A null startKey and an empty startKey both leave out the start parameter.
		if (startKey != null && !"".equals(startKey)) {
			UriTool.addUrlParameter(url, ServerConstants.START, startKey, false);
		}
		// ctid is always added, after any optional parameters.
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 902");
		HttpResponse response = NetworkUtil.get(model.getCid(), url.toString(), null);
		NetworkUtil.extractResponse(response, handler);
	}

	/**
	 * POST with no body to tx/start for the given cid; the handler gets the JSON reply.
	 */
	public static void transactionStart(Context context, AuthManager authMgr, String ctid, String cid,
			NetworkUtil.JSONResponseHandler handler) {
		LOG.i(TAG,"transactionStart!!!!!!!!!! - " + ctid);
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API + ServerConstants.API.TX_START);
		url.append("?" + authMgr.getPutApiParamsWithCid(cid));
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 903");
		HttpResponse response = NetworkUtil.post(cid, url.toString());
		NetworkUtil.extractResponse(response, handler);
	}

	/**
	 * POST to tx/end/ followed by tx_key; for example, key "abc" gives "/ors/v2/tx/end/abc".
	 * tx_count goes in the query.
	 */
	public static void transactionEnd(Context context, AuthManager authMgr, String tx_key,
			int tx_count, String ctid, String cid, NetworkUtil.JSONResponseHandler handler) {
		LOG.i(TAG,"transactionEnd!!!!!!!!!! - " + ctid);
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API + ServerConstants.API.TX_END + tx_key);
		url.append("?" + authMgr.getPutApiParamsWithCid(cid));
		UriTool.addUrlParameter(url, ServerConstants.TX_COUNT_PARM, tx_count + "", false);
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 904");
		HttpResponse response = NetworkUtil.post(cid, url.toString());
		NetworkUtil.extractResponse(response, handler);
	}

	/**
	 * DELETE on tx/cancel/ followed by tx_key. Unlike transactionEnd, cid comes before ctid in
	 * this parameter list.
	 */
	public static void transactionCancel(Context context, AuthManager authMgr, String cid, String ctid,
			String tx_key, NetworkUtil.JSONResponseHandler handler) {
		LOG.i(TAG,"transactionCancel!!!!!!!!!! - " + ctid);
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API + ServerConstants.API.TX_CANCEL + tx_key);
		url.append("?" + authMgr.getPutApiParamsWithCid(cid));
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 905");
		HttpResponse response = NetworkUtil.delete(cid, url.toString(), null);
		NetworkUtil.extractResponse(response, handler);
	}

	/**
	 * PUT of a local file's bytes inside a transaction; the server path is built from the model
	 * prefix for the item plus fileName.
	 */
	public static void uploadFile(Context context, AuthManager authMgr, String tx_key,
			int tx_seq, IModel model, SyncItem item, String fileName, String tag,
			int revision, String ctid, NetworkUtil.PDMProgressListener listener, 
			NetworkUtil.JSONResponseHandler handler) {
		LOG.i(TAG,"uploadFile!!!!!!!!!! - " + ctid + ", key : " + item.getSyncKey() + ", file : " + fileName);

		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API);
		// Key and sequence are joined by "/"; for example, key "k1" and seq 3 give
		// "tx/upload/k1/3". The item's server prefix follows directly after.
		url.append(ServerConstants.API.TX_UPLOAD + tx_key +"/"+tx_seq);
		url.append(model.getServerFilePathPrefix(item)+""+fileName);
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));
		if (revision > 0) {
			UriTool.addUrlParameter(url, ServerConstants.REVISION_PARM, revision + "", false);
		}
		// The tag parameter is sent only when tag is not null.
		if (tag != null) {
			UriTool.addUrlParameter(url, ServerConstants.TAG_PARM, tag, false);
		}
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);

		// Local path is the model's local prefix plus fileName. A missing file fails with
		// FAIL_FILE_IO before any request is sent.
		File f = new File(model.getLocalFilePathPrefix(context, item)+""+fileName);
		if (!f.exists()) {
			throw new PDMException(ResultCode.FAIL_FILE_IO, "File not exists : " + model.getLocalFilePathPrefix(context, item) + fileName);
		}

		// try-with-resources closes the stream once the request and response handling finish or
		// fail.
		try (InputStream isf = new FileInputStream(f)) {

			// f.length() is given both to the entity and to put as the content length, together
			// with the progress listener.
			CountingInputStreamEntity entity =  new CountingInputStreamEntity(
					isf, f.length(), listener);
			entity.setContentType("application/octet-stream");

			LOG.f(TAG, "API Code is 906");
			HttpResponse response = NetworkUtil.put(model.getCid(), url.toString(), entity, f.length(), null);
			NetworkUtil.extractResponse(response, handler);
		} catch(PDMException e) {
			throw e;
		} catch(Exception e) {
			throw new PDMException(ResultCode.FAIL_FILE_IO, e);
		}
	}

	/**
	 * GET on ORS_API + DOWNLOAD + server prefix + fileName, with no transaction key; fileName is
	 * also passed to the file handler.
	 */
	public static void downloadFile(Context context, AuthManager authMgr, IModel model, SyncItem item, String fileName,
			int revision, String ctid, NetworkUtil.FileResponseHandler handler) {
		LOG.i(TAG,"downloadFile!!!!!!!!!! - " + ctid + ", key : " + item.getSyncKey() + ", file : " + model.getServerFilePathPrefix(item)+""+fileName);

		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API +ServerConstants.API.DOWNLOAD);
		url.append(model.getServerFilePathPrefix(item)+""+fileName);
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));

		if (revision > 0) {
			UriTool.addUrlParameter(url, ServerConstants.REVISION_PARM, revision + "", false);
		}
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 907");
		HttpResponse response = NetworkUtil.get(model.getCid(), url.toString(), null);
		NetworkUtil.extractResponse(response, fileName, handler);
	}

	/**
	 * DELETE on tx/rmdir/key/seq followed by dir as given, not by a model prefix; the handler gets
	 * the reply as a string.
	 */
	public static void deleteFolder(Context context, AuthManager authMgr, String tx_key,
			int tx_seq, IModel model, String dir, int revision, String ctid, 
			NetworkUtil.StringResponseHandler handler) {
		LOG.i(TAG,"deleteFolder!!!!!!!!!! - " + ctid + ", path : " + dir);
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());
		url.append(ServerConstants.API.ORS_API );
		url.append(ServerConstants.API.TX_DELETE_DIRECTORY + tx_key +"/"+tx_seq);
		url.append(dir);
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));

		if (revision > 0) {
			UriTool.addUrlParameter(url, ServerConstants.REVISION_PARM, revision + "", false);
		}
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 908");
		HttpResponse response = NetworkUtil.delete(model.getCid(), url.toString(), null);
		NetworkUtil.extractResponse(response, handler);
	}

	/**
	 * DELETE on tx/rm/key/seq followed by the item's server prefix and fileName.
	 */
	public static void deleteFile(Context context, AuthManager authMgr, String tx_key,
			int tx_seq, IModel model, SyncItem item, String fileName, int revision, String ctid, 
			NetworkUtil.StringResponseHandler handler) {
		LOG.i(TAG,"deleteFile!!!!!!!!!! - " + ctid + ", key : " + item.getSyncKey());
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API  );
		url.append(ServerConstants.API.TX_DELETE_FILE + tx_key +"/"+tx_seq);
		url.append(model.getServerFilePathPrefix(item)+""+fileName);
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));

		if (revision > 0) {
			UriTool.addUrlParameter(url, ServerConstants.REVISION_PARM, revision + "", false);
		}
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 909");
		HttpResponse response = NetworkUtil.delete(model.getCid(), url.toString(), null);
		NetworkUtil.extractResponse(response, handler);
	}

	/**
	 * POST on tx/chdir/key/seq followed by the item's server prefix only, with no fileName. Unlike
	 * uploadFile, the tag parameter is added without a null check.
	 */
	public static void updateTag(Context context, AuthManager authMgr, String tx_key, int tx_seq,
			IModel model, SyncItem item, String tag, int revision, String ctid, NetworkUtil.StringResponseHandler handler) {
		LOG.i(TAG,"updateTimestamp!!!!!!!!!! - " + ctid + ", key : " + item.getSyncKey() + ", tag : " + tag);
		if (authMgr.getBaseUrl() == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new PDMException(ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder url = new StringBuilder(authMgr.getBaseUrl());

		url.append(ServerConstants.API.ORS_API );
		url.append(ServerConstants.API.TX_SET_TAG + tx_key +"/"+tx_seq);
		url.append(model.getServerFilePathPrefix(item));
		url.append("?" + authMgr.getPutApiParamsWithCid(model.getCid()));

		if (revision > 0) {
			UriTool.addUrlParameter(url, ServerConstants.REVISION_PARM, revision + "", false);
		}
		UriTool.addUrlParameter(url, ServerConstants.TAG_PARM, tag, false);
		UriTool.addUrlParameter(url, ServerConstants.CTID_PARM, ctid, false);
		LOG.f(TAG, "API Code is 910");
		HttpResponse response = NetworkUtil.post(model.getCid(), url.toString() );
		NetworkUtil.extractResponse(response, handler);		
	}
}
