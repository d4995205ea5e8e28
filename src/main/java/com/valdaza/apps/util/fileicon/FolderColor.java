/*
 * Selects which colored folder-icon set getFolderIconUrl uses.
 */
package com.valdaza.apps.util.fileicon;

public enum FolderColor {

	Black(),
	Yellow(),
	Gray();
	
}
