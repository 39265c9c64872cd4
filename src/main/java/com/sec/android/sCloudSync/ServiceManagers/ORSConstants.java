/*
 * Path, action and file parameter pieces for the object storage API. Also holds the Accept header
 * pair that handleRequest sends for a GET_META request, and numeric error codes for folders and
 * files.
 */
package com.sec.android.sCloudSync.ServiceManagers;

public interface ORSConstants {

    public static final String ORS = "/ors";
    public static final String CREATE_FOLDER = "?action=create";
    public static final String DELETE_FILE = "?action=delete";
    public static final String DOWNLOAD_FILE = "?action=download";
    public static final String UPLOAD_FILE = "?action=upload";
    public static final String GETMETADATA = "?action=get";
    public static final String FILE_NAME = "&file_name=";
    public static final String FOLDER_NAME = "&folder_name=";
    public static final String FILE_TIMESTAMP = "&timestamp=";
    public static final String BOUNDARY = "AaB03x";
    public static final String METADATA = "metadata";
    public static final String METADATA_HEADER_NAME = "Accept";
    public static final String METADATA_HEADER_VALUE = "application/json";
    
    /**
     * Codes in the 32xxx range name not-found cases, and 31000 names a folder that already exists.
     */
    public interface ERROR {
        public static final int FOLDER_NOT_EXISTS = 32000;
        public static final int FILE_NOT_EXISTS = 32002;
        public static final int RESOURCE_NOT_EXISTS = 32006;
        public static final int FOLDER_ALREADY_EXISTS = 31000;
    }

}
