/*
 * Copies bytes between a stream and a file, routing every write through a CountingOutputStream so
 * the listener hears progress against size. The first writeToFile fills a file it creates, parent
 * folders included; the second sends a file into the caller's stream. Both loop through copy.
 */
package com.samsung.android.scloud.framework.util;

import com.samsung.android.scloud.framework.network.CountingOutputStream;
import com.samsung.android.scloud.framework.network.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams to and from files, reporting progress against the given size.
 */
public class FileTool {

	public static void writeToFile(InputStream in, long size, String path, NetworkUtil.PDMProgressListener listener)
			throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		// The mkdirs result is not checked; if the folders can't be made, the FileOutputStream
		// below throws.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = new CountingOutputStream(size, new FileOutputStream(file), listener);
		try {
			copy(in, out);
		} finally {
			// in is not closed here; the caller owns it.
			out.close();
		}
	}

	public static void writeToFile(String path, long size, OutputStream out, NetworkUtil.PDMProgressListener listener)
			throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			copy(in, new CountingOutputStream(size, out, listener));
		} finally {
			// Only the file stream is closed; out belongs to the caller and stays open.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// The flush matters for the second writeToFile, which never closes out.
		out.flush();
	}
}
