/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2) with only the members this app calls.
 * It talks to no server: the "remote" is a folder on this machine (Java system property
 * dropbox.stub.dir, default <java.io.tmpdir>/dropbox-stub) and sign-in hands out a random token
 * pair. It exists because the SDK is not served by any package registry and the Dropbox API v1
 * it was written for is retired.
 */
package com.dropbox.client2.session;

/**
 * A key and its secret.
 */
public abstract class TokenPair {

	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		if (key == null || secret == null) {
			throw new IllegalArgumentException("key and secret must not be null");
		}
		this.key = key;
		this.secret = secret;
	}
}
