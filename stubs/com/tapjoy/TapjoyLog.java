package com.tapjoy;

import android.util.Log;

/** Stand-in for the Tapjoy ad SDK's log switch (an ad service, not rebuilt here). */
public class TapjoyLog
{
	private static boolean enabled = false;

	public static void enableLogging( boolean enable )
	{
		enabled = enable;
	}

	static void i( String message )
	{
		if( enabled ) Log.i( "TapjoyConnect", message );
	}
}
