/*
 * Unlike the SDK, nothing is sent to Facebook.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's install publishing (an ad attribution service, not rebuilt
 * here): it only logs the app id that the install would be published for.
 */
public final class Settings
{
	public static void publishInstallAndWait( Context context, String applicationId )
	{
		Log.i( "FacebookSettings", "publishInstall " + applicationId );
	}
}
