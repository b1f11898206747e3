/*
 * Displays one photo: onCreate reads the caption and the file path from the starting intent,
 * decodes the file into the ImageView and turns the view by the degrees that getImageRotation
 * reads from the file's EXIF data. A JPG stored sideways therefore appears upright.
 */
package com.lorleza.troviamoci;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Shows the JPG at extra "filePath", turned by its EXIF orientation, with the "TAG" text below.
 */
public class ActivityMyPhotoShow extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_show);

		TextView caption = findViewById(R.id.photo_tag);
		caption.setText(getIntent().getStringExtra("TAG"));

		String filePath = getIntent().getStringExtra("filePath");
		// Without a path only the caption is set, and the image view keeps what the layout gives
		// it.
		if (filePath == null) return;

		ImageView photo = findViewById(R.id.photo);
		photo.setImageBitmap(BitmapFactory.decodeFile(filePath));
		// The decoded bitmap stays as stored and only the view is turned, so an
		// ORIENTATION_ROTATE_90 tag gives a view rotation of 90.
		photo.setRotation(getImageRotation(new File(filePath)));
	}

	/**
	 * The clockwise rotation, 0, 90, 180 or 270 degrees, that the EXIF orientation asks for; 0
	 * when the file can't be read.
	 */
	public static int getImageRotation(File imageFile) {
		try {
			return new ExifInterface(imageFile.getPath()).getRotationDegrees();
		} catch (IOException e) {
			return 0;
		}
	}
}
