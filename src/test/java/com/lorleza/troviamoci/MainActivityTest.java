/*
 * Runs MainActivity without granting permissions, so onCreate starts the setup flow first. The
 * tests take each started intent in order, check its target and extras, and build that activity
 * from the intent to prove the screen starts. showsWhatTheScreensReturn feeds results back through
 * receiveResult and checks the status text; pathHelpersAndSizes checks the static helpers with
 * worked values.
 */
package com.lorleza.troviamoci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The start: MainActivity as the launcher runs it, and each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startsTheSetupFlowAndEachScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();

		// Setup is the first started intent because no permission has been granted in this test.
		Intent setup = next(main);
		assertEquals(P2_ScreenSlidePagerActivity.class.getName(), setup.getComponent().getClassName());
		Robolectric.buildActivity(P2_ScreenSlidePagerActivity.class, setup).setup();

		main.findViewById(R.id.open_gpx_archive).performClick();
		Intent gpx = next(main);
		assertEquals(ActivityNewFileDialog.class.getName(), gpx.getComponent().getClassName());
		assertEquals(AgpsApplication.homePath, gpx.getStringExtra("START_PATH"));
		assertArrayEquals(new String[] { "gpx" }, gpx.getStringArrayExtra("FORMAT_FILTER"));
		// 1 is REQUEST_GPX_ARCHIVE, sent both as the request code and as this extra.
		assertEquals(1, gpx.getIntExtra("REQUEST_TYPE", 0));
		assertEquals(main.getString(R.string.gpx_archive), gpx.getStringExtra("PAGE_HEADER"));
		Robolectric.buildActivity(ActivityNewFileDialog.class, gpx).setup();

		main.findViewById(R.id.open_photo_archive).performClick();
		Intent photos = next(main);
		assertEquals(MainActivity.photoDirectory.getPath(), photos.getStringExtra("START_PATH"));
		assertArrayEquals(new String[] { "jpg" }, photos.getStringArrayExtra("FORMAT_FILTER"));
		// 2 is REQUEST_PHOTO_ARCHIVE; the photo archive starts in photoDirectory instead of home.
		assertEquals(2, photos.getIntExtra("REQUEST_TYPE", 0));
		Robolectric.buildActivity(ActivityNewFileDialog.class, photos).setup();

		main.findViewById(R.id.open_gpx_picker).performClick();
		Intent picker = next(main);
		assertEquals(NewGpxListItemSelectionActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(AgpsApplication.homePath, picker.getStringExtra("START_PATH"));
		assertEquals(main.getString(R.string.gpx_picker), picker.getStringExtra(Intent.EXTRA_TITLE));
		Robolectric.buildActivity(NewGpxListItemSelectionActivity.class, picker).setup();
	}

	@Test
	public void showsWhatTheScreensReturn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent setup = next(main);
		TextView status = main.findViewById(R.id.status);

		// A cancel with no intent shows setup_cancelled; OK with REQUEST_TYPE 7, which is
		// REQUEST_SETUP, shows setup_done.
		shadowOf(main).receiveResult(setup, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.setup_cancelled), status.getText().toString());
		shadowOf(main).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("REQUEST_TYPE", 7));
		assertEquals(main.getString(R.string.setup_done), status.getText().toString());

		// Home now holds the Photo folder and a.gpx, so in name order a.gpx is at position 1.
		new File(AgpsApplication.homePath, "a.gpx").createNewFile();
		main.findViewById(R.id.open_gpx_picker).performClick();
		Intent pick = next(main);
		NewGpxListItemSelectionActivity picker = Robolectric.buildActivity(NewGpxListItemSelectionActivity.class, pick).setup().get();
		// A null view is passed; the picker still returns a.gpx, as the status check below shows.
		picker.getListView().performItemClick(null, 1, 1);
		// The picker's own result code and intent are passed back to MainActivity as a real return
		// would.
		shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(AgpsApplication.homePath + "/a.gpx", status.getText().toString());

		main.findViewById(R.id.open_gpx_archive).performClick();
		// A result built by hand for the archive request: any OK result with a path is shown,
		// whatever REQUEST_TYPE it carries.
		shadowOf(main).receiveResult(next(main), Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", "/x/b.gpx").putExtra("REQUEST_TYPE", 101));
		assertEquals("/x/b.gpx", status.getText().toString());
	}

	@Test
	public void pathHelpersAndSizes() {
		assertEquals("c.gpx", MainActivity.getFileName("/a/b/c.gpx"));
		assertEquals("a", MainActivity.getFileName("/a"));
		// Nothing follows the last slash, so the name is empty.
		assertEquals("", MainActivity.getFileName("/"));
		assertEquals("/a/b", MainActivity.getParentPath("/a/b/c.gpx"));
		assertEquals("/", MainActivity.getParentPath("/a"));
		// File.getParent returns null for "/", which getParentPath maps to "/".
		assertEquals("/", MainActivity.getParentPath("/"));
		assertEquals("/a/b", MainActivity.getParentDirectory("/a/b/c.gpx"));
		assertEquals("/", MainActivity.getParentDirectory("/a"));
		assertEquals("/", MainActivity.getParentDirectory("/"));
		assertEquals("512 B", FileEntry.formatSize(512));
		// 1536 / 1024 = 1.5, shown with one decimal.
		assertEquals("1.5 KB", FileEntry.formatSize(1536));
		// 5 × 1048576 bytes is exactly 5 MB, shown as "5.0 MB".
		assertEquals("5.0 MB", FileEntry.formatSize(5 * 1024 * 1024));
	}
}
