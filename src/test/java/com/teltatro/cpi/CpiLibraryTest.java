/*
 * Tests CpiLibrary, its install-referrer receiver and its file log against a local CPI server.
 * Each test gets a new server, points CpiModel.SITE_URL at it and fixes ANDROID_ID, so the
 * device_id sent is the same on every run; tearDown stops the server. Preferences in SPInfo carry
 * state between steps: REFERRED holds a referrer, REPORTED marks a successful SDK report and
 * SENDED marks a sent referrer.
 */
package com.teltatro.cpi;

import static com.garravan.userjoy.blueodyssey.HostSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.teltatro.cpi.data.CpiModel;
import com.teltatro.cpi.utils.CpiLog;
import com.teltatro.cpi.utils.CpiTool;
import com.teltatro.cpi.utils.FileCache;
import com.teltatro.cpi.utils.SPInfo;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.CpiServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CpiLibraryTest {
	CpiServerStandIn server;
	Application app;
	SPInfo sp;

	@Before
	public void setUp() throws Exception {
		server = new CpiServerStandIn();
		CpiModel.SITE_URL = server.siteUrl();
		app = RuntimeEnvironment.getApplication();
		sp = new SPInfo(app);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void sendReferrer(String referrer) {
		// setPackage limits delivery to this app's receivers. A null referrer leaves the extra out
		// altogether, unlike an empty one.
		Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		if (referrer != null) broadcast.putExtra("referrer", referrer);
		app.sendBroadcast(broadcast);
	}

	@Test
	public void freshInstallReportsOnceThenSendsStoredReferrer() throws Exception {
		// With a referrer already stored, the first request is the SDK report and the second is
		// the applink, which carries that referrer and the hashed device id.
		sp.putSP(SPInfo.STRING_REFERRED, "utm_source=ad");
		new CpiLibrary(app);
		waitUntil(() -> sp.getBoolean(SPInfo.BOOLEAN_SENDED));
		assertTrue(sp.getBoolean(SPInfo.BOOLEAN_REPORTED));
		assertEquals("report_sdk", server.requests().get(0).get("page"));
		assertEquals("YOUR_CPI_APP_ID", server.requests().get(0).get("app_id"));
		assertEquals("console", server.requests().get(0).get("debug_mode"));
		assertEquals("utm_source=ad", server.requests().get(1).get("install_referrer"));
		assertEquals("e78692a5a4c2e30601da26f2fcac4c9f", server.requests().get(1).get("device_id"));

		// A second start after a successful report sends nothing, so the count stays at 2.
		new CpiLibrary(app);
		assertEquals(2, server.requests().size());
	}

	@Test
	public void serverErrorLeavesReportedFalse() throws Exception {
		// Blanking appSecret in every receiver's manifest metadata makes the server answer with
		// error 101. The library logs that message and leaves REPORTED false.
		for (ActivityInfo receiver : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers)
			receiver.metaData.putString("appSecret", "");
		new CpiLibrary(app);
		waitUntil(() -> ShadowLog.getLogsForTag(CpiLog.tag).stream().anyMatch(item -> item.msg.endsWith("app_id or app_secret is empty")));
		assertEquals("", server.requests().get(0).get("app_secret"));
		assertFalse(sp.getBoolean(SPInfo.BOOLEAN_REPORTED));
	}

	@Test
	public void referrerBroadcastIsStoredAndSent() throws Exception {
		assertTrue(CpiTool.isCheckPass(app));
		sendReferrer("");
		sendReferrer(null);
		// Runs the main looper once so both broadcasts are delivered; neither the empty nor the
		// missing referrer is stored or sent.
		waitUntil(() -> true);
		assertEquals(SPInfo.STRING_NOVALUE, sp.getString(SPInfo.STRING_REFERRED));
		assertTrue(server.requests().isEmpty());

		sendReferrer("utm_source=ad");
		waitUntil(() -> sp.getBoolean(SPInfo.BOOLEAN_SENDED));
		assertEquals("utm_source=ad", sp.getString(SPInfo.STRING_REFERRED));
	}

	@Test
	public void fileModeAppendsToLogFile() throws Exception {
		// Debug mode "2" maps to file. In that mode each log line is appended to the FileCache
		// file, which is read back here as UTF-8.
		assertEquals("file", CpiTool.getDebugMode("2"));
		CpiLog.init(app, "file");
		CpiLog.v("first line");
		CpiLog.e("second line");
		String log = new String(Files.readAllBytes(new FileCache(app).getFile().toPath()), "UTF-8");
		assertTrue(log.contains("first line") && log.contains("second line"));
	}
}
