/*
 * Covers the sign-in paths against HomeFileServer: the first-start agreement, the login form with
 * right and wrong details, its cancel, sign-in from saved details, and the secret question that is
 * asked when the server sets one. form() marks the agreement as accepted, so LoginActivity shows
 * the form instead of the agreement. type() fills the three fields, taps login and idles, so the
 * server's answer is handled before anything is asserted.
 */
package com.zalralia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class SignInTest extends AppTestBase {
	LoginActivity form() {
		PersistentData.getInstance().saveEulaAccept(app, true);
		return start(LoginActivity.class);
	}

	void type(LoginActivity form, String profile, String password, String address) {
		((TextView) form.findViewById(R.id.tonido_username_input)).setText(profile);
		((TextView) form.findViewById(R.id.tonido_password_input)).setText(password);
		((TextView) form.findViewById(R.id.tonido_url_input)).setText(address);
		form.findViewById(R.id.tonido_login_button).performClick();
		idle();
	}

	@Test
	public void firstStartShowsTheAgreementAndAcceptOpensTheLoginForm() {
		// With no accepted agreement saved, LoginActivity starts the agreement screen first.
		UserAgreementActivity agreement = next(start(LoginActivity.class));
		assertTrue(text(agreement, R.id.tonido_useragreement).startsWith("User Agreement\n"));

		agreement.findViewById(R.id.tonido_accept_button).performClick();
		assertTrue(PersistentData.getInstance().getEulaAccept(app));
		assertTrue(agreement.isFinishing());
		LoginActivity form = next(agreement);
		assertEquals("http://", text(form, R.id.tonido_url_input));
	}

	@Test
	public void declineClosesTheAgreementWithoutSavingIt() {
		UserAgreementActivity agreement = next(start(LoginActivity.class));
		agreement.findViewById(R.id.tonido_decline_button).performClick();
		assertTrue(agreement.isFinishing());
		assertFalse(PersistentData.getInstance().getEulaAccept(app));
	}

	@Test
	public void rightDetailsOpenTheExplorerAndAreSaved() {
		LoginActivity form = form();
		// The profile is typed as "Demo" but saved as "demo", so the screen changes it to lower
		// case before saving.
		type(form, "Demo", "demo", url);
		assertEquals(ExplorerTreeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertEquals("demo", PersistentData.getInstance().getSavedLogin(app));
		assertEquals(url, PersistentData.getInstance().getSavedUrl(app));
	}

	@Test
	public void loginFormRefusalsShowTheirMessages() {
		LoginActivity form = form();
		// A wrong password shows the server's refusal text.
		type(form, "demo", "wrong", url);
		assertEquals("Invalid profile name or password", lastMessage());

		// An empty password and an address without a scheme are refused with their own messages.
		// None of the three refusals leaves a session cookie.
		type(form, "demo", "", url);
		assertEquals(form.getString(R.string.tonido_msg_emptylogin), lastMessage());
		type(form, "demo", "demo", "127.0.0.1/");
		assertEquals(form.getString(R.string.tonido_msg_url_mistype), lastMessage());
		assertTrue(SessionData.getInstance().getCookieStore().getCookies().isEmpty());

		// With the server stopped, the server-down message shows and no screen is started.
		server.stop();
		type(form, "demo", "demo", url);
		assertEquals(form.getString(R.string.tonido_msg_serverdown), lastMessage());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void cancelClearsSavedDetailsAndCloses() {
		saveLogin();
		// With autologin false, the form shows the saved details instead of signing in. Cancel
		// then clears them.
		LoginActivity form = start(new Intent(app, LoginActivity.class).putExtra("autologin", false));
		assertEquals("demo", text(form, R.id.tonido_username_input));
		form.findViewById(R.id.tonido_logincancel_button).performClick();
		assertTrue(form.isFinishing());
		assertEquals("", PersistentData.getInstance().getSavedLogin(app));
	}

	@Test
	public void savedDetailsSignInWithoutTheForm() {
		saveLogin();
		LoginActivity launcher = start(LoginActivity.class);
		// With saved details, the launcher never shows the form (there is no login button),
		// finishes, and starts the explorer.
		assertNull(launcher.findViewById(R.id.tonido_login_button));
		assertTrue(launcher.isFinishing());
		assertEquals(ExplorerTreeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void secretQuestionIsAskedThenAnsweredAtOnceOnLaterStarts() {
		// The server asks this question and accepts only "Rex".
		server.secretQuestion = "First pet?";
		server.secretAnswer = "Rex";
		LoginActivity form = form();
		type(form, "demo", "demo", url);
		SecretQnaActivity qna = next(form);
		assertEquals("First pet?", text(qna, R.id.tonido_secretq_input));

		// An empty answer and a wrong answer each show their message. The right one starts the
		// explorer and is saved.
		qna.findViewById(R.id.tonido_secretqna_button).performClick();
		assertEquals(qna.getString(R.string.tonido_msg_secretqempty), lastMessage());
		answer(qna, "Max");
		assertEquals(qna.getString(R.string.tonido_msg_secretqfailed), lastMessage());
		answer(qna, "Rex");
		assertEquals(ExplorerTreeActivity.class.getName(), shadowOf(qna).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Rex", PersistentData.getInstance().getSavedSecretAns(app));

		// Clearing the cookies forces a new sign-in. The question screen then sends the saved
		// answer without showing its button and goes on to the explorer.
		SessionData.getInstance().clearCookieStore();
		SecretQnaActivity later = next(start(LoginActivity.class));
		assertNull(later.findViewById(R.id.tonido_secretqna_button));
		Activity explorer = next(later);
		assertTrue(explorer instanceof ExplorerTreeActivity);
	}

	@Test
	public void secretQuestionCancelClearsEverythingAndReturnsToTheForm() {
		server.secretQuestion = "First pet?";
		LoginActivity form = form();
		type(form, "demo", "demo", url);
		SecretQnaActivity qna = next(form);
		// Cancel clears the saved login and returns to a blank form.
		qna.findViewById(R.id.tonido_secretqna_cancel_button).performClick();
		assertEquals("", PersistentData.getInstance().getSavedLogin(app));
		LoginActivity again = next(qna);
		assertEquals("", text(again, R.id.tonido_username_input));
	}

	/**
	 * Fills in the answer, taps the button and idles so the server's reply is handled.
	 */
	void answer(SecretQnaActivity qna, String text) {
		((TextView) qna.findViewById(R.id.tonido_secreta_input)).setText(text);
		qna.findViewById(R.id.tonido_secretqna_button).performClick();
		idle();
	}
}
