/*
 * Shows one string of R.array.slide_texts as the whole page view. The index is copied from the
 * static slidePosition when the fragment object is constructed.
 */
package com.lorleza.troviamoci;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the setup flow. The page is the AgpsApplication.slidePosition that
 * P2_ScreenSlidePagerActivity's adapter sets just before creating it.
 */
public class SlideFragment extends Fragment {

	/**
	 * The initializer runs at construction, so the page shown depends on slidePosition at that
	 * moment, not when onCreateView runs.
	 */
	private final int position = AgpsApplication.slidePosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = (TextView) inflater.inflate(R.layout.slide_fragment, container, false);
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		text.setText(getResources().getStringArray(R.array.slide_texts)[position]);
		return text;
	}
}
