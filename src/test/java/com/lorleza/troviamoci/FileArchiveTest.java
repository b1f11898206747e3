/*
 * Drives ActivityNewFileDialog through MainActivity under Robolectric. Each test builds a fixed
 * tree in the home folder, clicks a MainActivity button and starts the dialog with the intent that
 * click produced. It then taps rows, action-bar buttons and alert buttons, checking the listing,
 * the files on disk and the result intent. The main looper is idled after each click, so posted
 * work such as list layout and dialogs has run before the asserts.
 */
package com.lorleza.troviamoci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The GPX and photo archives, opened with the intents that MainActivity's buttons build.
 */
@RunWith(RobolectricTestRunner.class)
public class FileArchiveTest {

	/**
	 * Base time in milliseconds. Files get fixed offsets from it, so newest first means notes.txt
	 * (+5000), b.gpx (+3000), trips (+2000), a.gpx (+1000), then Photo and c.gpx (+0).
	 */
	private static final long MAY_2024 = 1714564800000L;
	private File home;
	private File trips;
	private ActivityNewFileDialog dialog;

	/**
	 * Writes the file's own name as its content, so a.gpx is 5 bytes long, then sets the file's
	 * date.
	 */
	private static File make(File dir, String name, long lastModified) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(name.getBytes());
		}
		file.setLastModified(lastModified);
		return file;
	}

	@Before
	public void makeFiles() throws Exception {
		// With both permissions granted, MainActivity starts no setup flow, so the next started
		// activity is the one the clicked button opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		home = new File(AgpsApplication.homePath);
		trips = new File(home, "trips");
		trips.mkdirs();
		make(trips, "c.gpx", MAY_2024);
		make(home, "a.gpx", MAY_2024 + 1000);
		make(home, "b.gpx", MAY_2024 + 3000);
		make(home, "notes.txt", MAY_2024 + 5000);
		// Photo is created by AgpsApplication; its date is set here so it sorts after trips.
		MainActivity.photoDirectory.setLastModified(MAY_2024);
		trips.setLastModified(MAY_2024 + 2000);
	}

	private ActivityNewFileDialog open(int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Kept in the field so that names, row, tap and action all act on the latest dialog.
		dialog = Robolectric.buildActivity(ActivityNewFileDialog.class, intent).setup().get();
		return dialog;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (FileEntry entry : dialog.entries) names.add(entry.name);
		return names;
	}

	private View row(String name) {
		// Idling lets the ListView lay out its rows; getChildAt counts only the children on
		// screen, so row relies on the entry being visible.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog.listView.getChildAt(names().indexOf(name));
	}

	private void tap(String name) {
		int position = names().indexOf(name);
		// Passes the row view and uses the position as the id, the way a real tap on that row
		// would.
		dialog.listView.performItemClick(row(name), position, position);
	}

	private void action(int id) {
		// The action buttons sit in the custom view of the support action bar.
		dialog.getSupportActionBar().getCustomView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String snackbarText() {
		return ((TextView) dialog.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
	}

	@Test
	public void listsFoldersThenFilteredFilesNewestFirst() {
		open(R.id.open_gpx_archive);
		// notes.txt is filtered out. Folders come before files, each newest first: trips (+2000)
		// before Photo (+0), and b.gpx (+3000) before a.gpx (+1000).
		assertEquals(Arrays.asList("trips", "Photo", "b.gpx", "a.gpx"), names());
		assertEquals(dialog.getString(R.string.gpx_archive), ((TextView) dialog.findViewById(R.id.local_archive_header)).getText().toString());
		assertEquals(home.getPath(), ((TextView) dialog.findViewById(R.id.local_archive_title)).getText().toString());
		String text = ((TextView) row("a.gpx").findViewById(R.id.fdrowtext)).getText().toString();
		// 5 bytes, as make writes them; only the start is compared, because a time follows the
		// date.
		assertTrue(text, text.startsWith("a.gpx\n" + FileEntry.formatSize(5) + ", 01-May-2024 "));
		// two folders with the same date are both listed
		File maps = new File(home, "maps");
		maps.mkdirs();
		maps.setLastModified(MAY_2024 + 2000);
		// After two calls the listing is in date order again, as the next assert shows, and maps
		// has been read in.
		dialog.sortFilesList(null);
		dialog.sortFilesList(null);
		// maps and trips tie on date, so only that both are present is checked, not their order.
		assertEquals(Arrays.asList("Photo", "b.gpx", "a.gpx"), names().subList(2, 5));
		assertTrue(names().containsAll(Arrays.asList("trips", "maps")));
	}

	@Test
	public void orderByTogglesNameAndDate() {
		open(R.id.open_gpx_archive);
		TextView orderBy = dialog.findViewById(R.id.order_by);
		orderBy.performClick();
		// By name, "Photo" comes before "trips" because compareTo puts uppercase letters before
		// lowercase ones.
		assertEquals(Arrays.asList("Photo", "trips", "a.gpx", "b.gpx"), names());
		assertEquals(dialog.getString(R.string.order_by_name), orderBy.getText().toString());
		orderBy.performClick();
		assertEquals(Arrays.asList("trips", "Photo", "b.gpx", "a.gpx"), names());
		assertEquals(dialog.getString(R.string.order_by_date), orderBy.getText().toString());
	}

	@Test
	public void foldersOpenAndTheArrowGoesUp() throws Exception {
		open(R.id.open_gpx_archive);
		tap("trips");
		// Inside trips the up entry comes first, then the one GPX file.
		assertEquals(Arrays.asList("\u2934", "c.gpx"), names());
		tap("\u2934");
		assertEquals(Arrays.asList("trips", "Photo", "b.gpx", "a.gpx"), names());
		// a folder gone since the listing can't be opened: the listing stays
		make(trips, "c.gpx", MAY_2024).delete();
		trips.delete();
		// The folder can no longer be listed, so loadDirectory returns false and the old rows
		// stay.
		tap("trips");
		assertEquals(Arrays.asList("trips", "Photo", "b.gpx", "a.gpx"), names());
	}

	@Test
	public void loadOrLongPressReturnsTheGpxPath() {
		open(R.id.open_gpx_archive);
		tap("a.gpx");
		action(R.id.load_file);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(home.getPath() + "/a.gpx", result.getStringExtra("RESULT_PATH"));
		// The dialog returns 101 as REQUEST_TYPE, not the 1 it was started with.
		assertEquals(101, result.getIntExtra("REQUEST_TYPE", 0));

		open(R.id.open_gpx_archive);
		// A long press returns the file directly, without pressing load.
		row("b.gpx").performLongClick();
		assertTrue(dialog.isFinishing());
		assertEquals(home.getPath() + "/b.gpx", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	@Test
	public void loadOpensThePhotoTurnedByItsExif() throws Exception {
		File jpg = new File(MainActivity.photoDirectory, "turn.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			// A real JPEG is written so that ExifInterface can add the orientation tag and save
			// it.
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		open(R.id.open_photo_archive);
		// The photo folder is neither home nor the storage root, so its listing starts with the up
		// entry.
		assertEquals(Arrays.asList("\u2934", "turn.jpg"), names());
		// The row thumbnail is turned by the same EXIF rotation as the full view.
		assertEquals(90f, ((ImageView) row("turn.jpg").findViewById(R.id.fdrowimage)).getRotation(), 0f);
		tap("turn.jpg");
		action(R.id.load_file);
		// For a photo, load starts ActivityMyPhotoShow instead of returning a path.
		Intent show = shadowOf(dialog).getNextStartedActivity();
		assertEquals(jpg.getPath(), show.getStringExtra("filePath"));
		ActivityMyPhotoShow photo = Robolectric.buildActivity(ActivityMyPhotoShow.class, show).setup().get();
		assertEquals(90f, photo.findViewById(R.id.photo).getRotation(), 0f);
	}

	@Test
	public void renameKeepsTheExtension() {
		open(R.id.open_gpx_archive);
		tap("a.gpx");
		action(R.id.rename_file);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = rename.findViewById(R.id.filename);
		// The rename field shows the name without its extension, and ".gpx" is added back on save.
		assertEquals("a", field.getText().toString());
		field.setText("walk");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(home, "a.gpx").exists());
		assertTrue(new File(home, "walk.gpx").exists());
		assertTrue(names().contains("walk.gpx"));
	}

	@Test
	public void deleteAsksFirstAndRefusesOtherTypes() throws Exception {
		// UP.GPX passes the case-insensitive filter and is listed, but the last part of this test
		// shows that delete refuses it.
		make(home, "UP.GPX", MAY_2024);
		open(R.id.open_gpx_archive);
		tap("b.gpx");
		action(R.id.delete_file);
		// The negative button closes the question and keeps the file.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(home, "b.gpx").exists());

		tap("b.gpx");
		action(R.id.delete_file);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(home, "b.gpx").exists());
		assertFalse(names().contains("b.gpx"));

		tap("UP.GPX");
		action(R.id.delete_file);
		assertTrue(new File(home, "UP.GPX").exists());
		// The error text is followed by a colon and the refused file's name.
		assertEquals(dialog.getString(R.string.error_delete_file) + ":UP.GPX", snackbarText());
	}

	@Test
	public void shareSendsAFileProviderUri() {
		open(R.id.open_gpx_archive);
		tap("a.gpx");
		action(R.id.share_file);
		Intent chooser = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.lorleza.troviamoci.fileprovider", uri.getAuthority());
		// The file is shared as a content URI from the app's FileProvider, not as a file path.
		assertTrue(uri.getPath(), uri.getPath().endsWith("/Troviamoci/a.gpx"));
	}

	@Test
	public void actionWithoutSelectionAsksForOne() {
		open(R.id.open_gpx_archive);
		// With nothing selected, delete only shows a snackbar; no file is touched and the dialog
		// stays open.
		action(R.id.delete_file);
		assertEquals(dialog.getString(R.string.please_select_item), snackbarText());
		assertTrue(new File(home, "a.gpx").exists());
		assertFalse(dialog.isFinishing());
		// a file tapped before opening a folder is no longer selected
		tap("a.gpx");
		tap("trips");
		action(R.id.delete_file);
		// No alert dialog has been shown in this test, so the latest is null.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(new File(trips, "c.gpx").exists());
	}

	@Test
	public void backCancels() {
		open(R.id.open_gpx_archive);
		ViewGroup bar = (ViewGroup) dialog.findViewById(R.id.order_by).getParent();
		// The first child of the bar that holds order_by is the back button.
		bar.getChildAt(0).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}
}
