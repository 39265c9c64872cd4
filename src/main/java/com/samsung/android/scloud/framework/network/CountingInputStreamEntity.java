/*
 * Sends an input stream as an HTTP request body while reporting progress: writeTo gives the
 * superclass a CountingOutputStream around the real output, so every byte HttpClient copies out
 * passes through it on the way to the connection.
 */
package com.samsung.android.scloud.framework.network;

import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An InputStreamEntity that reports the bytes written out to the listener.
 */
public class CountingInputStreamEntity extends InputStreamEntity {

	private final NetworkUtil.PDMProgressListener listener;
	/**
	 * The same total handed to InputStreamEntity, passed on as the size that progress is counted
	 * against.
	 */
	private final long length;

	public CountingInputStreamEntity(InputStream instream, long length, NetworkUtil.PDMProgressListener listener) {
		super(instream, length);
		this.listener = listener;
		this.length = length;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(length, outstream, listener));
	}
}
