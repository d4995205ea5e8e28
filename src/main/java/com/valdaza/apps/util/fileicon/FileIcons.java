/*
 * Maps a file or folder to the location of its icon image. Files go through FileType's extension
 * lists first and fall back to the platform MIME table, keyed by broad image, video or audio type;
 * anything unmatched gets the plain file icon. Folders get a colored folder image chosen by the
 * folder's own name, with separate checks for the system directory and the SD card root.
 */
package com.valdaza.apps.util.fileicon;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public final class FileIcons {

	public static String getIconForFile(File file) {
		// Directories reached from this entry point always use the gray folder set.
		FolderColor color = FolderColor.Gray;
		String path;
		if (file.isDirectory()) {
			path = getFolderIconUrl(file.getAbsolutePath(), color);
		} else {
			path = getIconForPath(file.getAbsolutePath());
		}
		return path;
	}

	public static String getIconForPath(String path) {
		// With no separator, lastIndexOf gives -1, so the whole string is taken as the name.
		String name = path.substring(path.lastIndexOf(File.separator) + 1);
		String ext = FileExtensions.getExtension(name).toLowerCase();
		String url;
		FileType fileType = FileType.fromFileName(name);
		// A null type means no list holds the extension, so the MIME table decides: an extension
		// in no list whose MIME type starts with video/ gets VIDEO, and one with no MIME type gets
		// NORMAL.
		if (fileType == null) {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (!TextUtils.isEmpty(mimeType)) {
				if (mimeType.startsWith("image/")) {
					url = FileIconConstants.IMAGE;
				} else if (mimeType.startsWith("video/")) {
					url = FileIconConstants.VIDEO;
				} else if (mimeType.startsWith("audio/")) {
					url = FileIconConstants.MUSIC;
				} else {
					url = FileIconConstants.NORMAL;
				}
			} else {
				url = FileIconConstants.NORMAL;
			}
		} else {
			switch (fileType) {
			case Audio:
				url = FileIconConstants.MUSIC;
				break;
			case Video:
				url = FileIconConstants.VIDEO;
				break;
			case Image:
				url = FileIconConstants.IMAGE;
				break;
			case Text:
				url = FileIconConstants.TXT;
				break;
			case Spreadsheet:
				url = FileIconConstants.XLS;
				break;
			case Zip:
				url = FileIconConstants.ZIP;
				break;
			// Jar and Archive share one image; apk and jar names never reach Archive here, because
			// fromFileName returns the earlier AndroidApp and Jar constants first.
			case Archive:
			case Jar:
				url = FileIconConstants.ARCHIVE;
				break;
			case Tar:
				url = FileIconConstants.TAR;
				break;
			case Word:
				url = FileIconConstants.DOC;
				break;
			case Pdf:
				url = FileIconConstants.PDF;
				break;
			case Database:
				url = FileIconConstants.DATABASE;
				break;
			case ShellScript:
				url = FileIconConstants.SHSCRIPT;
				break;
			case Script:
				url = FileIconConstants.SCRIPT;
				break;
			case System:
				url = FileIconConstants.SYSTEM;
				break;
			case Rar:
				url = FileIconConstants.RAR;
				break;
			case AndroidApp:
				url = FileIconConstants.APK;
				break;
			case Font:
				url = FileIconConstants.FONT;
				break;
			case Web:
				url = FileIconConstants.WEB;
				break;
			default: {
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				if (!TextUtils.isEmpty(mimeType)) {
					if (mimeType.startsWith("image/")) {
						url = FileIconConstants.IMAGE;
					} else if (mimeType.startsWith("video/")) {
						url = FileIconConstants.VIDEO;
					} else if (mimeType.startsWith("audio/")) {
						url = FileIconConstants.MUSIC;
					} else {
						url = FileIconConstants.NORMAL;
					}
				} else {
					url = FileIconConstants.NORMAL;
				}
				break;
			}
			}
		}
		return url;
	}

	public static String getFolderIconUrl(String fullPath, FolderColor color) {
		String baseUrl;
		// A null color throws NullPointerException here, as switching on a null enum does.
		switch (color) {
		case Gray:
			baseUrl = FileIconConstants.FOLDER_GRAY_PATH;
			break;
		case Black:
			baseUrl = FileIconConstants.FOLDER_BLACK_PATH;
			break;
		case Yellow:
			baseUrl = FileIconConstants.FOLDER_YELLOW_PATH;
			break;
		default:
			baseUrl = FileIconConstants.FOLDER_GRAY_PATH;
		}

		// Matching is by the folder's own name alone, so a folder with one of these names gets its
		// icon wherever it sits.
		String folderName = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
		String url;
		if (folderName.equals(StorageFolders.CAMERA_DIR)
				|| folderName.equals(StorageFolders.PICTURES_DIR))
			url = baseUrl + FileIconConstants.FOLDER_PHOTOS;
		else if (folderName.equals(StorageFolders.DOCUMENTS_DIR))
			url = baseUrl + FileIconConstants.FOLDER_DOCUMENTS;
		else if (folderName.equals(StorageFolders.DOWNLOAD_DIR))
			url = baseUrl + FileIconConstants.FOLDER_DOWNLOAD;
		else if (folderName.equals(StorageFolders.MOVIES_DIR))
			url = baseUrl + FileIconConstants.FOLDER_MOVIES;
		else if (folderName.equals(StorageFolders.MUSIC_DIR) || folderName.equals(StorageFolders.RINGTONES_DIR)
				|| folderName.equals(StorageFolders.NOTIFICATIONS_DIR) || folderName.equals(StorageFolders.ALARMS_DIR))
			url = baseUrl + FileIconConstants.FOLDER_MUSIC;
		else if (fullPath.equals(StorageFolders.SYSTEM_DIR.getAbsolutePath()))
			url = baseUrl + FileIconConstants.FOLDER_SYSTEM;
		else {
			File externalDir = StorageFolders.getSdcardDirectory();
			if (externalDir != null && externalDir.getAbsolutePath().equals(fullPath)) {
				// The SD card icon is a complete path, so the chosen color is ignored for it.
				url = FileIconConstants.SDCARD;
			} else
				url = baseUrl + FileIconConstants.FOLDER_NORMAL;
		}
		return url;
	}
}
