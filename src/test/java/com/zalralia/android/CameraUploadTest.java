/*
 * Drives a camera upload from start to end. The explorer's camera menu refuses at the root and
 * opens CameraView once a folder has been entered. A faked camera app and a faked media scanner
 * supply the photo. The test checks that bytes which are not an image keep the upload button
 * hidden, and that a photo delivered to a recreated screen still enables upload. It then checks
 * that the uploaded bytes land in the served folder and that they show in the explorer listing
 * after going back.
 */
package com.zalralia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CameraUploadTest extends AppTestBase {

	/** The device's media scanner, which the platform asks about a file:// camera output: it answers with the file's Uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Every call is answered the same way: arg is wrapped as a file Uri under EXTRA_STREAM,
		 * and method and extras are ignored.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * Returning true from onCreate marks the provider as loaded. The other overrides do
		 * nothing, because only call is used.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * Taps the take-photo button, answers the capture intent it started, and returns the file that
	 * was written.
	 */
	static File takePhoto(CameraView camera, byte[] photo) throws Exception {
		camera.findViewById(R.id.button_takephoto).performClick();
		return answer(camera, shadowOf(camera).getNextStartedActivity(), photo);
	}

	/** The device's camera app: writes the given bytes to the file that CameraView asked for, in a folder it doesn't make. */
	static File answer(CameraView camera, Intent capture, byte[] photo) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(output.toPath(), photo);
		// The result carries no data, so CameraView has to read the photo from the path it chose
		// itself.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		return output;
	}

	@Test
	public void cameraUploadsThePhotoIntoTheFolderOnScreen() throws Exception {
		// The scanner is registered under MediaStore.AUTHORITY before any screen can ask it about
		// the photo.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// Photos is the only root folder, so it is row 0. After the upload it lists two names.
		put("Photos/old.txt", new byte[1]);
		ExplorerTreeActivity explorer = signIn();
		shadowOf(explorer).clickMenuItem(R.id.camera);
		// No folder is open at the root, so the camera menu shows this message and starts no
		// CameraView.
		assertEquals("Please Choose a Folder to Upload Photos", lastMessage());

		ExplorerTest.open(explorer, 0);
		shadowOf(explorer).clickMenuItem(R.id.camera);
		// The controller is kept so that recreate() below can simulate the device turning.
		ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class,
				shadowOf(explorer).getNextStartedActivity()).setup();
		CameraView camera = controller.get();
		assertEquals("Folder ..Photos", camera.getTitle().toString());

		// Text bytes decode to no bitmap, so the field stays visible and the upload button stays
		// hidden.
		takePhoto(camera, "not a photo".getBytes());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.field).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.button_upload).getVisibility());
		// The device turns while the camera app is open, so the screen that gets the photo is a new one.
		camera.findViewById(R.id.button_takephoto).performClick();
		Intent capture = shadowOf(camera).getNextStartedActivity();
		camera = controller.recreate().get();
		// The answer goes to the new instance, so the output path must survive recreation.
		File photo = answer(camera, capture, ViewerTest.image(64, 48, "jpg"));
		assertEquals(View.GONE, camera.findViewById(R.id.field).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.button_upload).getVisibility());

		camera.findViewById(R.id.button_upload).performClick();
		assertEquals("Uploading...", ShadowToast.getTextOfLatestToast());
		File uploaded = new File(folder.getRoot(), "Photos/" + photo.getName());
		// The upload runs on a background thread and its toast arrives through the main looper.
		// The loop polls up to 100 times at 20 ms, about two seconds, and idles the looper each
		// time.
		for (int i = 0; i < 100 && !"Upload Complete".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("Upload Complete", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));

		// Any screen started before back is discarded, so next(camera) picks up the one that back
		// starts.
		shadowOf(camera).getNextStartedActivity();
		camera.onBackPressed();
		ExplorerTreeActivity back = next(camera);
		assertEquals("\\Photos", text(back, R.id.tonido_currentfoldername));
		// The photo's name is only known from the returned file, and it sorts before old.txt.
		assertEquals(List.of(photo.getName(), "old.txt"), ExplorerTest.names(back));
	}
}
