package com.brarobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.As7ab.R;

import java.util.ArrayList;

/**
 * Lets the user take a photo or pick one from the gallery (and, when the "HAS_IMAGE" extra is
 * true, remove the current image), and hands the choice back to the caller with RESULT_OK:
 * the picked image as the result's data Uri, with the extra "FromCamera" true when the image was
 * taken for this pick (the caller deletes that media entry after copying it), or no data Uri when
 * the user asked to remove the image. Anything else ends with RESULT_CANCELED.
 */
public class ChooseAppToGetImageDialog extends Activity {

	private static final int TAKE_PHOTO = 1;
	private static final int PICK_IMAGE = 2;

	/** The media entry the camera writes to; kept across recreation while the camera runs. */
	private Uri cameraImageUri;
	/** True while the camera or the gallery is open. */
	private boolean waitingForImage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			waitingForImage = savedInstanceState.getBoolean("waitingForImage");
			String uri = savedInstanceState.getString("cameraImageUri");
			if (uri != null)
				cameraImageUri = Uri.parse(uri);
		}
		if (!waitingForImage)
			showChoices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("waitingForImage", waitingForImage);
		if (cameraImageUri != null)
			outState.putString("cameraImageUri", cameraImageUri.toString());
	}

	private void showChoices() {
		final boolean hasImage = getIntent().getBooleanExtra("HAS_IMAGE", false);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.choose_image_camera));
		items.add(getString(R.string.choose_image_gallery));
		if (hasImage)
			items.add(getString(R.string.remove));

		new AlertDialog.Builder(this)
				.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								takePhoto();
								break;
							case 1:
								pickImage();
								break;
							default:
								// No data Uri: the caller removes its image.
								setResult(RESULT_OK, new Intent());
								finish();
								break;
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();
	}

	private void takePhoto() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		waitingForImage = true;
		startActivityForResult(intent, TAKE_PHOTO);
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		waitingForImage = true;
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		waitingForImage = false;
		if (requestCode == TAKE_PHOTO) {
			if (resultCode == RESULT_OK && cameraImageUri != null) {
				Intent result = new Intent();
				result.setData(cameraImageUri);
				result.putExtra("FromCamera", true);
				setResult(RESULT_OK, result);
			} else {
				// Nothing was taken: drop the empty media entry made for the camera.
				if (cameraImageUri != null)
					getContentResolver().delete(cameraImageUri, null, null);
				setResult(RESULT_CANCELED);
			}
		} else if (requestCode == PICK_IMAGE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Intent result = new Intent();
				result.setData(data.getData());
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED);
			}
		}
		finish();
	}
}
