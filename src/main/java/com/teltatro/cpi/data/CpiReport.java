/*
 * Plain holder for a successful report_sdk reply, built by JSONConverter from the server JSON and
 * read by CpiLibrary's report handler. Fields use snake_case names while the accessors use camel
 * case, and every field starts as an empty string rather than null.
 */
package com.teltatro.cpi.data;

public class CpiReport {
	private String message = "";
	private String sdk_status = "";
	private String app_id = "";
	private String ver = "";		
	/**
	 * CpiLibrary goes on to send the referrer unless this holds exactly "N".
	 */
	private String ver_enable = "";
	private String debug_mode = "";
	private String sdk_version = "";
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSdkStatus() {
		return sdk_status;
	}
	public void setSdkStatus(String sdk_status) {
		this.sdk_status = sdk_status;
	}
	public String getAppId() {
		return app_id;
	}
	public void setAppId(String app_id) {
		this.app_id = app_id;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getVerEnable() {
		return ver_enable;
	}
	public void setVerEnable(String ver_enable) {
		this.ver_enable = ver_enable;
	}
	public String getDebugMode() {
		return debug_mode;
	}
	public void setDebugMode(String debug_mode) {
		this.debug_mode = debug_mode;
	}
	public String getSdkVersion() {
		return sdk_version;
	}
	public void setSdkVersion(String sdk_version) {
		this.sdk_version = sdk_version;
	}
}
