package com.sec.android.sCloudSync.ServiceManagers;

import android.content.Context;
import android.os.Build;

import com.sec.android.sCloudSync.Constants.Exceptions;
import com.sec.android.sCloudSync.Constants.SyncConstants.REQUEST_TYPE;
import com.sec.android.sCloudSync.NetworkUtils.NetworkResponse;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.ServiceManagers.KVSConstants.API;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the ORS file service. Every request URL is built as base URL + "/ors" + path +
 * "?action=..." + auth params + ctid. Every call writes into and returns the one shared
 * mORSMetaResponse.
 */
public class ORSServiceManager extends AbstractServiceManager implements IPDMServiceApiHelper {
    private static final String TAG = "ORSServiceManager";
    private static final String APP_ID_HEADER = "x-sc-appid";

    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * Built once when the class loads. Example: "sw=4.4.2; android=19; DataSync=5.1.5". The
     * trailing number must be edited by hand.
     */
    private static final String DETAIL = "; sw=" + Build.VERSION.RELEASE + "; android="
            + Build.VERSION.SDK_INT + "; DataSync=" + "5.1.5"; // change Code Version

    /**
     * Sent by getUserAgent, e.g. "ModelX; BuildY; sw=4.4.2; android=19; DataSync=5.1.5".
     */
    private static final String USER_AGENT = Build.MODEL
            + "; " + Build.DISPLAY + DETAIL;

    /**
     * Holds the bytes of the last download done with isBuffer true. It stays null until then and
     * is replaced by each later buffered download.
     */
    private byte[] mFileBuffer = null;

    /**
     * One instance is reused by every call, so a result returned earlier is overwritten by the
     * next request.
     */
    ORSResponse mORSMetaResponse;

    /**
     * Instantiates a new ORsServiceManager.
     *
     * @param context           is the context of the caller's application.
     * @param cid               is the client id.
     * @param cissManager       is the ICloudServiceManager that has the File and Record ServiceManagers.
     */
    public ORSServiceManager(Context context, String cid, ICloudServiceManager cissManager) {
        super(context, cid, cissManager);
        mORSMetaResponse = new ORSResponse();
        // Registers this object with the network client as its IPDMServiceApiHelper, the source of
        // getUserAgent and addHeaderForApi.
        mNetClient.setServiceApiHelper(this);
    }

    /**
     * This method implements the Service API :<br>
     * <b>"upload"</b>.
     *
     * @param recordORSList is the list of RecordORSItem holding the metadata of the file.
     * @param fileName      is the name of the file on cloud.
     * @param timeStamp     is the timestamp of the file.
     * @param path          is a directory path that the file or directory exists on cloud.
     * @param localPath     is the local file path, used when isFile is true.
     * @param isFile        tells whether the file is sent from localPath or from fileBody.
     * @param fileBody      is the file content, used when isFile is false.
     * @return the ORSResponse, or null when recordORSList is null.
     * @throws SyncException is thrown when there is no base URL or the request body could not be built.
     */
    public ORSResponse uploadFile(List<RecordORSItem> recordORSList, String fileName,
                                  String timeStamp, String path, String localPath, boolean isFile, byte[] fileBody) throws SyncException {

        // A null list returns null without any request. An empty list still uploads, with an empty
        // metadata array.
        if (recordORSList == null) {
            return null;
        }

        String url = mCloudServiceManager.getAuthManager().getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }

        StringBuilder Url = new StringBuilder(url);
        Url.append("/ors");
        Url.append(path).append("?action=upload").append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid))
                .append("&file_name=").append(fileName)
                .append("&timestamp=").append(timeStamp);
        UriTool.addUriParameter(Url, "ctid", mCloudServiceManager.getCtid());

        Iterator<RecordORSItem> recordItemObjects = recordORSList.iterator();
        JSONArray setkeys = new JSONArray();
        LOG.i(TAG, "RecordFileItem Size = " + recordORSList.size());
        JSONObject jsonObject = new JSONObject();

        /* multipart body: metadata json and file */
        MultipartEntity mp = new MultipartEntity(null, "AaB03x", null);

        try {
            // Body JSON has the shape {"metadata":[item, ...]}. Each toJSON result must be a
            // JSONObject, or the cast throws.
            while (recordItemObjects.hasNext()) {
                RecordORSItem recordItem = recordItemObjects.next();
                JSONObject json_metadata = (JSONObject) recordItem.toJSON();
                setkeys.put(json_metadata);
            }
            jsonObject.put("metadata", setkeys);
        } catch (JSONException e) {
            LOG.f(TAG, "JSON PARSER Exception.");
            throw new SyncException(Exceptions.CODE.JSON);
        }

        try {
            // The metadata part is added before the file part, and the part names must stay
            // "metadata" and "file".
            ContentBody meta_bd = new StringBody(jsonObject.toString(), "application/json", Charset.forName("UTF-8"));
            mp.addPart("metadata", meta_bd);
            // Only one source is used: localPath when isFile is true, fileBody otherwise. The
            // other argument is ignored.
            if (isFile) {
                ContentBody file_bd = new FileBody(new File(localPath), fileName, "application/octet-stream", "binary");
                mp.addPart("file", file_bd);
            } else {
                ContentBody file_bd = new ByteArrayBody(fileBody, "application/octet-stream", fileName);
                mp.addPart("file", file_bd);
            }
        } catch (UnsupportedEncodingException e) {
            LOG.f(TAG, "UnsupportedEncodingException");
            throw new SyncException(Exceptions.CODE.HTTP);
        }


        // Records the API code before the request. The same code is passed to handleRequest.
        mCloudServiceManager.setLastApi(API.ORS.UPLOAD);

        handleRequest(REQUEST_TYPE.REQUEST_POST_MULTIPART, Url.toString(), mORSMetaResponse, mp, API.ORS.UPLOAD);

        return mORSMetaResponse;
    }


    /**
     * Downloads the object at path into memory (isBuffer) or into localPath. The response is
     * rewritten as rcode 0 only when the body arrives as a file stream. Otherwise it holds
     * whatever handleRequest stored.
     */
    public ORSResponse downloadFile(String path, String localPath, boolean isBuffer) throws SyncException, IOException {

        NetworkResponse nResponse;

        String url = mCloudServiceManager.getAuthManager().getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }

        StringBuilder Url = new StringBuilder(url);
        Url.append("/ors").append(path)
                .append("?action=download")
                .append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        UriTool.addUriParameter(Url, "ctid", mCloudServiceManager.getCtid());

        try {
            mCloudServiceManager.setLastApi(API.ORS.DOWNLOAD);

            nResponse = handleRequest(REQUEST_TYPE.REQUEST_GET_FILE, Url.toString(), mORSMetaResponse, API.ORS.DOWNLOAD);
            if (nResponse.isFileStream()) {
                try {
                    // Clears the shared response so no field from an earlier call survives next to
                    // the rcode set below.
                    mORSMetaResponse.clear();
                    if (isBuffer) {
                        InputStream is = nResponse.getFileInStream();
                        byte[] fbuf = FileTool.getByteArr(is);
                        setBuffer(fbuf);
                    } else {
                        FileTool.writeToFile(nResponse.getFileInStream(), localPath);
                    }
                    // The body was file content, not JSON, so a success response {"rcode":0} is
                    // built locally.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("rcode", 0);
                    mORSMetaResponse.fromJSON(jsonObject.toString());
                } catch (IOException e) {
                    LOG.f(TAG, "IOException occured while Http Request, caused by : "
                            + e.getMessage());
                    throw e;
                } catch (JSONException e) {
                    LOG.f(TAG, "JSON PARSER Exception");
                    // Wrapped so callers see a single IOException type for any failure while
                    // saving the content.
                    throw new IOException(e);
                }
            }
        } catch (SyncException e) {
            if (e.getmExceptionCode() == Exceptions.CODE.IO_ERROR) {
                throw new IOException();
            } else {
                throw new SyncException(Exceptions.CODE.IO_ERROR);
            }
        }

        return mORSMetaResponse;
    }

    /**
     * @return the FileBuffer
     */
    public byte[] getBuffer() {
        return mFileBuffer;
    }

    /**
     * @param buffer the FileBuffer to set
     */
    private void setBuffer(byte[] buffer) {
        mFileBuffer = buffer;
    }


    /**
     * This method implements the Service API :<br>
     * <b>"create folder"</b>.
     *
     * @param recordORSList is the list of RecordORSItem holding the metadata of the folder.
     * @param path      is a directory path that the file or directory exists on cloud.
     * @param folderName is a new folder name.
     * @param timestamp is a timestamp
     * @return the ORSMetaResponse.
     * @throws SyncException is thrown when there is no base URL or the metadata could not be built.
     */
    public ORSResponse createFolder(List<RecordORSItem> recordORSList, String path, String folderName, String timestamp)
            throws SyncException {

        String url = mCloudServiceManager.getAuthManager().getBaseUrl();
        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }

        StringBuilder Url = new StringBuilder(url);
        Url.append("/ors").append(path)
                .append("?action=create")
                .append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid))
                .append("&folder_name=").append(folderName)
                .append("&timestamp=").append(timestamp);
        UriTool.addUriParameter(Url, "ctid", mCloudServiceManager.getCtid());

        Iterator<RecordORSItem> recordItemObjects = recordORSList.iterator();
        JSONArray setkeys = new JSONArray();
        RecordORSItem recordItem;
        LOG.i(TAG, "RecordDataItem Size = " + recordORSList.size());
        JSONObject jsonObject = new JSONObject();
        try {
            while (recordItemObjects.hasNext()) {
                recordItem = recordItemObjects.next();
                JSONObject json_metadata = (JSONObject) recordItem.toJSON();
                setkeys.put(json_metadata);
            }
            jsonObject.put("metadata", setkeys);
        } catch (JSONException e) {
            LOG.f(TAG, "JSON PARSER Exception");
            throw new SyncException(Exceptions.CODE.JSON);
        }

        mCloudServiceManager.setLastApi(API.ORS.CREATE);

        // The metadata JSON is sent as a string body, not as multipart.
        handleRequest(REQUEST_TYPE.REQUEST_POST, Url.toString(), mORSMetaResponse, jsonObject.toString(), API.ORS.CREATE);

        return mORSMetaResponse;
    }

    /**
     * This method implements the Service API :<br>
     * <b>"delete file"</b>.
     *
     * @param path is a directory path that the file or directory exists on cloud.
     * @return the ORSMetaResponse.
     * @throws SyncException is thrown when there is no base URL or the request fails.
     */
    public ORSResponse deleteFile(String path) throws SyncException {

        String url = mCloudServiceManager.getAuthManager().getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }

        StringBuilder Url = new StringBuilder(url);
        Url.append("/ors").append(path)
                .append("?action=delete")
                .append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        UriTool.addUriParameter(Url, "ctid", mCloudServiceManager.getCtid());

        mCloudServiceManager.setLastApi(API.ORS.DELETE);

        // No body is sent; the path alone names the target.
        handleRequest(REQUEST_TYPE.REQUEST_POST, Url.toString(), mORSMetaResponse, API.ORS.DELETE);

        return mORSMetaResponse;
    }

    /**
     * This method implements the Service API :<br>
     * <b>"get metadata"</b>.
     *
     * @param path is a directory path that the file or directory exists on cloud.
     * @param key  is an optional key added to the request.
     * @return the ORSMetaResponse.
     * @throws SyncException is thrown when there is no base URL or the request fails.
     */
    public ORSResponse getMetadata(String path, String key) throws SyncException {

        String url = mCloudServiceManager.getAuthManager().getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.CODE.AUTHENTICATION);
        }

        StringBuilder Url = new StringBuilder(url);
        Url.append("/ors").append(path)
                .append("?action=get")
                .append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        UriTool.addUriParameter(Url, "ctid", mCloudServiceManager.getCtid());

       // The key goes after ctid and is added only when non-null.
       if (key != null) {
            Url.append("&key=").append(key);
        }

        mCloudServiceManager.setLastApi(API.ORS.GET);

        handleRequest(REQUEST_TYPE.REQUEST_GET_META, Url.toString(), mORSMetaResponse, API.ORS.GET);

        return mORSMetaResponse;
    }

    @Override
    public String getUserAgent() {
        return USER_AGENT;
    }

    @Override
    public void addHeaderForApi(HttpUriRequest request) {
        // Every request built through this helper carries the x-sc-appid header.
        request.addHeader(APP_ID_HEADER, APP_ID);

    }
}
