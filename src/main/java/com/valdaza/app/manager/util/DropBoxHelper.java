/*
 * Stores a Dropbox access token pair in private shared preferences and keeps an API session in
 * step with it. storeKeys and logOut write or remove the pair, and buildSession and isLinked read
 * it back through getStoredKeys. getApi returns null until setDropBoxApi is called, and until then
 * isLinked answers from the stored keys alone.
 */
package com.valdaza.app.manager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;

/**
 * Holds the app's Dropbox API and keeps its access token pair in the "prefs" file under
 * ACCESS_KEY and ACCESS_SECRET. AppManagerPreferences.onResume writes those same names directly,
 * so the file and key names here must not change.
 */
public class DropBoxHelper {

	private static final String PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	private final Context mContext;
	private DropboxAPI<AndroidAuthSession> mApi;

	public DropBoxHelper(Context context) {
		mContext = context;
	}

	/**
	 * A session linked with the stored token pair, or an unlinked one when none is stored.
	 */
	public AndroidAuthSession buildSession() {
		return new AndroidAuthSession(getStoredKeys());
	}

	public void setDropBoxApi(DropboxAPI<AndroidAuthSession> api) {
		mApi = api;
	}

	public DropboxAPI<AndroidAuthSession> getApi() {
		return mApi;
	}

	/**
	 * Re-reads the stored keys and links or unlinks the session to match, so that a login or
	 * logout made through another instance (the preferences screen has its own) counts here too,
	 * for uploads as well.
	 */
	public boolean isLinked() {
		AccessTokenPair tokens = getStoredKeys();
		if (mApi == null) {
			// With no API yet, linked simply means both halves are stored, and nothing is changed.
			return tokens != null;
		}
		AndroidAuthSession session = mApi.getSession();
		if (tokens != null) {
			session.setAccessTokenPair(tokens);
		} else if (session.isLinked()) {
			session.unlink();
		}
		return session.isLinked();
	}

	public void logOut() {
		if (mApi != null) {
			mApi.getSession().unlink();
		}
		// The pair is removed even when no API was set, so a later isLinked reports false either
		// way.
		SharedPreferences.Editor edit = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		edit.remove(ACCESS_KEY_NAME);
		edit.remove(ACCESS_SECRET_NAME);
		// commit writes before returning, so a check made right after already sees the keys gone.
		edit.commit();
	}

	public void storeKeys(String key, String secret) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		edit.commit();
	}

	private AccessTokenPair getStoredKeys() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		// Either half missing reads as no pair, so a partly removed store counts as logged out.
		if (key == null || secret == null) {
			return null;
		}
		return new AccessTokenPair(key, secret);
	}
}
