/*
 * A plain data holder for one listing row, filled by FileBrowser. The boxed date is compared with
 * compareTo when the rows are sorted.
 */
package com.lorleza.troviamoci;

import java.util.Locale;

/**
 * One row of a directory listing: a file or folder named name inside directory.
 */
public class FileEntry {

	public String name;
	public String directory;
	public Long date;
	public boolean isDirectory;
	public Long size;
	public boolean showHidden;

	public FileEntry(String name, String directory, Long date, boolean isDirectory, Long size, boolean showHidden) {
		this.name = name;
		this.directory = directory;
		this.date = date;
		this.isDirectory = isDirectory;
		this.size = size;
		this.showHidden = showHidden;
	}

	public String getPath() {
		// For example, directory "/a" and name "b.gpx" give "/a/b.gpx"; for the up entry this is
		// the current folder plus the arrow.
		return directory + "/" + name;
	}

	/**
	 * A readable size: bytes below 1 KB, then KB and MB with one decimal.
	 */
	public static String formatSize(long size) {
		if (size < 1024)
			return size + " B";
		if (size < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", size / 1024.0);
		return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
	}

	/**
	 * The adapter of FileBrowser shows the name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
