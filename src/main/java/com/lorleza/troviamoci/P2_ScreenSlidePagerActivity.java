/*
 * Guides the user through a seven-page setup pager. A single action button, handled by onClickOK,
 * does a different step on each page: page 1 checks GPS and asks for fine location, page 2 asks
 * for storage, pages 3 and 4 open battery optimization screens, page 5 only advances, and page 6
 * ends the flow. Permission answers arrive in onRequestPermissionsResult and are kept in
 * MainActivity's static result fields. The last page reads those fields to choose between
 * RESULT_OK and RESULT_CANCELED. A page-change callback registered in onCreate swaps the
 * single-button and double-button panels and relabels their buttons for each page.
 */
package com.lorleza.troviamoci;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class P2_ScreenSlidePagerActivity extends AppCompatActivity {

    /**
     * Builds a new SlideFragment for each page and passes it no arguments. Instead, the page
     * number goes through the static AgpsApplication.slidePosition.
     */
    public static class ScreenSlideAdapter extends FragmentStateAdapter {
        public ScreenSlideAdapter(@NonNull AppCompatActivity fa) {
            super(fa);

        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Log.i(TAG, "Position "+position);
            // Written just before the fragment is constructed, so it holds the position of the
            // most recently created page. That need not be the page currently selected, because
            // the pager creates pages whenever it needs them.
            AgpsApplication.slidePosition = position;
            return new SlideFragment();
        }

        @Override
        public int getItemCount() {
            // Fixed at seven pages, positions 0 to 6. onClickOK and onPageSelected both switch on
            // exactly these positions, so changing the count means updating both of them.
            return 7;
        }
    }

    private ViewPager2 pager;
    private Button settingsSingleButton;
    private Button settingsDoubleButton;
    private Button exitButton;
    private Button videoMsgButton;
    /**
     * Shown on pages 1 to 4 and 6, invisible on page 0 and gone on page 5. onClickOK makes it
     * INVISIBLE after a step succeeds, so the action is no longer offered on that page.
     */
    private View singleSlideView;
    /**
     * Shown only on page 5, in place of singleSlideView. It carries the exit and accept labels set
     * in onPageSelected.
     */
    private View doubleSlideView;

    @SuppressLint("SourceLockedOrientationActivity")
    void showToast(String txt, boolean isOk) {
        // Short toast placed at the bottom right. isOk picks an opaque green background and false
        // picks opaque red, written as ARGB values.
        final Toast toast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        View view = toast.getView();
        // Text toasts have no view from Android 11 on: they are shown uncoloured.
        if (view != null) {
            if (isOk) {
                view.setBackgroundColor(0xff00ff00);
            } else {
                view.setBackgroundColor(0xffff0000);
            }
        }
        toast.show();
    }

    //GPS check:
    private boolean isGpsEnabled() {
        // Reports only whether the GPS provider is switched on. Location permission is checked
        // separately through requestLocationPermission.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        try {
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {
            // a failing check counts as disabled
        }
        return enabled;
    }
    //GPS on dialog:
    public void showGpsDialog() {
        // Checks the provider again itself, so calling it when GPS is already on shows nothing.
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so back or a touch outside does not dismiss it; the user has to
                // press one of the two buttons.
                builder.setMessage(getResources().getString(R.string.gps_not_active))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.enable_gps), new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                // Opens the system location settings over this activity. The new
                                // GPS state is not read back here; the next isGpsEnabled call on
                                // page 1 sees it.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception ignored) {
            // no dialog when the check or the dialog fails
        }
    }

    //Permission check:
    private static final String TAG = "AGPS-M";
    private void requestStoragePermission() {
        List<String> permissionsToRequest = new ArrayList<>();
        // Marking the result as pending before asking means an earlier grant does not count until
        // the new answer arrives. 12345 equals neither PERMISSION_GRANTED (0) nor
        // PERMISSION_DENIED (-1), so a pending value never passes the PERMISSION_GRANTED checks.
        MainActivity.storagePermissionResult = 12345;
        // Exactly one permission is requested here. The list form matches
        // requestLocationPermission.
        permissionsToRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( !permissionsToRequest.isEmpty()) {
            // Request code 200 is shared with requestLocationPermission. For that reason
            // onRequestPermissionsResult tells the two answers apart by permission name and not by
            // code.
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    200);
            Log.i(TAG, "multiple permission request="+ permissionsToRequest.size());
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "permission?"+requestCode+"--"+grantResults.length);
        if(requestCode == 200) {
            boolean fine_location = false;
            boolean storage = false;
            // The result arrays are empty when the request is interrupted. Then neither flag is
            // set, nothing is shown, and the stored result keeps the pending 12345.
            if ( grantResults.length > 0) {
                int i = 0;
                // Pairs each permission with the grant result at the same index. Each answer is
                // copied into the matching MainActivity field for later pages to read.
                while (i < permissions.length) {
                    if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MainActivity.storagePermissionResult = grantResults[i];
                        storage = true;
                    }else if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        MainActivity.locationPermissionResult = grantResults[i];
                        fine_location = true;
                    }
                    i++;
                }
            } else {
                Log.i(TAG, "no result?");
            }
            // For example, a granted location answer shows the green toast and hides the panel. A
            // denial shows the shall_be_always_allowed text in red, and 3000 ms later opens this
            // app's details settings.
            if (fine_location) {
                if (MainActivity.locationPermissionResult == PackageManager.PERMISSION_GRANTED) {
                    showToast(new String(Character.toChars(0x1F44D)) + "   " + new String(Character.toChars(0x27A1)), true);
                    singleSlideView.setVisibility(View.INVISIBLE);
                } else {
                    showToast(getResources().getString(R.string.shall_be_always_allowed), false);
                    // Handler() is bound to the looper of the current thread. The permission
                    // callback runs on the main thread, so the delayed run does too.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!isFinishing()) openAppDetailsSettings(); // not once the flow is left
                        }
                    }, 3000);
                }
            }
            // A storage denial only shows the red toast. Unlike the location case, it does not go
            // on to the app settings.
            if (storage) {
                if (MainActivity.storagePermissionResult == PackageManager.PERMISSION_GRANTED) {
                    showToast(new String(Character.toChars(0x1F44D)) + "   " + new String(Character.toChars(0x27A1)), true);
                    singleSlideView.setVisibility(View.INVISIBLE);
                } else {
                    showToast(new String(Character.toChars(0x1F44E)), false);
                }
            }
        }
    }
    /**
     * Same request code and pending marker as requestStoragePermission, applied to fine location.
     */
    private void requestLocationPermission() {
        List<String> permissionsToRequest = new ArrayList<>();
        permissionsToRequest.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.locationPermissionResult = 12345;
        if ( !permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    200);
            Log.i(TAG, "multiple permission request="+ permissionsToRequest.size());
        }
    }

    @SuppressLint("BatteryLife")
    void requestBatteryOptimizationSettings() {
        final String packageName = getPackageName();
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        final Intent myIntent = new Intent();
        // If the app is already exempt, opens the general battery optimization list, which takes
        // no package. Otherwise it asks directly for this package's exemption, which needs the
        // package URI.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            myIntent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            myIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            myIntent.setData(Uri.parse("package:" + packageName));
        }
        // resolveActivity returns null when no screen handles the intent. Skipping startActivity
        // then avoids an ActivityNotFoundException on devices that lack the screen.
        if (myIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(myIntent);
        }
    }

    /**
     * Used by the exit button and by page 6 when either stored permission result is not
     * PERMISSION_GRANTED.
     */
    void cancelAndFinish() {
        final Intent intent = new Intent(P2_ScreenSlidePagerActivity.this, MainActivity.class);
        setResult(RESULT_CANCELED, intent);
        finish();                   //go to finish
    }

    public void openAppDetailsSettings() {
        final String packageName = getPackageName();
        final Intent myIntent = new Intent();
        // Opens this app's own details page in system settings, where permissions can be changed.
        // It is reached 3 s after a location denial.
        myIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myIntent.setData(Uri.parse("package:" + packageName));
        if (myIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(myIntent);
        }
    }

    public void returnSuccess() {
        final Intent intent = new Intent(P2_ScreenSlidePagerActivity.this, MainActivity.class);
        // Only the success result carries REQUEST_TYPE. The cancel result carries no extra.
        intent.putExtra ("REQUEST_TYPE", MainActivity.REQUEST_SETUP);
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("BatteryLife")
    boolean requestIgnoreBatteryOptimization() {
        final String packageName = getPackageName();
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        final Intent myIntent = new Intent();

        // Asks only while the app is not yet exempt. Once exempt, no screen is opened.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            myIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            myIntent.setData(Uri.parse("package:" + packageName));
            if (myIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(myIntent);
            }
        }
        // Read right after startActivity, which does not wait for the user's answer. On the first
        // press it therefore still returns false, and onClickOK shows red while the prompt opens.
        // After the user grants the exemption, a later press returns true and shows green.
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public void onBackPressed() {
        // Back moves one page left. Only on page 0 does it leave, and it finishes without
        // setResult, which Android reports to the caller as RESULT_CANCELED.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public void onClickOK(View view) {
        // Page 0 has no branch, so pressing the button there does nothing.
        int n_slide = pager.getCurrentItem();
        if (n_slide == 1) {
            if (!isGpsEnabled()) {
                showGpsDialog();
            }
            // Runs whether or not the GPS dialog was shown. The permission prompt is requested at
            // once and does not wait for an answer to the dialog.
            requestLocationPermission();
        }
        if (n_slide == 2) {
            requestStoragePermission();
        }
        if (n_slide == 3) {
            if (requestIgnoreBatteryOptimization()) {
                showToast(new String(Character.toChars(0x1F44D)) + "   " + new String(Character.toChars(0x27A1)), true);
                singleSlideView.setVisibility(View.INVISIBLE);
            } else {
                showToast(new String(Character.toChars(0x1F44E)), false);
            }
        }
        if (n_slide == 4) {
            requestBatteryOptimizationSettings();
            // The panel is hidden as soon as the settings screen is launched, not after checking
            // the outcome. onResume shows the follow-up toast when the user returns to this page.
            singleSlideView.setVisibility(View.INVISIBLE);
        }
        if (n_slide == 5) {
            // Page 5 only advances to page 6, where the stored permission results decide the
            // outcome.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        if (n_slide == 6) {
            // Only when both permissions are granted does the flow end with RESULT_OK; any other
            // value, including the pending 12345, cancels.
            if (MainActivity.storagePermissionResult == PackageManager.PERMISSION_GRANTED && MainActivity.locationPermissionResult == PackageManager.PERMISSION_GRANTED)
                returnSuccess();
            else
                cancelAndFinish();

        }
    }

    public void onClickVideoOpt(View view) {
        new VideoOptDialog(P2_ScreenSlidePagerActivity.this, VideoOptDialog.VideoOption.Video_opt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p2_activity_screen_slide);
        pager = findViewById(R.id.pager);
        // The adapter is bound to this activity, so the pages follow its lifecycle.
        ScreenSlideAdapter pagerAdapter = new ScreenSlideAdapter(this);
        pager.setAdapter(pagerAdapter);
        TabLayout tab = findViewById(R.id.tab_layout);
        singleSlideView = findViewById(R.id.slide_unico);
        doubleSlideView = findViewById(R.id.slide_doppio);
        settingsSingleButton = findViewById(R.id.slide_settings_unico);
        settingsDoubleButton = findViewById(R.id.slide_settings_doppio);
        exitButton = findViewById(R.id.slide_exit);
        videoMsgButton = findViewById(R.id.video_msg);
        // The exit button sits in the page-5 panel. It cancels the whole flow from there.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
        // Initial label only; onPageSelected sets the label again on pages 1 to 4 and 6.
        settingsSingleButton.setText(getResources().getString(R.string.set_check));
        videoMsgButton.setText(getResources().getText(R.string.video_opt));
        // Locks the activity to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        //Necessario per avere i punti sotto
        new TabLayoutMediator(tab, pager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // tabs get no text or icon
                    }
                }
        ).attach();

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @SuppressLint({"SetTextI18n", "StringFormatInvalid"})
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.i(TAG, "page sel= "+position);
                switch(position) {
                    case 0:
                        // On page 0 the single panel is INVISIBLE, not GONE, so it keeps its space
                        // in the layout while showing no action.
                        doubleSlideView.setVisibility(View.GONE);
                        singleSlideView.setVisibility(View.INVISIBLE);
                        videoMsgButton.setVisibility(View.GONE);
                        break;
                    case 1:
                        doubleSlideView.setVisibility(View.GONE);
                        singleSlideView.setVisibility(View.VISIBLE);
                        settingsSingleButton.setText(getResources().getString(R.string.set));
                        videoMsgButton.setVisibility(View.GONE);
                        break;
                    case 2:
                        doubleSlideView.setVisibility(View.GONE);
                        singleSlideView.setVisibility(View.VISIBLE);
                        settingsSingleButton.setText(getResources().getString(R.string.set));
                        videoMsgButton.setVisibility(View.GONE);
                        break;
                    case 3:
                        doubleSlideView.setVisibility(View.GONE);
                        singleSlideView.setVisibility(View.VISIBLE);
                        settingsSingleButton.setText(getResources().getString(R.string.set));
                        videoMsgButton.setVisibility(View.GONE);
                        break;
                    case 4:
                        doubleSlideView.setVisibility(View.GONE);
                        singleSlideView.setVisibility(View.VISIBLE);
                        settingsSingleButton.setText(getResources().getString(R.string.set_check));
                        videoMsgButton.setVisibility(View.GONE);
                        break;
                    case 5:
                        // Page 5 is the only page that shows the double panel and the video option
                        // button.
                        doubleSlideView.setVisibility(View.VISIBLE);
                        videoMsgButton.setVisibility(View.VISIBLE);
                        singleSlideView.setVisibility(View.GONE);
                        exitButton.setText(getResources().getString(R.string.exit));
                        settingsDoubleButton.setText(getResources().getString(R.string.accept));
                        break;
                    case 6:
                        doubleSlideView.setVisibility(View.GONE);
                        videoMsgButton.setVisibility(View.GONE);
                        singleSlideView.setVisibility(View.VISIBLE);
                        // On page 6 the label depends on both stored results. When both are
                        // granted, the button offers go_app, and onClickOK then returns RESULT_OK.
                        if (MainActivity.storagePermissionResult == PackageManager.PERMISSION_GRANTED && MainActivity.locationPermissionResult == PackageManager.PERMISSION_GRANTED)
                            settingsSingleButton.setText(getResources().getString(R.string.go_app));
                        else {
                            String msg = new String(Character.toChars(0x1F44E)) + "  \u27A1" + "  EXIT";
                            settingsSingleButton.setText(msg);
                            // Clears both stored answers, so any earlier grant stops counting. For
                            // example, with location granted and storage denied, both become
                            // 12345. Going back to page 2 and granting storage still leaves
                            // location at 12345, so page 6 shows EXIT again until page 1 is
                            // answered once more.
                            MainActivity.storagePermissionResult = 12345;
                            MainActivity.locationPermissionResult = 12345;
                        }
                        break;
                }
            }
            @SuppressLint("DefaultLocale")
            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {
                // Scroll callbacks only pass through to the base class; all page-specific work
                // happens in onPageSelected.
                super.onPageScrolled(position, offset, offsetPx);
            }
            @Override
            public void onPageScrollStateChanged(int position) {
                super.onPageScrollStateChanged(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when the user comes back from the battery settings screen opened on page 4. In
        // that case a green toast is shown, pointing the user on to the next page.
        if (pager.getCurrentItem() == 4) {
            showToast(new String(Character.toChars(0x27A1)), true);
        }
    }
}
