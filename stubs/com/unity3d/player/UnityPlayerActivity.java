package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (the engine can't be had here): a plain Activity
 * that the game's main activity extends.
 */
public class UnityPlayerActivity extends Activity
{
}
