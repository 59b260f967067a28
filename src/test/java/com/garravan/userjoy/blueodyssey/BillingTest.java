/*
 * Runs the game's billing against a local store registered as the billing service. It checks what
 * reaches Unity, the purchase cart kept under each developer payload, and the SKU details. The
 * catalogue gets three entries before each test, one of which the store never sells. openStore
 * registers the store and asks for products with the test key, and buy has the store sign
 * purchases with the matching private key so that they verify.
 */
package com.garravan.userjoy.blueodyssey;

import static com.garravan.userjoy.blueodyssey.HostSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.android.vending.billing.InAppBillingStandIn;

import java.security.KeyPair;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String PURCHASE = "InAppPurchaseManager onAndroidPurchaseReceived ";
	/**
	 * Made once and shared by every test in the class.
	 */
	static KeyPair keys;

	InAppBillingStandIn store;
	blueodysseytw game;

	@Before
	public void setUp() throws Exception {
		if (keys == null) keys = newKeys();
		game = startGame().get();
		game.pushGarravanDeatail("gem100", "$0.99", "gems", 1, "inapp");
		game.pushGarravanDeatail("gem500", "$3.99", "gems", 2, "inapp");
		// The store is never given this SKU, so no details come back for it.
		game.pushGarravanDeatail("unlisted", "$1", "gone", 3, "inapp");
	}

	void openStore() throws Exception {
		store = registerStore();
		store.addProduct("gem100", "inapp", "$0.99", "100 gems", "A pouch of gems");
		store.addProduct("gem500", "inapp", "$3.99", "500 gems", "A chest of gems");
		game.RequestProduct(base64(keys));
		waitUntil(game::isProductReady);
	}

	void buy(String sku, String payload) throws Exception {
		if (store == null) openStore();
		// Purchases signed with this private key verify against the public key that openStore gave
		// to RequestProduct.
		store.completePurchasesSignedWith(keys.getPrivate());
		assertTrue(game.tryToStartPurchaseFlow(sku, payload, null));
		finishPurchaseScreen(game, Activity.RESULT_OK);
	}

	@Test
	public void requestProductAnswersForListedSkus() throws Exception {
		assertFalse(game.hasSkuDetails("gem100"));
		openStore();
		assertTrue(game.hasSkuDetails("gem100"));
		assertTrue(game.getSkuDetails("gem500").contains("\"price\":\"$3.99\""));
		assertFalse(game.hasSkuDetails("unlisted"));
	}

	@Test
	public void withoutStoreBillingIsUnavailable() throws Exception {
		// No store is registered, so code 3 (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) is
		// expected; a failed bind and getService both give it.
		game.RequestProduct(base64(keys));
		waitUntil(() -> true);
		assertFalse(game.isProductReady());
		game.tryToStartPurchaseFlow("gem100", "order-1", null);
		assertEquals(List.of(PURCHASE + "3"), unityMessages());
	}

	@Test
	public void paidPurchaseWaitsInCart() throws Exception {
		buy("gem100", "order-1");
		assertTrue(game.hasProcessPurchase("order-1"));
		assertTrue(game.getProcessPurchase("order-1").contains("\"productId\":\"gem100\""));
		assertFalse(game.getProcessPurchaseSignature("order-1").isEmpty());
		assertFalse(game.isWaitProcessDataEmpty());
		assertTrue(game.hasWaitProcessData("order-1"));
		assertEquals("order-1", game.popWaitProcessData());
		assertFalse(game.hasWaitProcessData("order-1"));
		assertTrue(game.isWaitProcessDataEmpty());
	}

	@Test
	public void failedPurchasesReachUnityAndLeaveCartEmpty() throws Exception {
		openStore();
		assertTrue(game.tryToStartPurchaseFlow("gem100", "order-1", null));
		// Without a signing key set on the store, the purchase ends with the store's code 1, which
		// checkResponse passes on as the result.
		assertEquals(PURCHASE + "1", unityMessages().get(0));

		// A purchase signed with a different key fails verifyPurchase, which gives -1003
		// (IABHELPER_VERIFICATION_FAILED).
		store.completePurchasesSignedWith(newKeys().getPrivate());
		game.tryToStartPurchaseFlow("gem100", "order-2", null);
		finishPurchaseScreen(game, Activity.RESULT_OK);
		assertEquals(PURCHASE + "-1003", unityMessages().get(1));

		game.tryToStartPurchaseFlow("gem500", "order-3", null);
		finishPurchaseScreen(game, Activity.RESULT_CANCELED);
		// -1005 is IABHELPER_USER_CANCELLED, which handleActivityResult gives for RESULT_CANCELED.
		assertEquals(PURCHASE + "-1005", unityMessages().get(2));
		assertFalse(game.hasProcessPurchase("order-2") || game.hasProcessPurchase("order-3"));
		assertTrue(game.isWaitProcessDataEmpty());

		// An empty SKU or a null payload is refused without a Unity message, so the count stays at
		// 3.
		assertFalse(game.tryToStartPurchaseFlow("", "order-4", null));
		assertFalse(game.tryToStartPurchaseFlow("gem100", null, null));
		assertEquals(3, unityMessages().size());
	}

	@Test
	public void consumeClearsCartOnlyWhenStoreConsumes() throws Exception {
		buy("gem100", "order-1");
		game.tryToConsumePurchase("order-1");
		waitForUnity("InAppPurchaseManager onAndroidConsumeReceived true");
		assertFalse(game.hasProcessPurchase("order-1"));

		buy("gem100", "order-2");
		String token = new org.json.JSONObject(game.getProcessPurchase("order-2")).getString("purchaseToken");
		// Consuming the token at the store first makes the game's own consume fail, so Unity gets
		// false and the purchase stays in the cart.
		store.consumePurchase(3, game.getPackageName(), token);
		game.tryToConsumePurchase("order-2");
		waitForUnity("InAppPurchaseManager onAndroidConsumeReceived false");
		assertTrue(game.hasProcessPurchase("order-2"));
	}

	@Test
	public void restoreBringsBackOwnedPurchases() throws Exception {
		buy("gem100", "order-1");
		game.popWaitProcessData();
		// With the local record erased, restore must rebuild the purchase from the store's owned
		// purchases under its payload order-1.
		game.eraseProcessPurchase();
		game.tryToRestoreVirtualPoint();
		waitForUnity("InAppPurchaseManager onAndroidRestoreReceived false");
		assertTrue(game.hasProcessPurchase("order-1"));
		assertEquals("order-1", game.popWaitProcessData());

		// without the key no purchase verifies
		game.eraseGarravanDeatail();
		game.tryToRestoreVirtualPoint();
		waitForUnity("InAppPurchaseManager onAndroidRestoreReceived true");
		assertFalse(game.hasProcessPurchase("order-1"));
	}
}
