/*
 * Defines result codes, status and service-type multipliers and server operation ids, plus helpers
 * that pack a service type, status and result code into one int message code and unpack it again.
 * PDMApp and the component handlers use the decoders to route and interpret messages.
 */
package com.samsung.android.scloud.framework;

public class PDMConstants {
	public interface ResultCode {
		public static final int EXTRACT_KEY = 1;
		public static final int SUCCESS = 301;
		public static final int DO_NOTHING = 302;
		public static final int FAIL_HTTP = 303;
		public static final int FAIL_JSON = 304;
		public static final int FAIL_AUTHENTICATION = 305;
		public static final int FAIL_USER_CANCELED = 306;
		public static final int FAIL_FILE_WRITE_ERR = 307;
		public static final int FAIL_THREAD = 308;
		public static final int FAIL_OTHER = 309;
		public static final int FAIL_RESTORE_READY = 310;
		public static final int FAIL_SERVER_STORAGE_FULL = 311;
		public static final int FAIL_FILE_IO = 312;
		public static final int FAIL_OEM_INSERT = 313;
		public static final int FAIL_OEM_GET = 314;
		public static final int FAIL_SERVER_ERR = 315;
		public static final int FAIL_IN_PROCESS = 316;
		public static final int FAIL_FROM_OEM = 317;
		public static final int FAIL_IN_TRANSACTION = 318;
		public static final int OUT_OF_MEMORY = 319;
	}

	public interface Status {
		public static final int EXTRACT_KEY = 1000;

	}

	public interface ServiceType {
		public static final int EXTRACT_KEY = 1000000;
	}

	public interface ORS_API {
		public static final int GET_TIMESTAMP = 901;
		public static final int LIST_DIRECTORY = 902;
		public static final int TRANSACTION_START = 903;
		public static final int TRANSACTION_END = 904;
		public static final int TRANSACTION_CANCEL = 905;
		public static final int UPLOAD_FILE = 906;
		public static final int DOWNLOAD_FILE = 907;
		public static final int DELETE_FOLDER = 908;
		public static final int DELETE_FILE = 909;
		public static final int UPDATE_TAG = 910;
	}

	/**
	 * For example, (2, 5, 305) packs to 2*1000000 + 5*1000 + 305 = 2005305. It decodes back only
	 * if status and rCode are below 1000 and the sum fits in an int, which holds for service types
	 * up to 2146.
	 */
	public static int makeMassageCode(int serviceType, int status, int rCode) {
		return serviceType * ServiceType.EXTRACT_KEY + status * Status.EXTRACT_KEY + rCode * ResultCode.EXTRACT_KEY;
	}

	public static int getServiceType(int messageCode) {
		return messageCode / ServiceType.EXTRACT_KEY;
	}

	public static int getStatus(int messageCode) {
		// Dropping the service-type part leaves 5305 for the example above, and dividing by 1000
		// gives the status, 5.
		return (messageCode % ServiceType.EXTRACT_KEY) / Status.EXTRACT_KEY;
	}

	public static int getRCode(int messageCode) {
		// This works because 1000000 is a multiple of 1000, so the remainder is exactly the result
		// code, 305.
		return messageCode % Status.EXTRACT_KEY;
	}
}
