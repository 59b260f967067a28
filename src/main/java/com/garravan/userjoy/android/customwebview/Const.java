/*
 * Defines the intent-extra keys and log tag that the web view activity reads, so the launcher and
 * the activity agree on names.
 */
package com.garravan.userjoy.android.customwebview;

public final class Const
{
    public static final String URLSTRING = "GOTOURL";
    
    public static final String SENDUNITY = "TARGETOBJECT";
    public static final String JSACTIVESTRING = "USEJAVASCRIPT";
    
    public static final String AIMINGSMARTICTNOENTRY = "AimingSmartictNoEntry";
    
    public static final String TAG = "CustomWebView";
    
    public static final String CODE = "CODE";
}
