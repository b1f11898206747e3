package com.lorleza.troviamoci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

		Intent setup = next(main);
		assertEquals(P2_ScreenSlidePagerActivity.class.getName(), setup.getComponent().getClassName());
		Robolectric.buildActivity(P2_ScreenSlidePagerActivity.class, setup).setup();

		main.findViewById(R.id.open_gpx_archive).performClick();
		Intent gpx = next(main);
		assertEquals(ActivityNewFileDialog.class.getName(), gpx.getComponent().getClassName());
		assertEquals(AgpsApplication.homePath, gpx.getStringExtra("START_PATH"));
		assertArrayEquals(new String[] { "gpx" }, gpx.getStringArrayExtra("FORMAT_FILTER"));
		assertEquals(1, gpx.getIntExtra("REQUEST_TYPE", 0));
		assertEquals(main.getString(R.string.gpx_archive), gpx.getStringExtra("PAGE_HEADER"));
		Robolectric.buildActivity(ActivityNewFileDialog.class, gpx).setup();

		main.findViewById(R.id.open_photo_archive).performClick();
		Intent photos = next(main);
		assertEquals(MainActivity.photoDirectory.getPath(), photos.getStringExtra("START_PATH"));
		assertArrayEquals(new String[] { "jpg" }, photos.getStringArrayExtra("FORMAT_FILTER"));
		assertEquals(2, photos.getIntExtra("REQUEST_TYPE", 0));
		Robolectric.buildActivity(ActivityNewFileDialog.class, photos).setup();

		main.findViewById(R.id.open_gpx_picker).performClick();
		Intent picker = next(main);
		assertEquals(NewGpxListItemSelectionActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(AgpsApplication.homePath, picker.getStringExtra("START_PATH"));
		assertEquals(main.getString(R.string.gpx_picker), picker.getStringExtra(Intent.EXTRA_TITLE));
		Robolectric.buildActivity(NewGpxListItemSelectionActivity.class, picker).setup();
	}
}
