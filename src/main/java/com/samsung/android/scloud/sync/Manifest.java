/*
 * Holds the read and write permission name strings for the sync package.
 */
package com.samsung.android.scloud.sync;

public final class Manifest {

	public static final class permission {
		public static final String READ = "com.samsung.android.scloud.sync.permission.READ";
		public static final String WRITE = "com.samsung.android.scloud.sync.permission.WRITE";
	}
}
