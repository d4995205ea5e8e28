/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2) with only the members this app calls.
 * It talks to no server: the "remote" is a folder on this machine (Java system property
 * dropbox.stub.dir, default <java.io.tmpdir>/dropbox-stub) and sign-in hands out a random token
 * pair. It exists because the SDK is not served by any package registry and the Dropbox API v1
 * it was written for is retired.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Uploads to the stand-in folder. A remote path such as "/UltimateBackup/user_apps/com.foo.apk"
 * becomes that path under the folder.
 */
public class DropboxAPI<SESS_T extends Session> {

	/** The system property that names the folder standing in for the remote. */
	public static final String DIR_PROPERTY = "dropbox.stub.dir";

	/**
	 * An upload that has been prepared but not yet run.
	 */
	public interface UploadRequest {

		/**
		 * Returns nothing here; in the SDK, upload returns the Entry of the stored file, and
		 * UploadRequest also has abort().
		 */
		void upload() throws DropboxException;
	}

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		if (session == null) {
			throw new IllegalArgumentException("session must not be null");
		}
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/**
	 * The value of dropbox.stub.dir, or <java.io.tmpdir>/dropbox-stub when it is not set. Read at
	 * each upload.
	 */
	public static File getStubDir() {
		String dir = System.getProperty(DIR_PROPERTY);
		if (dir == null || dir.length() == 0) {
			return new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
		}
		return new File(dir);
	}

	/**
	 * The request writes exactly length bytes of the stream to path, replacing any file there,
	 * and closes the stream.
	 */
	public UploadRequest putFileOverwriteRequest(final String path, final InputStream is,
			final long length, final ProgressListener listener) throws DropboxException {
		if (path == null || is == null || length < 0) {
			throw new IllegalArgumentException("path, stream and length must be given");
		}
		return new UploadRequest() {
			public void upload() throws DropboxException {
				write(path, is, length, listener);
			}
		};
	}

	private void write(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		File part = null;
		OutputStream out = null;
		try {
			if (!mSession.isLinked()) {
				throw new DropboxUnlinkedException();
			}
			File root = getStubDir().getCanonicalFile();
			File dest = new File(root, path).getCanonicalFile();
			if (!dest.getPath().startsWith(root.getPath() + File.separator)) {
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
						"Path leads out of the stand-in folder: " + path);
			}
			File parent = dest.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Cannot create folder " + parent);
			}
			// The bytes go to a side file first, so an upload that fails leaves no half file.
			part = new File(parent, dest.getName() + ".part");
			out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			long written = 0;
			long interval = listener == null ? 0 : listener.progressInterval();
			long lastReport = System.currentTimeMillis();
			while (written < length) {
				int n = is.read(buf, 0, (int) Math.min(buf.length, length - written));
				if (n < 0) {
					throw new DropboxPartialFileException(written);
				}
				out.write(buf, 0, n);
				written += n;
				long now = System.currentTimeMillis();
				if (listener != null && written < length && now - lastReport >= interval) {
					listener.onProgress(written, length);
					lastReport = now;
				}
			}
			out.close();
			out = null;
			Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			part = null;
			if (listener != null) {
				listener.onProgress(written, length);
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		} finally {
			closeQuietly(out);
			closeQuietly(is);
			if (part != null) {
				part.delete();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
