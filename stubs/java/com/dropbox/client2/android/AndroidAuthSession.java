/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2) with only the members this app calls.
 * It talks to no server: the "remote" is a folder on this machine (Java system property
 * dropbox.stub.dir, default <java.io.tmpdir>/dropbox-stub) and sign-in hands out a random token
 * pair. It exists because the SDK is not served by any package registry and the Dropbox API v1
 * it was written for is retired.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;

import java.security.SecureRandom;

/**
 * Sign-in without a server: startAuthentication prepares a fresh random token pair and marks the
 * session authenticated, finishAuthentication links the session with that pair, unlink clears it.
 */
public class AndroidAuthSession implements Session {

	private static final SecureRandom RANDOM = new SecureRandom();

	private AccessTokenPair mAccessTokenPair;
	private AccessTokenPair mPendingTokenPair;

	/**
	 * A null pair gives a session that is not linked.
	 */
	public AndroidAuthSession(AccessTokenPair accessTokenPair) {
		// Takes only the token pair, where the SDK's constructor also takes the app key pair and
		// the access type.
		mAccessTokenPair = accessTokenPair;
	}

	/**
	 * The real SDK opens the Dropbox login screen here. The stand-in only prepares the token pair
	 * that finishAuthentication will link; the context is not used.
	 */
	public synchronized void startAuthentication(Context context) {
		mPendingTokenPair = new AccessTokenPair(randomToken(), randomToken());
	}

	/**
	 * True as soon as startAuthentication has run, whereas the SDK reports what its login screen
	 * returned.
	 */
	public synchronized boolean authenticationSuccessful() {
		return mPendingTokenPair != null;
	}

	public synchronized void finishAuthentication() throws IllegalStateException {
		if (mPendingTokenPair == null) {
			throw new IllegalStateException("Authentication was not started or already finished.");
		}
		mAccessTokenPair = mPendingTokenPair;
		mPendingTokenPair = null;
	}

	public synchronized AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	public synchronized void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public synchronized boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public synchronized void unlink() {
		mAccessTokenPair = null;
	}

	private static String randomToken() {
		byte[] bytes = new byte[8];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
