/*
 * FileBrowser keeps one mutable list that loadDirectory refills and the ArrayAdapter displays, so
 * calling notifyDataSetChanged is all that is needed to refresh the view. The old listing is
 * cleared only after the new directory has been read.
 */
package com.lorleza.troviamoci;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a directory the way ActivityNewFileDialog does: the parent entry, then the folders, then
 * the files with one of the given extensions, by name or newest first. The adapter shows the names.
 */
public class FileBrowser {

	public ArrayList<FileEntry> entries = new ArrayList<>();
	public ArrayAdapter<FileEntry> adapter;
	private final boolean showHidden;

	public FileBrowser(Activity activity, boolean showHidden) {
		this.showHidden = showHidden;
		adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, entries);
	}

	/**
	 * Fills entries with the content of path. Returns false, and keeps the old listing, when
	 * path can't be listed.
	 */
	public boolean loadDirectory(String path, String[] extensions, ActivityNewFileDialog.SortOrder sortOrder) {
		// listFiles returns null for a missing path or for a plain file, and the call then ends
		// before entries is touched.
		File[] files = path == null ? null : new File(path).listFiles();
		if (files == null) return false;

		List<FileEntry> dirs = new ArrayList<>();
		List<FileEntry> goodFiles = new ArrayList<>();

		for (File file : files) {
			if (file.isDirectory()) {
				if (!file.getAbsolutePath().equals(AgpsApplication.homePath)) // skip Home folder
					dirs.add(new FileEntry(file.getName(), path, file.lastModified(), true, 0L, showHidden));
			} else if (isGoodFormat(file.getName(), extensions)) {
				goodFiles.add(new FileEntry(file.getName(), path, file.lastModified(), false, file.length(), showHidden));
			}
		}

		Comparator<FileEntry> order;
		if (sortOrder == ActivityNewFileDialog.SortOrder.byName) {
			order = new Comparator<FileEntry>() {
				public int compare(FileEntry a, FileEntry b) {
					return a.name.compareTo(b.name);
				}
			};
		} else {
			order = new Comparator<FileEntry>() {
				public int compare(FileEntry a, FileEntry b) {
					// Equal dates compare as 0, and Collections.sort is stable, so both tied
					// entries are kept.
					return b.date.compareTo(a.date); // newest first
				}
			};
		}
		Collections.sort(dirs, order);
		Collections.sort(goodFiles, order);

		entries.clear();
		// No up entry is added at the home folder, at the storage root, or at "/" (whose name is
		// empty), so browsing can't climb above these from there.
		if (!path.equals(AgpsApplication.homePath)
				&& !path.equals(AgpsApplication.externalStoragePath)
				&& !MainActivity.getFileName(path).equals("")) {
			// The up entry keeps the current path as its directory, with date and size set to 0.
			entries.add(new FileEntry("\u2934", path, 0L, true, 0L, showHidden));
		}
		entries.addAll(dirs);
		entries.addAll(goodFiles);
		adapter.notifyDataSetChanged();
		return true;
	}

	private static boolean isGoodFormat(String fileName, String[] extensions) {
		if (extensions == null) return true;
		for (String extension : extensions) {
			// The match ignores case, so UP.GPX passes a "gpx" filter; a null filter lets every
			// file through.
			if (fileName.toLowerCase().endsWith(extension.toLowerCase())) return true;
		}
		return false;
	}
}
