/*
 * Shared helpers that let the tests and the example play both Android and Unity around the game
 * activity. startGame and launchNext build activities as Android would, and waitUntil pumps the
 * main looper while background threads finish. registerStore, newKeys, base64 and
 * finishPurchaseScreen serve the billing flow; registerStore must run before the game binds to
 * billing. redirectOf and followRedirect move a WebView on by a real HTTP hop. Everything Unity
 * would receive is read back from the log that UnityPlayer writes to.
 */
package com.garravan.userjoy.blueodyssey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStandIn;
import com.teltatro.cpi.data.CpiModel;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.CpiServerStandIn;

/** The host's part, for the tests and the start example: what Android, the store, a WebView and Unity do. */
public final class HostSupport {
	/**
	 * Returns the messages in arrival order, each as "gameObject method message", so get(0) is the
	 * first one Unity got during the test.
	 */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}

	/** Android starts the game; its CPI report goes to a port of this machine where nothing listens. */
	public static ActivityController<blueodysseytw> startGame() {
		CpiModel.SITE_URL = "http://127.0.0.1:9" + CpiServerStandIn.PATH;
		// setup() takes the activity through create, start, postCreate, resume and visible, so it
		// is ready for calls when it is returned.
		return Robolectric.buildActivity(blueodysseytw.class).setup();
	}

	/** Runs the main looper until condition holds, while background work goes on. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Uses a ten-second limit. Each round first runs whatever is queued on the main looper, so
		// results posted back from background work get delivered. It then tests the condition and
		// sleeps 5 ms to let other threads progress. A condition that is already true returns
		// after a single idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	public static void waitForUnity(String message) throws InterruptedException {
		// Matches the whole message, for example "Terms onAndroidServiceReceived ACCEPT".
		waitUntil(() -> unityMessages().contains(message));
	}

	/** Serves the store's billing bind with a new stand-in store. */
	public static InAppBillingStandIn registerStore() {
		InAppBillingStandIn store = new InAppBillingStandIn(RuntimeEnvironment.getApplication());
		// The game's bind to this action and package is answered with the store's binder. Because
		// that binder is the same object, IInAppBillingService.Stub.asInterface hands back the
		// store itself.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	public static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Makes 1024-bit RSA keys. base64 turns the public key's X.509 encoding into one unwrapped
		// line, the form RequestProduct takes; the private key can be passed to
		// completePurchasesSignedWith.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static String base64(KeyPair keys) {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** The store's purchase screen ends with resultCode and the result its buy intent carries. */
	public static void finishPurchaseScreen(Activity game, int resultCode) {
		// Takes the last startIntentSenderForResult request and unwraps the PendingIntent the
		// store put in BUY_INTENT to the Intent it was made from. It then delivers that Intent
		// with the original request code, as if the purchase screen had closed.
		ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		shadowOf(game).callOnActivityResult(request.requestCode, resultCode, result);
	}

	/** Android starts the activity that game asked for. */
	public static <T extends Activity> T launchNext(Activity game, Class<T> type) {
		// Pops the queued start, so a second call sees the next one. The new activity is built
		// with that very intent, so its extras arrive.
		Intent next = shadowOf(game).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) throw new AssertionError("not started: " + type);
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The WebView loads its page; gives the redirect that the page answers with. */
	public static String redirectOf(WebView web) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so a 3xx answer's Location header comes back instead of the
		// target page. Reading the header is what sends the request, and null means the page did
		// not redirect.
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		page.disconnect();
		return location;
	}

	/** The redirect that the WebView's page answers with goes to its client. */
	public static void followRedirect(WebView web) throws Exception {
		// Hands that location to the client as if the page had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(web));
	}
}
