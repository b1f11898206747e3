/*
 * Each screen is started for a result under its own request code, and onActivityResult shows any
 * RESULT_PATH that comes back. The static permission results and photoDirectory are shared with
 * the setup flow and with AgpsApplication. getFileName and getParentPath are string and File
 * helpers that other code uses to move between folders.
 */
package com.lorleza.troviamoci;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * The launcher: runs the setup flow while a permission is missing, opens the GPX and photo
 * archives and the GPX picker, and shows what they return.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * For the archives the request code is also sent as the REQUEST_TYPE extra; setup counts as
	 * done only when its result carries REQUEST_SETUP back as REQUEST_TYPE.
	 */
	static final int REQUEST_GPX_ARCHIVE = 1;
	static final int REQUEST_PHOTO_ARCHIVE = 2;
	static final int REQUEST_GPX_PICKER = 3;
	static final int REQUEST_SETUP = 7;

	/**
	 * The folder of the photo archive, set by AgpsApplication.
	 */
	public static File photoDirectory;
	/**
	 * The answers to the permission requests; not granted until an answer says so.
	 */
	public static int storagePermissionResult = PackageManager.PERMISSION_DENIED;
	public static int locationPermissionResult = PackageManager.PERMISSION_DENIED;

	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		statusView = findViewById(R.id.status);

		// If either permission is missing, the setup flow starts. With both granted nothing starts
		// here, and the buttons lead to every other screen.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(new Intent(this, P2_ScreenSlidePagerActivity.class), REQUEST_SETUP);
		}
	}

	public void onClickGpxArchive(View v) {
		openArchive(AgpsApplication.homePath, "gpx", REQUEST_GPX_ARCHIVE, R.string.gpx_archive);
	}

	public void onClickPhotoArchive(View v) {
		// photoDirectory has to be set already, which AgpsApplication.onCreate does before any
		// activity is created.
		openArchive(photoDirectory.getPath(), "jpg", REQUEST_PHOTO_ARCHIVE, R.string.photo_archive);
	}

	private void openArchive(String startPath, String format, int requestType, int headerId) {
		Intent intent = new Intent(this, ActivityNewFileDialog.class);
		intent.putExtra("START_PATH", startPath);
		// The filter is an array, but each archive passes one extension.
		intent.putExtra("FORMAT_FILTER", new String[] { format });
		intent.putExtra("REQUEST_TYPE", requestType);
		intent.putExtra("PAGE_HEADER", getResources().getString(headerId));
		// requestType is both the request code and the REQUEST_TYPE extra, so the two always
		// match.
		startActivityForResult(intent, requestType);
	}

	public void onClickGpxPicker(View v) {
		Intent intent = new Intent(this, NewGpxListItemSelectionActivity.class);
		intent.putExtra("START_PATH", AgpsApplication.homePath);
		intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.gpx_picker));
		startActivityForResult(intent, REQUEST_GPX_PICKER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen may return no intent, so data is checked before the path is read.
		String path = data == null ? null : data.getStringExtra("RESULT_PATH");

		// Any screen that returns OK with a path sets the status, whatever its request code. A
		// cancelled archive or picker leaves the status unchanged, and only the setup request
		// shows its outcome otherwise.
		if (resultCode == RESULT_OK && path != null) {
			statusView.setText(path);
		} else if (requestCode == REQUEST_SETUP) {
			if (resultCode == RESULT_OK && data != null && data.getIntExtra("REQUEST_TYPE", 0) == REQUEST_SETUP)
				statusView.setText(R.string.setup_done);
			else
				statusView.setText(R.string.setup_cancelled);
		}
	}

	/**
	 * The last part of path: "c.gpx" for "/a/b/c.gpx", "" for "/".
	 */
	public static String getFileName(String path) {
		// lastIndexOf returns -1 when there is no slash, so a bare name comes back whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The folder that holds path: "/a/b" for "/a/b/c.gpx", "/" for "/a" and for "/".
	 */
	public static String getParentPath(String path) {
		// File.getParent returns null for "/" and for a single name without a slash, and both
		// cases map to "/".
		String parent = new File(path).getParent();
		return parent == null ? "/" : parent;
	}

	/**
	 * The folder above directory.
	 */
	public static String getParentDirectory(String directory) {
		// Same result as getParentPath, for callers that hold a folder rather than a file.
		return getParentPath(directory);
	}
}
