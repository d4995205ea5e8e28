/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2) with only the members this app calls.
 * It talks to no server: the "remote" is a folder on this machine (Java system property
 * dropbox.stub.dir, default <java.io.tmpdir>/dropbox-stub) and sign-in hands out a random token
 * pair. It exists because the SDK is not served by any package registry and the Dropbox API v1
 * it was written for is retired.
 */
package com.dropbox.client2.exception;

/**
 * An error answer from the server. The stand-in gives 403 for a path that would lead out of its
 * folder.
 */
public class DropboxServerException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;

	public static class Error {
		public String error;
		public String userError;
	}

	public int error;
	public Error body;

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
		// The body is filled from the message here, whereas the SDK reads it from the server's
		// answer.
		body = new Error();
		body.error = message;
	}
}
