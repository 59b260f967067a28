/*
 * Runs the game's OAuth login screens against a local login server and checks which dialogs show
 * and what reaches Unity. Helpers start a login, wait for the WebView's first page, and confirm
 * the next alert dialog. After confirming, they wait until OauthLogin reports its task ready, so
 * another login can start. The tests cover account and Facebook logins, token refresh, failures at
 * each step, refusing a second login while one runs, the back key and the report page.
 */
package com.garravan.android.oauthlogin;

import static com.garravan.userjoy.blueodyssey.HostSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.garravan.userjoy.blueodyssey.R;
import com.garravan.userjoy.blueodyssey.blueodysseytw;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.LoginServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OauthLoginTest {
	LoginServerStandIn server;
	blueodysseytw game;

	@Before
	public void setUp() throws Exception {
		server = new LoginServerStandIn();
		// Utility's addresses are static and read on each request, so every login request now goes
		// to this server. A test that changes them again affects only itself, since setUp resets
		// them.
		Utility.SERVER_URL = server.url();
		Utility.FACEBOOK_URL = server.url();
		game = startGame().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * startOauth must accept the request; the OauthLogin activity it launches is returned.
	 */
	OauthLogin login(int srcType) {
		assertTrue(game.startOauth("Account", 0, srcType));
		return launchNext(game, OauthLogin.class);
	}

	WebView web(OauthLogin login) {
		return (WebView) login.findViewById(R.id.CustomWebView);
	}

	/** Waits for the login's next dialog and confirms it; gives its message. */
	String confirmDialog() throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded to get the message dialog rather
		// than the busy indicator.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the task to be ready keeps the next login() in the same test from being
		// refused as busy.
		waitUntil(OauthLogin::isOauthAsyncTaskReady);
		return message;
	}

	void loginPageLoaded(OauthLogin login) throws Exception {
		waitUntil(() -> shadowOf(web(login)).getLastLoadedUrl() != null);
	}

	@Test
	public void accountLoginSendsGameAccount() throws Exception {
		OauthLogin login = login(0);
		loginPageLoaded(login);
		followRedirect(web(login));
		assertEquals(game.getString(R.string.OauthSuccessContent0), confirmDialog());
		assertEquals("Account onAndroidReceived uj-1", unityMessages().get(0));
		assertTrue(login.isFinishing());
	}

	@Test
	public void expiredTokenIsRefreshed() throws Exception {
		// With these server settings the login must still end with account uj-1, and the log must
		// show refresh_token requests.
		server.expiredTokens = 1;
		server.tokenLifetime = 1;
		OauthLogin login = login(0);
		loginPageLoaded(login);
		Thread.sleep(2100); // the user types: the refreshed token outlives its own request, not the login's start
		followRedirect(web(login));
		confirmDialog();
		assertEquals("Account onAndroidReceived uj-1", unityMessages().get(0));
		assertEquals(2, ShadowLog.getLogsForTag("OauthLogin").stream().filter(item -> item.msg.contains("refresh_token")).count());
	}

	@Test
	public void loginFailuresShowTheReason() throws Exception {
		OauthLogin login = login(0);
		loginPageLoaded(login);
		// An address that isn't the login redirect stays in the WebView and loads like any other
		// page.
		shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), server.url() + "/help page");
		assertEquals(server.url() + "/help page", shadowOf(web(login)).getLastLoadedUrl());
		// The error_msg parameter of the redirect becomes the dialog's message.
		shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), Utility.GetLoginPage() + "?code=NA&error_msg=denied");
		assertEquals("denied", confirmDialog());

		login = login(0);
		loginPageLoaded(login);
		// An unknown code makes the server's error text the dialog's message.
		shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), Utility.GetLoginPage() + "?code=forged");
		assertEquals("unknown authorization_code", confirmDialog());

		// A wrong path makes the message end with the server's 404 status.
		Utility.SERVER_URL = server.url() + "/missing";
		login(0);
		assertTrue(confirmDialog().endsWith("404"));
		// An unreachable address makes Utility.execute answer 503, which the login reports like a
		// server status.
		Utility.SERVER_URL = "http://127.0.0.1:9";
		login(0);
		assertTrue(confirmDialog().endsWith("503"));
		// None of these failures sends anything to Unity.
		assertTrue(unityMessages().isEmpty());

		// A task whose response check fails shows the generic alert.
		OauthAsyncTask bare = new OauthAsyncTask(game);
		bare.postCheckListener = response -> false;
		bare.execute();
		assertEquals(game.getString(R.string.OauthAlertContent), confirmDialog());
	}

	@Test
	public void facebookLoginSendsGameAccount() throws Exception {
		OauthLogin login = login(1);
		// redirectOf gives the redirect address of the page the login opened; extra empty state
		// and scope parameters on it must not stop the login.
		String redirect = redirectOf(web(login));
		shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), Utility.FACEBOOK_URL + "/login page");
		shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), redirect + "&state=&scope");
		assertEquals(game.getString(R.string.OauthSuccessContent0), confirmDialog());
		assertEquals("Account onAndroidReceived fb-1000", unityMessages().get(0));
	}

	@Test
	public void secondLoginWhileBusyIsRefused() throws Exception {
		OauthLogin login;
		synchronized (server) { // the server answers under its lock, so the request stays in flight
			login = login(0);
			// While the lock is held, the first login's request is still in flight, so a second
			// startOauth is refused and shows the busy dialog checked below.
			assertFalse(game.startOauth("Account", 0, 0));
		}
		assertEquals(game.getString(R.string.OauthOnActive), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		loginPageLoaded(login);
		assertTrue(OauthLogin.isOauthAsyncTaskReady());
	}

	@Test
	public void backKeyLeavesLoginReadyForTheNext() throws Exception {
		synchronized (server) {
			OauthLogin login = login(0);
			// Back while the request is still held must make the task ready at once; Unity then
			// gets onAndroidWebViewFinish with an empty argument.
			login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(OauthLogin.isOauthAsyncTaskReady());
		}
		assertEquals("Account onAndroidWebViewFinish ", unityMessages().get(0));
		assertTrue(game.startOauth("Account", 0, 0));
	}

	@Test
	public void reportPageLoadsAndCloses() throws Exception {
		// The report address has no query, so RequestReport adds '?' before account_id.
		assertTrue(game.OpenReportUrl("https://report.example/page", "Report", "acct-7", 3, true));
		OauthLogin report = launchNext(game, OauthLogin.class);
		assertTrue(shadowOf(web(report)).getLastLoadedUrl().startsWith("https://report.example/page?account_id=acct-7&set_id=3&request_time="));
		report.findViewById(R.id.CloseButton).performClick();
		assertEquals("Report onAndroidWebViewFinish ", unityMessages().get(0));
		assertTrue(report.isFinishing());
	}
}
