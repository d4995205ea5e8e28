/*
 * Holds the URL, target location, size and progress of one download, and can be written into a
 * Parcel to pass it between components. Two instances count as equal when URL, local path, file
 * name and total size match; resumable, status, downloaded bytes and finished are ignored.
 */
package com.valdaza.download.util;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
	public static final Parcelable.Creator<DownloadInfo> CREATOR = new DownloadInfoCreator();
	public String url;
	public String localPath;
	public String fileName;
	public long totalBytes = -1;
	public boolean resumable;
	public int status = 0;
	public long downloadedBytes = 0;
	public boolean finished;
	
	public DownloadInfo() {
	}
	
	public DownloadInfo(String url, String localPath, String fileName) {
		// Starts with size -1, not resumable, status 0, nothing downloaded and unfinished.
		this(url, localPath, fileName, -1, false, 0, 0, false);
	} 
	
	public DownloadInfo(String url, String localPath, String fileName, 
			long totalBytes, boolean resumable, int status, long downloadedBytes, boolean finished) {
		super();
		this.url = url;
		this.localPath = localPath;
		this.fileName = fileName;
		this.totalBytes = totalBytes;
		this.resumable = resumable;
		this.status = status;
		this.downloadedBytes = downloadedBytes;
		this.finished = finished;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DownloadInfo) {
			DownloadInfo downloadInfo = (DownloadInfo) o;
			// Each string test passes when both are the same reference, including both null, or
			// when equals matches.
			if ((this.url == downloadInfo.url || this.url != null && this.url.equals(downloadInfo.url)) 
			    && (this.localPath == downloadInfo.localPath || this.localPath != null && this.localPath.equals(downloadInfo.localPath)) 
				&& (this.fileName == downloadInfo.fileName || this.fileName != null && this.fileName.equals(downloadInfo.fileName)) 
				&& (this.totalBytes == downloadInfo.totalBytes)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Mixes only the three strings. Leaving totalBytes out still gives equal objects equal
		// hashes, since equals also requires the strings to match.
		int result = 17;
		result = 31 * result + (url == null ? 0 : url.hashCode());
		result = 31 * result + (localPath == null ? 0 : localPath.hashCode());
		result = 31 * result + (fileName == null ? 0 : fileName.hashCode()) ;
		return result;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Whatever reads this Parcel back must take the values in exactly this order; booleans are
		// written as the ints 1 or 0.
		dest.writeString(url);
		dest.writeString(localPath);
		dest.writeString(fileName);
		dest.writeLong(totalBytes);
		dest.writeInt(resumable ? 1 : 0);
		dest.writeInt(status);
		dest.writeLong(downloadedBytes);
		dest.writeInt(finished ? 1 : 0);
	}
	
}
