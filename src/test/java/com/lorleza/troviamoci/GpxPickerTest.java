/*
 * Checks NewGpxListItemSelectionActivity, which lists through its FileBrowser. The picker intent
 * is captured from MainActivity before each test, and each test builds the picker from it, often
 * after creating files, then inspects browser.entries, the title bar and the result. Unlike the
 * archive, a tap on a file returns it at once, and the listing starts in name order.
 */
package com.lorleza.troviamoci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The GPX picker, opened with the intent that MainActivity's picker button builds.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxPickerTest {

	private File home;
	private Intent pickerIntent;
	private NewGpxListItemSelectionActivity picker;

	@Before
	public void openMain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		home = new File(AgpsApplication.homePath);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.open_gpx_picker).performClick();
		pickerIntent = shadowOf(main).getNextStartedActivity();
	}

	private void makeFiles() throws Exception {
		File trips = new File(home, "trips");
		trips.mkdirs();
		for (String name : new String[] { "trips/c.gpx", "a.gpx", "b.gpx", "notes.txt" }) {
			new File(home, name).createNewFile();
		}
		// Dates are chosen so that name order and date order differ: by date, trips (4000000) and
		// Photo (2000000) come before b.gpx (3000000) and a.gpx (1000000).
		new File(home, "a.gpx").setLastModified(1000000L);
		new File(home, "b.gpx").setLastModified(3000000L);
		MainActivity.photoDirectory.setLastModified(2000000L);
		trips.setLastModified(4000000L);
	}

	private NewGpxListItemSelectionActivity open() {
		picker = Robolectric.buildActivity(NewGpxListItemSelectionActivity.class, pickerIntent).setup().get();
		return picker;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (FileEntry entry : picker.browser.entries) names.add(entry.name);
		return names;
	}

	private void tap(String name) {
		// Idling lays out the list, so getChildAt finds the row for the position.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = picker.getListView();
		int position = names().indexOf(name);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private View barButton(int index) {
		// The bar buttons are siblings of the title: index 0 cancels and index 2 toggles the
		// order.
		return ((ViewGroup) picker.findViewById(R.id.ls_title).getParent()).getChildAt(index);
	}

	private String title() {
		return ((TextView) picker.findViewById(R.id.ls_title)).getText().toString();
	}

	@Test
	public void listsFoldersAndGpxFilesOrShowsAQuestionMark() throws Exception {
		// With the empty Photo folder deleted and no files made yet, the home folder has nothing
		// to list. The picker shows this as a "?" title and an invisible list.
		MainActivity.photoDirectory.delete();
		open();
		assertEquals("?", title());
		assertEquals(View.INVISIBLE, picker.getListView().getVisibility());

		makeFiles();
		open();
		// Photo is absent because it was deleted above, and notes.txt is filtered out.
		assertEquals(Arrays.asList("trips", "a.gpx", "b.gpx"), names());
		assertEquals(picker.getString(R.string.gpx_picker), title());
		assertEquals(View.VISIBLE, picker.getListView().getVisibility());
	}

	@Test
	public void foldersOpenTheArrowGoesUpAndReorderToggles() throws Exception {
		makeFiles();
		open();
		tap("trips");
		assertEquals(Arrays.asList("\u2934", "c.gpx"), names());
		tap("\u2934");
		// Back at home, the order is by name: "Photo" before "trips", because uppercase letters
		// sort first.
		assertEquals(Arrays.asList("Photo", "trips", "a.gpx", "b.gpx"), names());
		barButton(2).performClick();
		// The toggle switches to newest first, and a second click switches back to name order.
		assertEquals(Arrays.asList("trips", "Photo", "b.gpx", "a.gpx"), names());
		barButton(2).performClick();
		assertEquals(Arrays.asList("Photo", "trips", "a.gpx", "b.gpx"), names());
	}

	@Test
	public void aTappedFileIsReturnedAndBackReturnsNone() throws Exception {
		makeFiles();
		open();
		// A single tap on a file returns its full path and finishes the picker.
		tap("b.gpx");
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(home.getPath() + "/b.gpx", shadowOf(picker).getResultIntent().getStringExtra("RESULT_PATH"));

		open();
		// The back button finishes the picker with RESULT_CANCELED.
		barButton(0).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void aStartPathThatCantBeListedFinishes() {
		// A start path that can't be listed makes the picker finish without setting a result
		// intent.
		pickerIntent.putExtra("START_PATH", home.getPath() + "/none");
		open();
		assertTrue(picker.isFinishing());
		assertNull(shadowOf(picker).getResultIntent());
		// The same path makes loadDirectory return false directly.
		assertFalse(picker.browser.loadDirectory(home.getPath() + "/none", picker.extensions, ActivityNewFileDialog.SortOrder.byName));
	}
}
