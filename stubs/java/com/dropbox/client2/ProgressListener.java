/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2) with only the members this app calls.
 * It talks to no server: the "remote" is a folder on this machine (Java system property
 * dropbox.stub.dir, default <java.io.tmpdir>/dropbox-stub) and sign-in hands out a random token
 * pair. It exists because the SDK is not served by any package registry and the Dropbox API v1
 * it was written for is retired.
 */
package com.dropbox.client2;

/**
 * Told how many bytes of an upload are written so far.
 */
public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);

	/**
	 * The least time in milliseconds between two onProgress calls; the last call, when the upload
	 * is complete, always comes.
	 */
	public long progressInterval() {
		return 500;
	}
}
