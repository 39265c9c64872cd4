/*
 * Keeps a list of strings mirrored, one value per line, in an append-only file named by the given
 * name inside a folder under the app's files directory. The private constructor, reached only
 * through create, loads the file's earlier non-blank lines and opens one shared writer. add writes
 * and flushes each value before storing it, and clear closes that writer, deletes the file and
 * reopens it. Only add(String) and clear touch the file.
 */
package com.samsung.android.scloud.framework.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSavedList extends ArrayList<String>{
	/**
	 * This class save data to file when each add method

	 */
	private static final String TAG = "FileSavedList";
	private static final long serialVersionUID = 1L;
	private File processedKeyFile;
	private FileWriter fw;
	private static FileSavedList INSTANCE = null;

	public static FileSavedList create(Context context,
			String name) {
		// The first call fixes the file; later calls get the same list whatever context or name
		// they pass.
		if (INSTANCE == null) {
			INSTANCE = new FileSavedList(context, name);
		}
		return INSTANCE;

	}

	private FileSavedList(Context context, String name) {
		File folder = new File(context.getFilesDir() + "/"
				+ "FileSavedList/");
		if (!folder.exists()) {
			boolean isDirectoryMade = folder.mkdir();
			LOG.i(TAG, "isDirectoryMade : " + isDirectoryMade);
		}
		processedKeyFile = new File(context.getFilesDir() + "/"
				+ "FileSavedList/" + name);
		LOG.i(TAG, "create : " + context.getFilesDir() + "/" + name
				+ ", " + processedKeyFile.exists() + ", "
				+ processedKeyFile.length());
		BufferedReader br = null;
		try {
			// Lines are trimmed and blank ones skipped, so a stored " a " comes back as "a".
			if (processedKeyFile.exists() && processedKeyFile.length() > 0) {
				List<String> prev = new ArrayList<String>();
				String temp;

				br = new BufferedReader(new FileReader(processedKeyFile));
				while ((temp = br.readLine()) != null) {

					temp= temp.trim();
					if(temp.isEmpty()==false){
					LOG.i(TAG, "read : " + temp);
					prev.add(temp);
					}

				}
				this.addAll(prev);
				LOG.i(TAG, "Add prev data : " + prev.size());
			}
			
			// Append mode keeps the loaded lines and puts new adds after them.
			fw = new FileWriter(processedKeyFile, true);
		} catch (IOException e) {
			e.printStackTrace();
			LOG.e(TAG, "FileSavedList err", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean add(String object) {
		try {
			// A writer that could not be opened when the list was made is opened here.
			if (fw == null)
				fw = new FileWriter(processedKeyFile, true);
			fw.write(object + "\n");
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
			LOG.e(TAG, "FileSavedList err", e);
		}
		// The value is kept in memory even when the file write failed.
		return super.add(object);
	}

	@Override
	public void clear() {
		try {
			if (fw != null)
				fw.close();
			LOG.i(TAG, "clear this : " + processedKeyFile.exists()
					+ ", " + processedKeyFile.delete());
			// After the delete, append mode creates a new empty file for later adds.
			fw = new FileWriter(processedKeyFile, true);
		} catch (IOException e) {
			e.printStackTrace();
			LOG.e(TAG, "FileSavedList err", e);
		}
		super.clear();
	}
}
