/*
 * Sets the shared static paths once per process, in onCreate, before any activity runs.
 * MainActivity, FileBrowser and the tests then read homePath, externalStoragePath and
 * photoDirectory directly.
 */
package com.lorleza.troviamoci;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application: finds the external storage and the app's own folders before any screen starts.
 */
public class AgpsApplication extends Application {

	/**
	 * The app's own folder inside the external storage; the GPX archive lists it.
	 */
	public static String homePath;
	public static String externalStoragePath;
	/**
	 * The page that P2_ScreenSlidePagerActivity's adapter is creating, read by SlideFragment.
	 */
	public static int slidePosition;

	@Override
	public void onCreate() {
		super.onCreate();
		externalStoragePath = Environment.getExternalStorageDirectory().getPath();
		homePath = externalStoragePath + "/Troviamoci";
		MainActivity.photoDirectory = new File(homePath, "Photo");
		// mkdirs also creates the home folder as Photo's parent; its false result when the folders
		// already exist is ignored.
		MainActivity.photoDirectory.mkdirs();
	}
}
