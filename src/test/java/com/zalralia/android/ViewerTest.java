/*
 * Tests the file viewers reached from the explorer. Documents are downloaded to the public cache
 * and handed to another app, and other files load in a WebView with the session cookie. The tests
 * also cover the single-image viewer and the gallery, progress dialogs, and the music player's
 * URLs, song moves, call handling and release. Images are real JPEG or PNG bytes made with
 * ImageIO, so native graphics decode them and the drawable's width can be checked. Music uses
 * ShadowMediaPlayer with fixed media info, and the waits poll the player's state.
 */
package com.zalralia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;

public class ViewerTest extends AppTestBase {
	/**
	 * Encodes a black RGB image of the given size as jpg or png.
	 */
	static byte[] image(int width, int height, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/** Signs in, opens the root folder at the given row, then taps the given row in it. */
	ExplorerTreeActivity tap(int folder, int file) {
		// ExplorerTest.open idles after opening the folder, but the file tap does not, so callers
		// follow it with next().
		ExplorerTreeActivity explorer = ExplorerTest.open(signIn(), folder);
		ExplorerTest.row(explorer, file).performClick();
		return explorer;
	}

	static int width(ImageView view) {
		Drawable d = view.getDrawable();
		// Returns -1 when there is no drawable, so an image that failed to decode shows up as a
		// value rather than an exception.
		return d == null ? -1 : d.getIntrinsicWidth();
	}

	@Test
	public void documentsAreDownloadedAndHandedToAViewer() throws Exception {
		// Only Docs exists here, so Docs is root row 0 and the PDF is its row 0.
		put("Docs/a.pdf", "%PDF-1.4 test".getBytes());
		ViewFileActivity viewer = next(tap(0, 0));
		Intent view = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The pdf extension gives application/pdf, and the file is saved directly in the public
		// cache.
		assertEquals("application/pdf", view.getType());
		File downloaded = new File(view.getData().getPath());
		assertEquals(PersistentData.getInstance().getTonidoPublicCache(), downloaded.getParentFile());
		assertArrayEquals("%PDF-1.4 test".getBytes(), Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void otherFilesLoadInTheWebViewWithTheSessionCookie() throws Exception {
		put("Docs/notes.txt", "hello".getBytes());
		ViewFileActivity viewer = next(tap(0, 0));
		// In filepath the "/" of Docs/notes.txt is encoded as %2F, while filename is the bare
		// name.
		String expected = url + "core/downloadfile?filepath=Docs%2Fnotes.txt&filename=notes.txt";
		assertEquals(expected, shadowOf((WebView) viewer.findViewById(R.id.tonido_viewfile_webview)).getLastLoadedUrl());
		// The cookie manager holds the session cookie for this URL, so the WebView's request is
		// signed in.
		assertTrue(CookieManager.getInstance().getCookie(expected).contains("session="));
	}

	@Test
	public void imageViewerMovesAmongTheFolderImagesAndLongPressOpensTheWebView() throws Exception {
		// b.txt sits between the images, so next goes from a.jpg straight to c.png. The next
		// button is hidden at the last image.
		put("Pics/a.jpg", image(40, 30, "jpg"));
		put("Pics/b.txt", new byte[1]);
		put("Pics/c.png", image(50, 30, "png"));
		ViewImageActivity viewer = next(tap(0, 0));
		ImageView image = viewer.findViewById(R.id.tonido_imageview_webview);
		assertEquals("a.jpg", text(viewer, R.id.tonido_image_name));
		assertEquals(40, width(image));

		viewer.findViewById(R.id.tonido_nextimage_button).performClick();
		idle();
		assertEquals("c.png", text(viewer, R.id.tonido_image_name));
		assertEquals(50, width(image));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.tonido_nextimage_button).getVisibility());
		viewer.findViewById(R.id.tonido_previousimage_button).performClick();
		idle();
		assertEquals("a.jpg", text(viewer, R.id.tonido_image_name));

		image.performLongClick();
		ImageWebViewActivity web = next(viewer);
		// A long press opens the slide URL, whose name parameter is the encoded path, and no alert
		// is left showing.
		String slide = url + "core/getfsslideimage?name=Pics%2Fa.jpg";
		assertEquals(slide, shadowOf((WebView) web.findViewById(R.id.tonido_viewimage_webview)).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(slide).contains("session="));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lastMessage(), dialog == null || !dialog.isShowing());
	}

	@Test
	public void galleryShowsThumbnailsAndTheTappedImage() throws Exception {
		// The three widths differ (400, 200, 100), so the width shown tells which image is
		// displayed.
		put("Pics/a.jpg", image(400, 300, "jpg"));
		put("Pics/b.png", image(200, 100, "png"));
		put("Pics/c.png", image(100, 50, "png"));
		ExplorerTreeActivity explorer = ExplorerTest.open(signIn(), 0);
		shadowOf(explorer).clickMenuItem(R.id.gallery);
		ViewImageGalleryActivity gallery = next(explorer);
		assertEquals("a.jpg", text(gallery, R.id.tonido_image_name));
		assertEquals(400, width(gallery.findViewById(R.id.tonido_imageview_webview)));
		Gallery strip = gallery.findViewById(R.id.tonido_image_gallery);
		// A thumbnail is 120 wide where the full image is 400, so the strip holds scaled copies.
		assertEquals(120, width((ImageView) strip.getChildAt(0)));

		strip.performItemClick(strip.getChildAt(1), 1, 1);
		idle();
		assertEquals("b.png", text(gallery, R.id.tonido_image_name));

		// Quick taps while an image downloads: the last one tapped is the one that shows.
		for (int i = 0; i < 3; i++) strip.performItemClick(strip.getChildAt(i), i, i);
		idle();
		// c.png, which is 100 wide, must be both the name shown and the image shown.
		assertEquals("c.png", text(gallery, R.id.tonido_image_name));
		assertEquals(100, width(gallery.findViewById(R.id.tonido_imageview_webview)));
		// Exit sets the EXIT_MENU result and finishes, which the explorer handles as exit.
		shadowOf(gallery).clickMenuItem(R.id.exit);
		assertEquals(ExplorerTreeActivity.EXIT_MENU, shadowOf(gallery).getResultCode());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void galleryOfAFolderWithoutImagesSaysSo() throws Exception {
		// At the root, Music (row 0) holds no images. Inside Pics, the Empty folder sorts first
		// and holds nothing.
		put("Music/a.mp3", new byte[1]);
		put("Pics/a.jpg", image(40, 30, "jpg"));
		new File(folder.getRoot(), "Pics/Empty").mkdirs();
		ExplorerTreeActivity explorer = ExplorerTest.open(signIn(), 0);
		shadowOf(explorer).clickMenuItem(R.id.gallery);
		ViewImageGalleryActivity gallery = next(explorer);
		assertEquals("No photos in the folder", text(gallery, R.id.tonido_image_name));
		shadowOf(gallery).clickMenuItem(R.id.home);
		assertEquals(ExplorerTreeActivity.HOME_MENU, shadowOf(gallery).getResultCode());

		shadowOf(explorer).clickMenuItem(R.id.home);
		idle();
		// Home, then Pics at row 1, then Empty at row 0.
		ExplorerTest.open(ExplorerTest.open(explorer, 1), 0);
		shadowOf(explorer).clickMenuItem(R.id.gallery);
		assertEquals("No photos in the folder", text(next(explorer), R.id.tonido_image_name));
	}

	@Test
	public void anAutoClosingProgressLeavesALaterProgressOpen() {
		ExplorerTreeActivity explorer = signIn();
		// Two progress dialogs are shown in a row. After a second of main-looper time the later
		// one must still be showing.
		TonidoAlert.showProgress(explorer);
		TonidoAlert.showProgress(explorer, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		TonidoAlert.dismissProgress();
	}

	static void awaitState(MediaPlayer mp, ShadowMediaPlayer.State state) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about two seconds, then asserts the state so that a
		// timeout fails with the actual state.
		for (int i = 0; i < 100 && shadowOf(mp).getState() != state; i++) Thread.sleep(20);
		assertEquals(state, shadowOf(mp).getState());
	}

	String playing(MusicPlayerActivity player) throws Exception {
		// Runs 100 ms of main-looper time so the queued steps can run, then waits for STARTED and
		// returns the source URI.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitState(player.mp, ShadowMediaPlayer.State.STARTED);
		return shadowOf(player.mp).getSourceUri().toString();
	}

	@Test
	public void musicPlaysTheStandInsAudioUrlAndMovesAmongSongs() throws Exception {
		put("Music/a.mp3", "song a".getBytes());
		put("Music/b.txt", new byte[1]);
		put("Music/c.mp3", "song c".getBytes());
		// Every source reports a 60-second duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MusicPlayerActivity player = next(tap(0, 0));
		String audio = playing(player);
		// The URL carries bitrate 56, the encoded path and an auth token. Reading it returns the
		// file's bytes, so the server serves that address.
		assertTrue(audio, audio.startsWith(url + "getaudio/1.mp3?bitrate=56&filepath=Music%2Fa.mp3&authtoken="));
		try (InputStream in = new URL(audio).openStream()) {
			assertArrayEquals("song a".getBytes(), in.readAllBytes());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two seconds of looper time, the position reads 0:01 or 0:02.
		assertTrue(text(player, R.id.tonido_song_details).matches("0:0[12]"));
		assertEquals("Buffered: 0:00", text(player, R.id.tonido_song_buffered_details));

		player.findViewById(R.id.tonido_skipforward_button).performClick();
		idle();
		// Skipping forward passes over b.txt to c.mp3. A second skip at the last song stays on
		// c.mp3, and skipping back returns to a.mp3.
		assertTrue(playing(player).contains("filepath=Music%2Fc.mp3&"));
		player.findViewById(R.id.tonido_skipforward_button).performClick();
		assertEquals("c.mp3", text(player, R.id.tonido_song_name));
		player.findViewById(R.id.tonido_skipbackward_button).performClick();
		idle();
		assertTrue(playing(player).contains("filepath=Music%2Fa.mp3&"));

		// Stop resets the player to IDLE and shows "Stopped".
		player.findViewById(R.id.tonido_stop_button).performClick();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mp).getState());
		assertEquals("Stopped", text(player, R.id.tonido_song_details));
	}

	@Test
	public void aRingingCallPausesTheMusicAndHomeGoesBackToTheExplorer() throws Exception {
		put("Music/a.mp3", "song a".getBytes());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MusicPlayerActivity player = next(tap(0, 0));
		playing(player);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call state resets the player to IDLE and marks it as stopped.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mp).getState());
		assertEquals(MusicPlayerActivity.PLAYER_STATUS_STOPPED, player.getPlayerStatus());
		// Home sets the HOME_MENU result and finishes the player.
		shadowOf(player).clickMenuItem(R.id.home);
		assertEquals(ExplorerTreeActivity.HOME_MENU, shadowOf(player).getResultCode());
		assertTrue(player.isFinishing());
	}

	@Test
	public void aPlayerClosedByTheSystemReleasesItsMusic() throws Exception {
		put("Music/a.mp3", "song a".getBytes());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent intent = shadowOf(tap(0, 0)).getNextStartedActivity();
		ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
		playing(controller.get());
		MediaPlayer mp = controller.get().mp;
		// Pausing, stopping and destroying the activity takes the player to END, so it is
		// released.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}
}
