/*
 * Drives the game's main activity through the same public calls its Unity scripts make, with one
 * Robolectric test per feature. setUp builds and resumes a fresh activity before each test.
 * Results are read back from what the activity leaves behind: the messages UnityPlayer logs
 * (unityMessages), the next activity it asked Android to start, the latest alert dialog, the
 * clipboard and its saved files. Screens it opens are built with launchNext, so their own clicks
 * and key presses can be driven too.
 */
package com.garravan.userjoy.blueodyssey;

import static com.garravan.userjoy.blueodyssey.HostSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garravan.userjoy.android.customwebview.CustomWebView;
import com.garravan.userjoy.android.teamofservice.TeamOfService;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {
	/**
	 * A back-key press; onKeyDown also takes the key code as its own argument, so both carry
	 * KEYCODE_BACK.
	 */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	ActivityController<blueodysseytw> controller;
	blueodysseytw game;

	@Before
	public void setUp() {
		controller = startGame();
		game = controller.get();
	}

	/**
	 * Checks that a call failed visibly: the newest alert dialog carries the given title string,
	 * and no activity was queued to start instead.
	 */
	void assertAlert(int title) {
		assertEquals(game.getString(title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void createResumePauseRunWithAdStandIns() throws Exception {
		// setUp has already created and resumed the activity, so pausing here runs the pause path
		// as well. The Facebook stub logs one line per publishInstallAndWait call, so two lines
		// mean two calls. waitUntil keeps polling because those calls need not have happened by
		// the time pause returns.
		controller.pause();
		assertNotNull(TapjoyConnect.getTapjoyConnectInstance());
		waitUntil(() -> ShadowLog.getLogsForTag("FacebookSettings").size() == 2);
		assertTrue(game.isGooglePlayReady());
	}

	@Test
	public void openUrlShowsPageAndTellsUnity() throws Exception {
		game.OpenUrl("https://news.example/", "Web", true);
		CustomWebView page = launchNext(game, CustomWebView.class);
		WebView web = (WebView) page.findViewById(R.id.CustomWebView);
		assertEquals("https://news.example/", shadowOf(web).getLastLoadedUrl());

		// The page registers a JavaScript object named openidhandler, and the test calls its
		// checkURL by reflection, as the page's script would. setAccessible is needed because the
		// handler's class need not be public, and invoking a public method of such a class from
		// another package would throw.
		Object handler = shadowOf(web).getJavascriptInterface("openidhandler");
		Method checkURL = handler.getClass().getMethod("checkURL", String.class);
		checkURL.setAccessible(true);
		// After a page start on an address outside the opened one, even a valid token stays
		// unsent. After a start under the opened address, text that isn't JSON or has no token is
		// dropped too.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/?code=1", null);
		checkURL.invoke(handler, "{\"token\":{\"id\":6}}");
		assertTrue(unityMessages().isEmpty());
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://news.example/signed in?code=1", null);
		checkURL.invoke(handler, "not json");
		checkURL.invoke(handler, "{\"other\":{}}");
		assertTrue(unityMessages().isEmpty());
		// JSON wrapped in hidden page markup is pulled out and sent to the Web object's
		// onAndroidReceived, and the page then finishes.
		checkURL.invoke(handler, "<p style=\"visibility:hidden\">{\"token\":{\"id\":5}}</p>");
		assertEquals("Web onAndroidReceived {\"token\":{\"id\":5}}", unityMessages().get(0));
		assertTrue(page.isFinishing());

		// The close button and the back key each report onAndroidWebViewFinish with an empty
		// message, which gives the second and third entries.
		page.findViewById(R.id.CloseButton).performClick();
		page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals("Web onAndroidWebViewFinish ", unityMessages().get(1));
		assertEquals("Web onAndroidWebViewFinish ", unityMessages().get(2));

		// An empty address opens nothing and shows the open-error dialog.
		game.OpenUrl("", "Web", true);
		assertAlert(R.string.WebViewOpenError);
	}

	@Test
	public void clipBoardPutsCodeOnClipboard() {
		// The clipboard is read only after the opened page's start callback has run.
		game.ClipBoard("https://shop.example/", "Web", false, "GIFT-42");
		CustomWebView page = launchNext(game, CustomWebView.class);
		WebView web = (WebView) page.findViewById(R.id.CustomWebView);
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://shop.example/", null);
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("GIFT-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// A null address fails in the same way as the empty one given to OpenUrl.
		game.ClipBoard(null, "Web", false, "GIFT-42");
		assertAlert(R.string.WebViewOpenError);
	}

	@Test
	public void termsAcceptedOnceAreNotShownAgain() {
		// false means the terms are still unanswered, and the terms screen is queued. Once ACCEPT
		// is stored under TeamOfService.ServiceConfirm, the same call returns true and queues
		// nothing.
		assertFalse(game.StartTeamOfService("Terms"));
		TeamOfService terms = launchNext(game, TeamOfService.class);
		assertTrue(((TextView) terms.findViewById(R.id.TeamOfServiceText)).getText().toString().startsWith("Terms of Service"));
		terms.findViewById(R.id.ServiceBeAccept).performClick();
		assertEquals("ACCEPT", game.ReadFileInput(TeamOfService.ServiceConfirm));
		assertEquals("Terms onAndroidServiceReceived ACCEPT", unityMessages().get(0));
		assertTrue(terms.isFinishing());
		assertTrue(game.StartTeamOfService("Terms"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void termsRefusedAreAskedAgain() {
		game.StartTeamOfService("Terms");
		TeamOfService terms = launchNext(game, TeamOfService.class);
		// Back is consumed and closes the screen as a refusal. The refuse click then sends a
		// second REFUSE, and with REFUSE stored the terms are asked for again (false).
		assertTrue(terms.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertTrue(terms.isFinishing());
		terms.findViewById(R.id.ServiceBeRefuse).performClick();
		assertEquals("REFUSE", game.ReadFileInput(TeamOfService.ServiceConfirm));
		assertEquals("Terms onAndroidServiceReceived REFUSE", unityMessages().get(0));
		assertEquals("Terms onAndroidServiceReceived REFUSE", unityMessages().get(1));
		assertFalse(game.StartTeamOfService("Terms"));
	}

	@Test
	public void loginTokenAndFilesRoundTrip() {
		// With storage mounted the token still round-trips, yet no LoginToken.txt appears in the
		// app's external files folder; with storage unmounted it round-trips as well.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game.OverrideLoginToken("token-on-card");
		assertEquals("token-on-card", game.GetLoginToken());
		assertFalse(new File(game.getExternalFilesDir(null), "LoginToken.txt").exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		game.OverrideLoginToken("token-inside");
		assertEquals("token-inside", game.GetLoginToken());

		game.WriteFileInput("Saved", "value");
		assertEquals("value", game.ReadFileInput("Saved"));
		// A name that was never written reads back as null, not as an empty string.
		assertNull(game.ReadFileInput("Missing"));
	}

	@Test
	public void storageIsFreeSpaceInKilobytes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are path, total, free and available blocks, and the expected sizes use the
		// available count. With a 4096-byte BLOCK_SIZE, the card gives 500 × 4096 / 1024 = 2000 KB
		// and the system gives 200 × 4096 / 1024 = 800 KB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 600, 500);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 300, 200);
		assertEquals(500L * ShadowStatFs.BLOCK_SIZE / 1024, game.GetSDCardStorage());
		assertEquals(200L * ShadowStatFs.BLOCK_SIZE / 1024, game.GetSystemStorage());
		// With the card removed, the card figure is 0 rather than the size from the registered
		// stats.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, game.GetSDCardStorage());
	}

	@Test
	public void catalogueEntriesArePushedReplacedAndErased() {
		// Pushing the same SKU twice keeps one entry that holds the later values, so its ID is 7.
		// Erasing clears every entry and resets the stored Base64 key to an empty string.
		game.pushGarravanDeatail("gem100", "$0.99", "gems", 1, "inapp");
		game.pushGarravanDeatail("gem100", "$1.99", "gems", 7, "inapp");
		assertTrue(game.hasGarravanDeatail("gem100"));
		assertEquals(7, game.m_GarravanInventory.getGarravanDetails("gem100").getGarravanID());
		game.m_pBase64RecordGooglePlayCode = "key";
		game.eraseGarravanDeatail();
		assertFalse(game.hasGarravanDeatail("gem100"));
		assertEquals("", game.m_pBase64RecordGooglePlayCode);
	}
}
