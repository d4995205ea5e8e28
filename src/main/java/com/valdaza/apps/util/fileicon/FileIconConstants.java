/*
 * Builds the icon locations used by FileIcons: a base location, one directory for file icons and
 * one per folder color, then full file-icon paths. Folder icon names are bare file names, joined
 * at run time to whichever color directory FileIcons picks, so each folder image is looked up once
 * per color.
 */
package com.valdaza.apps.util.fileicon;

public final class FileIconConstants {

	public static final String ICONS_PATH_URI = "http://icons.example/android/apps/images/file_icons/";
	public static final String FILES_PATH = ICONS_PATH_URI + "files/";
	public static final String FOLDER_GRAY_PATH = ICONS_PATH_URI + "folder_gray/";
	public static final String FOLDER_BLACK_PATH = ICONS_PATH_URI + "folder_black/";
	public static final String FOLDER_YELLOW_PATH = ICONS_PATH_URI + "folder_yellow/";

	public static final String PDF = FILES_PATH + "file_pdf.png";
	public static final String ARCHIVE = FILES_PATH + "file_archive.png";
	public static final String RAR = FILES_PATH + "file_rar.png";
	public static final String APK = FILES_PATH + "file_apk.png";
	public static final String DOC = FILES_PATH + "file_msword.png";
	public static final String DATABASE = FILES_PATH + "file_database.png";
	public static final String ZIP = FILES_PATH + "file_zip.png";
	public static final String FONT = FILES_PATH + "file_font.png";
	/**
	 * SHSCRIPT and SCRIPT point to the same image.
	 */
	public static final String SHSCRIPT = FILES_PATH + "file_script.png";
	public static final String WEB = FILES_PATH + "file_web.png";
	public static final String SYSTEM = FILES_PATH + "file_system.png";
	public static final String TAR = FILES_PATH + "file_tar.png";
	public static final String TXT = FILES_PATH + "file_txt.png";
	public static final String IMAGE = FILES_PATH + "file_image.png";
	public static final String XLS = FILES_PATH + "file_msxls.png";
	public static final String MUSIC = FILES_PATH + "file_music.png";
	public static final String VIDEO = FILES_PATH + "file_video.png";
	public static final String SCRIPT = FILES_PATH + "file_script.png";
	public static final String NORMAL = FILES_PATH + "file_normal.png";
	/**
	 * Unlike the folder entries, the SD card icon is a full path under the files directory, so no
	 * folder color applies to it.
	 */
	public static final String SDCARD = FILES_PATH + "sdcard.png";

	/**
	 * These names carry no directory; getFolderIconUrl prepends FOLDER_GRAY_PATH,
	 * FOLDER_BLACK_PATH or FOLDER_YELLOW_PATH.
	 */
	public static final String FOLDER_PHOTOS = "folder_photos.png";
	public static final String FOLDER_DOCUMENTS = "folder_documents.png";
	public static final String FOLDER_DOWNLOAD = "folder_download.png";
	public static final String FOLDER_MOVIES = "folder_movies.png";
	public static final String FOLDER_MUSIC = "folder_music.png";
	public static final String FOLDER_SYSTEM = "folder_system.png";
	public static final String FOLDER_NORMAL = "folder_normal.png";
}
