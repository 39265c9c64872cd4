/*
 * Forwards writes to the wrapped stream and, after each one, reports the running byte count with
 * the fixed total to the listener.
 */
package com.samsung.android.scloud.framework.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
	
	private final NetworkUtil.PDMProgressListener listener;
	/**
	 * Holds the cumulative bytes written. It is increased only after out.write returns, so a write
	 * that throws is not counted.
	 */
	private long transferred;
	private long total;

	public CountingOutputStream(final long total, final OutputStream out, final NetworkUtil.PDMProgressListener listener) {
		super(out);
		this.listener = listener;
		this.transferred = 0;
		this.total = total;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		out.write(b, off, len);
		transferred += len;
		this.listener.transferred(transferred, total);
	}

	@Override
	public void write(final int b) throws IOException {
		out.write(b);
		transferred++;
		this.listener.transferred(transferred, total);
	}
}
