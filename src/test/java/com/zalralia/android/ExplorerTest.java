/*
 * Exercises ExplorerTreeActivity and the screens next to it against a HomeFileServer folder that
 * is filled before each test. The tests cover the sign-in chain that lists the root, refusal of an
 * old server version, browsing with icons, back and home, exit and logout, result codes from child
 * screens, the share button, the plugin list, the folder screen and the email share form. The
 * helpers read the adapter's names and create list rows through the ListView shadow. They open a
 * row by clicking it and idling the main looper so that the listing answer is applied.
 */
package com.zalralia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExplorerTest extends AppTestBase {
	@Before
	public void fillFolder() throws Exception {
		// There is one file per icon kind plus a subfolder, so the root holds only Docs and Music.
		for (String name : new String[] {"a.pdf", "b.xls", "c.doc", "d.mp3", "e.jpg", "f.txt"}) {
			put("Docs/" + name, name.getBytes());
		}
		put("Docs/Sub/g.txt", new byte[1]);
		put("Music/h.mp3", new byte[1]);
	}

	static List<String> names(ExplorerTreeActivity explorer) {
		List<String> names = new ArrayList<>();
		// Reads the adapter's items as strings, so the names come in display order.
		for (int i = 0; i < explorer.getListAdapter().getCount(); i++) names.add((String) explorer.getListAdapter().getItem(i));
		return names;
	}

	static View row(ExplorerTreeActivity explorer, int position) {
		ListView list = explorer.getListView();
		// Robolectric creates no row views until populateItems runs. Without it, getChildAt would
		// find nothing.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	static ExplorerTreeActivity open(ExplorerTreeActivity explorer, int position) {
		row(explorer, position).performClick();
		// Idling lets the listing answer reach the screen before callers read names.
		idle();
		return explorer;
	}

	static int icon(View row) {
		// Compares the resource id the drawable was created from, not its pixels.
		return shadowOf(((ImageView) row.findViewById(R.id.tonido_file_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startChainChecksVersionRecordsWebshareAndListsTheRoot() {
		ExplorerTreeActivity explorer = signIn();
		assertEquals(List.of("Docs", "Music"), names(explorer));
		// The signed-in session records the webshare address as the server URL plus app/webshare/.
		assertEquals(url + "app/webshare/", SessionData.getInstance().getWebshareURL());
		assertEquals("\\", text(explorer, R.id.tonido_currentfoldername));
	}

	@Test
	public void tooOldAServerShowsTheVersionMessageWhoseOkLogsOut() {
		// Version 2.9 is refused here, and 3.0 is accepted further down.
		server.version = "2.9";
		ExplorerTreeActivity explorer = signIn();
		assertEquals(explorer.getString(R.string.tonido_msg_wrongversion), lastMessage());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button is the dialog's only choice. It starts the login screen without
		// autologin and clears the saved login.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent login = shadowOf(explorer).getNextStartedActivity();
		assertFalse(login.getBooleanExtra("autologin", true));
		assertEquals("", PersistentData.getInstance().getSavedLogin(app));

		server.version = "3.0";
		assertEquals(List.of("Docs", "Music"), names(signIn()));
	}

	@Test
	public void browseListsFoldersWithIconsAndGoesBackAndHome() {
		ExplorerTreeActivity explorer = open(signIn(), 0);
		// Folders come before files, and each group is in alphabetical order.
		assertEquals(List.of("Sub", "a.pdf", "b.xls", "c.doc", "d.mp3", "e.jpg", "f.txt"), names(explorer));
		assertEquals("\\Docs", text(explorer, R.id.tonido_currentfoldername));
		int[] icons = {R.drawable.icon_folder, R.drawable.icon_pdf, R.drawable.icon_xls, R.drawable.icon_doc,
				R.drawable.icon_music, R.drawable.icon_photo, R.drawable.icon_gen};
		// The assertion message is the row's name, so a failure shows which row had the wrong
		// icon.
		for (int i = 0; i < icons.length; i++) assertEquals(names(explorer).get(i), icons[i], icon(row(explorer, i)));

		open(explorer, 0);
		// A subfolder is joined with "/" after the leading backslash.
		assertEquals("\\Docs/Sub", text(explorer, R.id.tonido_currentfoldername));
		// Each back press climbs one level: from Sub back to Docs, where Sub is row 0 again, then
		// to the root.
		explorer.onBackPressed();
		idle();
		assertEquals("Sub", names(explorer).get(0));
		explorer.onBackPressed();
		idle();
		assertEquals(List.of("Docs", "Music"), names(explorer));

		open(explorer, 1);
		// Home returns to the root from any depth.
		shadowOf(explorer).clickMenuItem(R.id.home);
		idle();
		assertEquals(List.of("Docs", "Music"), names(explorer));
	}

	@Test
	public void exitReturnsToTheFormAndLogoutAlsoClearsSavedDetails() {
		ExplorerTreeActivity explorer = signIn();
		// Exit finishes the screen and starts the login screen without autologin, but keeps the
		// saved profile. Logout also clears the saved login and the cookies.
		shadowOf(explorer).clickMenuItem(R.id.exit);
		assertTrue(explorer.isFinishing());
		assertFalse(shadowOf(explorer).getNextStartedActivity().getBooleanExtra("autologin", true));
		assertEquals("demo", PersistentData.getInstance().getSavedLogin(app));

		explorer = signIn();
		explorer.findViewById(R.id.tonido_logout_button).performClick();
		assertFalse(shadowOf(explorer).getNextStartedActivity().getBooleanExtra("autologin", true));
		assertEquals("", PersistentData.getInstance().getSavedLogin(app));
		assertTrue(SessionData.getInstance().getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void childResultCodesDoHomeAndExit() {
		ExplorerTreeActivity explorer = open(signIn(), 0);
		shadowOf(explorer).clickMenuItem(R.id.gallery);
		Intent gallery = shadowOf(explorer).getNextStartedActivity();
		// A HOME_MENU result from a child reloads the root listing. An EXIT_MENU result finishes
		// the explorer and starts LoginActivity.
		shadowOf(explorer).receiveResult(gallery, ExplorerTreeActivity.HOME_MENU, null);
		idle();
		assertEquals(List.of("Docs", "Music"), names(explorer));

		shadowOf(explorer).receiveResult(gallery, ExplorerTreeActivity.EXIT_MENU, null);
		assertTrue(explorer.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareButtonSendsTheStandInsLinkAndIsHiddenAtTheRoot() {
		ExplorerTreeActivity explorer = signIn();
		// At the root the share button is hidden. Inside Docs, row 1 (a.pdf) shows it.
		assertEquals(View.INVISIBLE, row(explorer, 0).findViewById(R.id.explorer_share_button).getVisibility());

		open(explorer, 0);
		View share = row(explorer, 1).findViewById(R.id.explorer_share_button);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		idle();
		// The chooser wraps a send intent whose text holds the server's share link.
		Intent chooser = shadowOf(explorer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url + "share/"));
	}

	@Test
	public void withoutWebshareTheShareButtonSaysItIsNotActive() {
		// When the server reports webshare as "none", a tap on share shows the not-active message.
		server.webshare = "none";
		ExplorerTreeActivity explorer = open(signIn(), 0);
		row(explorer, 1).findViewById(R.id.explorer_share_button).performClick();
		assertEquals(explorer.getString(R.string.tonido_msg_webshare_notactive), lastMessage());
	}

	@Test
	public void pluginListOpensTheExplorerAndItsResetClearsTheLogin() {
		signIn();
		PluginListActivity plugins = start(PluginListActivity.class);
		// The first plugin row is Explorer, and a click on it starts the explorer. Reset login
		// starts LoginActivity and clears the saved login.
		assertEquals("Explorer", plugins.getListAdapter().getItem(0));
		ListView list = plugins.getListView();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(ExplorerTreeActivity.class.getName(), shadowOf(plugins).getNextStartedActivity().getComponent().getClassName());

		plugins.findViewById(R.id.tonido_resetlogin_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(plugins).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PersistentData.getInstance().getSavedLogin(app));
	}

	@Test
	public void folderScreenShowsItsNameAndOpenListsItInTheExplorer() {
		signIn();
		// A "dir" entry is built by hand and passed under "filePathdata", with no listing
		// involved.
		ExplorerFilePathInfo docs = new ExplorerFilePathInfo("Docs", "Docs", "dir", "", 1, "Docs", "0");
		FolderActivity folder = start(new Intent(app, FolderActivity.class).putExtra("filePathdata", docs));
		assertEquals("Docs", text(folder, R.id.tonido_foldername));
		folder.findViewById(R.id.tonido_openfolder_button).performClick();
		ExplorerTreeActivity explorer = next(folder);
		assertEquals("\\Docs", text(explorer, R.id.tonido_currentfoldername));
		// Row 1, because Sub holds row 0.
		assertEquals("a.pdf", names(explorer).get(1));
	}

	@Test
	public void shareFormSendsAnEmailToEachRecipient() {
		ShareActivity form = start(new Intent(app, ShareActivity.class).putExtra("shareurl", "http://x/share/1"));
		assertTrue(text(form, R.id.tonido_share_body).contains("http://x/share/1"));
		((android.widget.TextView) form.findViewById(R.id.tonido_share_to)).setText("a@example.org,b@example.org");
		form.findViewById(R.id.tonido_emailsend_button).performClick();
		// The started intent is a chooser, so the send intent is read from its EXTRA_INTENT.
		Intent send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(form.isFinishing());
	}
}
