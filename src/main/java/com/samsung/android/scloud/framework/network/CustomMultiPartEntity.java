/*
 * Builds a multipart request body whose serialization reports upload progress. writeTo wraps the
 * destination in a CountingOutputStream. The total it passes is the length of the FileBody part
 * added under the name "file".
 */
package com.samsung.android.scloud.framework.network;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class CustomMultiPartEntity extends MultipartEntity{
	
	private final NetworkUtil.PDMProgressListener listener;
	/**
	 * Stays 0 until a matching file part is added, and the last such part wins if several are
	 * added. It covers only the file bytes, while the counter also sees boundaries and part
	 * headers, so loaded can end above total.
	 */
	private long size;
	private static final String FILE_MULTIPART = "file";
	
	public CustomMultiPartEntity(final NetworkUtil.PDMProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CustomMultiPartEntity(final HttpMultipartMode mode, final NetworkUtil.PDMProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public CustomMultiPartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset,
			final NetworkUtil.PDMProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(size, outstream, listener));
	}

	@Override
	public void addPart(final String name, final ContentBody contentBody) {
		super.addPart(name, contentBody);
		
		if(FILE_MULTIPART.equals(name) && contentBody instanceof FileBody){
			size = contentBody.getContentLength();
		}
	}
}
