/*
 * An unchecked exception that carries an int result code, such as a PDMConstants.ResultCode value,
 * along with an optional message and cause. toString appends the code so it shows up in logs.
 */
package com.samsung.android.scloud.framework;

public class PDMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int mExceptionCode;

	public PDMException(int code) {
		super();
		mExceptionCode = code;
	}

	public PDMException(int code, String message) {
		super(message);
		mExceptionCode = code;
	}

	public PDMException(int code, Throwable tr) {
		super(tr);
		mExceptionCode = code;
	}

	public PDMException(int code, String message, Throwable tr) {
		super(message, tr);
		mExceptionCode = code;
	}

	public int getExceptionCode() {
		return mExceptionCode;
	}

	public String toString() {
		return super.toString() + ", eCode : " + mExceptionCode;
	}
}
