/*
 * Exercises P2_ScreenSlidePagerActivity, the seven-page setup flow, started from the intent
 * MainActivity fires when a permission is missing. Before each test the static permission results
 * are reset and the flow is built. Each test moves the ViewPager2 to a page without animation and
 * clicks that page's buttons. Robolectric shadows stand in for the location, power and package
 * managers, toasts and dialogs. Answers to permission requests are passed straight to
 * onRequestPermissionsResult.
 */
package com.lorleza.troviamoci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The setup flow, started as MainActivity starts it when a permission is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

	/**
	 * The toast the flow shows once a step is satisfied, as the location and battery pages expect.
	 */
	private static final String THUMBS_UP = new String(Character.toChars(0x1F44D)) + "   " + new String(Character.toChars(0x27A1));
	private ActivityController<P2_ScreenSlidePagerActivity> controller;
	private P2_ScreenSlidePagerActivity flow;
	private ViewPager2 pager;

	@Before
	public void startFlow() {
		// -1 is PackageManager.PERMISSION_DENIED, so each test starts with neither permission
		// recorded as granted.
		MainActivity.storagePermissionResult = -1;
		MainActivity.locationPermissionResult = -1;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		controller = Robolectric.buildActivity(P2_ScreenSlidePagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		flow = controller.get();
		pager = flow.findViewById(R.id.pager);
	}

	private void goTo(int page) {
		// false jumps without a smooth scroll; idling then lets the page fragment be created and
		// shown.
		pager.setCurrentItem(page, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		flow.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers a settings activity for this intent, so the package manager finds a handler for
	 * it.
	 */
	private void resolvable(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "Settings";
		shadowOf(flow.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private Uri packageUri() {
		return Uri.parse("package:" + flow.getPackageName());
	}

	private void answer(String permission, int result) {
		// 200 is the request code passed in; a result of 0 is PERMISSION_GRANTED and -1 is
		// PERMISSION_DENIED.
		flow.onRequestPermissionsResult(200, new String[] { permission }, new int[] { result });
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int panelVisibility() {
		// The flow hides this panel once the step on the current page is done.
		return flow.findViewById(R.id.slide_unico).getVisibility();
	}

	@Test
	public void pagesShowTheirTextAndBackStepsBack() {
		String[] texts = flow.getResources().getStringArray(R.array.slide_texts);
		TabLayout dots = flow.findViewById(R.id.tab_layout);
		// One tab dot for each of the seven pages, 0 to 6.
		assertEquals(7, dots.getTabCount());
		for (int page : new int[] { 0, 1, 6 }) {
			goTo(page);
			// ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, here
			// equal to the page index.
			TextView text = (TextView) flow.getSupportFragmentManager().findFragmentByTag("f" + page).getView();
			assertEquals(texts[page], text.getText().toString());
			assertEquals(page, dots.getSelectedTabPosition());
		}
		goTo(2);
		// Back goes one page back, and on page 0 it finishes the flow.
		flow.onBackPressed();
		assertEquals(1, pager.getCurrentItem());
		goTo(0);
		flow.onBackPressed();
		assertTrue(flow.isFinishing());
	}

	@Test
	public void locationPageAsksForGpsAndLocation() {
		LocationManager lm = (LocationManager) flow.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the location page also asks, through a dialog, to open the location
		// settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		goTo(1);
		click(R.id.slide_settings_unico);
		ShadowActivity.PermissionsRequest request = shadowOf(flow).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		// Discards the activity started for the permission request, so the next intent read is the
		// one the dialog starts.
		shadowOf(flow).getNextStartedActivity(); // the permission request
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(flow).getNextStartedActivity().getAction());

		// A granted answer is stored in MainActivity and hides the panel.
		answer(Manifest.permission.ACCESS_FINE_LOCATION, 0);
		assertEquals(0, MainActivity.locationPermissionResult);
		assertEquals(THUMBS_UP, ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, panelVisibility());

		resolvable(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()));
		// A denied answer, with the app details screen available, shows a toast, and that screen
		// opens after a delay.
		answer(Manifest.permission.ACCESS_FINE_LOCATION, -1);
		assertEquals(flow.getString(R.string.shall_be_always_allowed), ShadowToast.getTextOfLatestToast());
		// Three seconds of looper time let the delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(flow).getNextStartedActivity().getAction());
	}

	@Test
	public void storagePageAsksForStorage() {
		goTo(2);
		click(R.id.slide_settings_unico);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(flow).getLastRequestedPermission().requestedPermissions);
		answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
		assertEquals(0, MainActivity.storagePermissionResult);
		assertEquals(View.INVISIBLE, panelVisibility());
	}

	@Test
	public void batteryPages() {
		// The app is marked as already exempt, so page 3 reports the step as done without opening
		// settings.
		shadowOf((PowerManager) flow.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(flow.getPackageName(), true);
		goTo(3);
		click(R.id.slide_settings_unico);
		assertEquals(THUMBS_UP, ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, panelVisibility());

		resolvable(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		goTo(4);
		click(R.id.slide_settings_unico);
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(flow).getNextStartedActivity().getAction());
		ShadowToast.reset();
		// Returning from settings through pause and resume shows a toast with only the last
		// character of THUMBS_UP.
		controller.pause().resume();
		assertEquals(new String(Character.toChars(0x27A1)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPageShowsTheDialogAcceptsOrExits() {
		goTo(5);
		// The video_msg view opens the VideoOptDialog explanation.
		click(R.id.video_msg);
		assertEquals(flow.getString(R.string.video_opt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Accepting on page 5 moves to page 6, while exit finishes the flow as cancelled.
		click(R.id.slide_settings_doppio);
		assertEquals(6, pager.getCurrentItem());
		goTo(5);
		click(R.id.slide_exit);
		assertTrue(flow.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
	}

	@Test
	public void lastPageReturnsTheOutcome() {
		// 0 is PERMISSION_GRANTED; with both granted, the last page's button returns OK with
		// REQUEST_TYPE 7.
		MainActivity.storagePermissionResult = 0;
		MainActivity.locationPermissionResult = 0;
		goTo(6);
		Button ok = flow.findViewById(R.id.slide_settings_unico);
		assertEquals(flow.getString(R.string.go_app), ok.getText().toString());
		click(R.id.slide_settings_unico);
		assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
		assertEquals(7, shadowOf(flow).getResultIntent().getIntExtra("REQUEST_TYPE", 0));

		// startFlow resets both results to -1 and builds a new flow; with only storage granted,
		// the last page cancels.
		startFlow();
		MainActivity.storagePermissionResult = 0;
		goTo(6);
		click(R.id.slide_settings_unico);
		assertTrue(flow.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
	}
}
