/*
 * The constructor builds and shows the dialog itself, so creating an instance is the whole call.
 * The OK button has a null listener and only closes the dialog.
 */
package com.lorleza.troviamoci;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Explains an option of the setup flow in a dialog that its button closes.
 */
public class VideoOptDialog {

	public enum VideoOption {
		Video_opt
	}

	public VideoOptDialog(Context context, VideoOption option) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Any other option would get a dialog with only the OK button.
		if (option == VideoOption.Video_opt) {
			builder.setTitle(R.string.video_opt);
			builder.setMessage(R.string.video_opt_msg);
		}
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
