/*
 * Runs the whole host round once and prints what Unity would receive. Local CPI and login servers
 * are started, and the static URL fields are pointed at them before the activity exists, because
 * its launch already sends the CPI report. Terms, the product query, a purchase attempt and an
 * OAuth login then run in order, each waiting for the game's background work before the next
 * begins.
 */
package com.garravan.userjoy.blueodyssey;

import static com.garravan.userjoy.blueodyssey.HostSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.garravan.android.oauthlogin.OauthLogin;
import com.garravan.android.oauthlogin.Utility;
import com.garravan.userjoy.android.teamofservice.TeamOfService;
import com.teltatro.cpi.data.CpiModel;
import com.teltatro.cpi.utils.SPInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CpiServerStandIn;
import standin.LoginServerStandIn;

/**
 * The start: Android (Robolectric) starts the game's main activity, and this plays the Unity side,
 * calling the activity as the game's scripts do and printing every message that reaches Unity.
 * Run: mvn -B -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		CpiServerStandIn cpi = new CpiServerStandIn();
		LoginServerStandIn login = new LoginServerStandIn();
		CpiModel.SITE_URL = cpi.siteUrl();
		Utility.SERVER_URL = login.url();
		Utility.FACEBOOK_URL = login.url();
		registerStore().addProduct("gem100", "inapp", "$0.99", "100 gems", "A pouch of gems");

		blueodysseytw game = Robolectric.buildActivity(blueodysseytw.class).setup().get();
		// The report is done once SPInfo's reported flag is set; request 0 is that report.
		waitUntil(() -> new SPInfo(game).getBoolean(SPInfo.BOOLEAN_REPORTED));
		System.out.println("CPI report sent: " + cpi.requests().get(0));

		game.StartTeamOfService("Terms");
		launchNext(game, TeamOfService.class).findViewById(R.id.ServiceBeAccept).performClick();

		game.pushGarravanDeatail("gem100", "$0.99", "100 gems", 1, "inapp");
		// The private half of these keys never reaches the store, so the store answers the buy
		// request below with user-cancelled.
		game.RequestProduct(base64(newKeys()));
		waitUntil(game::isProductReady);
		System.out.println("Product: " + game.getSkuDetails("gem100"));
		game.tryToStartPurchaseFlow("gem100", "order-1", null);

		game.startOauth("Account", 0, 0);
		OauthLogin page = launchNext(game, OauthLogin.class);
		WebView web = (WebView) page.findViewById(R.id.CustomWebView);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		followRedirect(web);
		// A ProgressDialog is also an AlertDialog, so this waits past the progress dialog for the
		// login's result dialog, whose positive button is pressed next.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(OauthLogin::isOauthAsyncTaskReady);

		for (String message : unityMessages()) System.out.println("To Unity: " + message);
		cpi.stop();
		login.stop();
	}
}
