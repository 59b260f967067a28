/*
 * String constants for the oauthlogin package, namely a log tag and several key names. TAG here
 * differs from the tag that OauthAsyncTask declares for itself.
 */
package com.garravan.android.oauthlogin;

public final class Const {
	public static final String TAG = "OauthLogin";
	public static final String LOGINTYPE = "LoginType";
	public static final String SENDUNITY = "TARGETOBJECT";
	public static final String URLSTRING = "GotoURL";
	public static final String REPORTID = "AccountID";
	public static final String SRCTYPE = "SrcType";
	public static final String SETID = "SetID";
	public static final String JSACTIVESTRING = "USEJAVASCRIPT";
}
