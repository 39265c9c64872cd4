/*
 * Holds one HTTP result: a status code plus either a JSON body string or an unread input stream
 * for a binary file.
 */
package com.sec.android.sCloudSync.NetworkUtils;

import java.io.InputStream;

public final class NetworkResponse {

	private int mStatus;
	private String mBody;
	private InputStream mFile;
	
	/**
	 * Resets all three fields so a reused instance keeps nothing from the previous request.
	 */
	public void clear(){
		mStatus = 0;
		mBody = null;
		mFile = null;
	}
	
	public boolean isFileStream() {
		return ((mFile != null) ? true : false);
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}
	public void setBody(String body) {
		mBody = body;
	}
	public void setFileInStream(InputStream file) {
		mFile = file;
	}
	public int getStatus(){
		return mStatus;
	}
	public String getBody(){
		return mBody;
	}
	public InputStream getFileInStream() {
		return mFile;
	}
}
