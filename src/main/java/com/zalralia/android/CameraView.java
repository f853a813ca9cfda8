/*
 * Lets the user take a photo with the device's camera app, preview it and upload it to the folder
 * named by the launching intent's "uploadpath" extra. startCameraActivity picks a timestamped JPEG
 * path, stores it in _filepath and _filename, and asks the camera to write there. On RESULT_OK,
 * onPhotoTaken decodes that same path and shows the upload button only if decoding worked. Upload
 * hands the current path to HttpFileUploader and then starts the next capture at once. The photo
 * flag, path and name survive recreation through saved instance state.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class CameraView extends Activity {
	protected ImageView _image;
	protected Button _buttontakephoto;
	protected Button _buttonupload;
	protected TextView _field;
	/**
	 * Must be set by the launching intent: a missing extras bundle or key throws in onCreate, at
	 * getString or at substring.
	 */
	protected String _uploadpath;

	protected String _filename;
	/**
	 * Both are replaced on every capture and read later by onPhotoTaken and by the upload click.
	 */
	protected String _filepath;

	/**
	 * Set on any RESULT_OK, even if decoding then fails, and never cleared.
	 */
	protected boolean _taken;

	protected static final String PHOTO_TAKEN = "photo_taken";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for items not handled here, so the framework may handle them.
		boolean retval = false;
		switch (item.getItemId()) {
		case R.id.exit:
			retval = true;
			finish();
			break;
		case R.id.home:
			retval = true;
			// Unlike goBack, this opens the explorer with no extras.
			Intent intent = new Intent(CameraView.this, ExplorerTreeActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return retval;
	}
	
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		_uploadpath = extras.getString("uploadpath");

		setContentView(R.layout.camera_view);

		// Show at most the last 25 characters of the upload folder
		setTitle("Folder .."+_uploadpath.substring(Math.max(0, _uploadpath.length()-25)));
		
		_image = (ImageView) findViewById(R.id.image);
		_field = (TextView) findViewById(R.id.field);

		_buttontakephoto = (Button) findViewById(R.id.button_takephoto);
		_buttontakephoto.setOnClickListener(new ButtonClickHandler());

		_buttonupload = (Button) findViewById(R.id.button_upload);
		_buttonupload.setOnClickListener(new ButtonClickHandler());
		// The upload button stays hidden until a photo decodes.
		_buttonupload.setVisibility(View.GONE);
		
	}
	
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack() {
		System.out.println("On back pressed: "+_uploadpath);
		Intent intent = new Intent(CameraView.this, ExplorerTreeActivity.class);
		// The previous path from the shared SessionData instance goes to the explorer as
		// "filepath".
		String lastpath = SessionData.getInstance().popPreviousPath();
		intent.putExtra("filepath", lastpath);
		intent.putExtra("displaylist", "yes");
		startActivity(intent);
		finish();
	}
	
	public class ButtonClickHandler implements View.OnClickListener {
		public void onClick(View view) {
			if (view.getId() == R.id.button_takephoto) {
				Log.i("MakeMachine", "ButtonClickHandler.onClick()");
				startCameraActivity();
			} else {
				if (view.getId() == R.id.button_upload) {
					// The uploader must be built before startCameraActivity, because that call
					// overwrites _filepath and _filename with the next photo's name.
					new HttpFileUploader(_uploadpath, _filepath, _filename, getApplicationContext());
					Toast.makeText(getApplicationContext(), "Uploading...", Toast.LENGTH_LONG).show();
					startCameraActivity();
				}
			}
		}
	}

	protected void startCameraActivity() {
		Log.i("MakeMachine", "startCameraActivity()");

		_filename = UtilFunctions.Timestamp()+".jpg";
		_filepath = Environment.getExternalStorageDirectory() + "/android/data/com.zalralia.tonido/"+_filename;
		File file = new File(_filepath);
		// Creates the folder so the camera app can write the file; the mkdirs result is not
		// checked.
		file.getParentFile().mkdirs();
		
		Uri outputFileUri = Uri.fromFile(file);

		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); 
		startActivityForResult(cameraIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("MakeMachine", "resultCode: " + resultCode);

		// Other codes are ignored, and so is requestCode, because only request 0 is ever started.
		switch (resultCode) {

		case RESULT_CANCELED:
			Log.i("MakeMachine", "User cancelled");
			break;

		case RESULT_OK:
			onPhotoTaken();
			break;
		}
	}

	protected void onPhotoTaken() {
		Log.i("MakeMachine", "onPhotoTaken");

		// Set before decoding, so a restored activity retries the decode.
		_taken = true;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height: a 2048x1536 photo becomes 512x384, a
		// sixteenth of the pixels.
		options.inSampleSize = 4;

		Bitmap bitmap = BitmapFactory.decodeFile(_filepath, options);

		// Null if the file is missing or unreadable; _field is shown in place of the preview.
		if(bitmap == null)
		{
			_buttonupload.setVisibility(View.GONE);
			_field.setVisibility(View.VISIBLE);
		}
		else
		{
			_image.setImageBitmap(bitmap);

			_field.setVisibility(View.GONE);
			_buttonupload.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("MakeMachine", "onRestoreInstanceState()");
		_filepath = savedInstanceState.getString("filepath");
		_filename = savedInstanceState.getString("filename");
		// Runs after onCreate, so the views exist; this redraws the preview and button state,
		// which recreation resets.
		if (savedInstanceState.getBoolean(CameraView.PHOTO_TAKEN)) {
			onPhotoTaken();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CameraView.PHOTO_TAKEN, _taken);
		outState.putString("filepath", _filepath);
		outState.putString("filename", _filename);
	}
}
