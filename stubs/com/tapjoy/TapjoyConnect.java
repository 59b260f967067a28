/*
 * Unlike Tapjoy's SDK, no server is contacted; context and secretKey are ignored.
 */
package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy ad SDK's connection (an ad service, not rebuilt here): it keeps the app's
 * connection and logs the session's resume and pause.
 */
public class TapjoyConnect
{
	private static TapjoyConnect instance = null;

	private final String appId;

	private TapjoyConnect( String appId )
	{
		this.appId = appId;
	}

	public static void requestTapjoyConnect( Context context, String appId, String secretKey )
	{
		instance = new TapjoyConnect( appId );
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void appResume()
	{
		TapjoyLog.i( "appResume " + appId );
	}

	public void appPause()
	{
		TapjoyLog.i( "appPause " + appId );
	}
}
