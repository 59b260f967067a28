/*
 * Unlike Unity, no GameObject receives the message.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: UnitySendMessage hands each message on to the log under
 * the tag "Unity", as "gameObject method message", where a run can see it.
 */
public class UnityPlayer
{
	public static final String TAG = "Unity";

	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.i( TAG, gameObject + " " + method + " " + message );
	}
}
