package com.zalralia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import homeserver.HomeFileServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric against the stand-in server, which serves a temporary folder. Native
 * graphics decode images for real, so a file that is not an image gives no bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	final Context app = RuntimeEnvironment.getApplication();
	HomeFileServer server;
	String url;

	@Before
	public void startServer() throws IOException {
		server = new HomeFileServer(folder.getRoot().toPath());
		url = "http://127.0.0.1:" + server.start(0) + "/";
		// The app's singletons outlive a test: start each one signed out, with a fresh cache folder.
		SessionData.getInstance().clearCookieStore();
		SessionData.getInstance().clearPathHistory();
		PersistentData.getInstance().path = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	File put(String path, byte[] data) throws IOException {
		File f = new File(folder.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Starts the screen that the given one asked for last. */
	static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) throw new AssertionError("no screen was started from " + from);
		return start(intent);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String lastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Saves the agreement and the stand-in's account, as a person who signed in before. */
	void saveLogin() {
		PersistentData.getInstance().saveEulaAccept(app, true);
		PersistentData.getInstance().saveLoginDetails(app, "demo", "demo", url);
	}

	/** The launcher signs in with the saved account; the explorer it opens lists the root. */
	ExplorerTreeActivity signIn() {
		saveLogin();
		return next(start(LoginActivity.class));
	}
}
