/*
 * Process-wide static settings: the server URL and SDK version, plus app credentials and debug
 * mode that CpiTool fills from receiver meta-data.
 */
package com.teltatro.cpi.data;

public class CpiModel {
	public static String SITE_URL = "https://cpi.example/api/active.php";
	public static String sdkVersion = "1.0";
	public static String appId = "";
	public static String appSecret = "";	
	public static String debugMode = "";
}
