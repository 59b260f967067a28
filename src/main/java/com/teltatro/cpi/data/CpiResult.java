/*
 * Holds the message, error code, detail and exception text of a result. Each field starts as an
 * empty string, and only message has a setter.
 */
package com.teltatro.cpi.data;

public class CpiResult {
	private String message = "";
	private String err_code = "";
	private String detail = "";
	private String exception = "";
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getErrCode() {
		return err_code;
	}
	public String getDetail() {
		return detail;
	}
	public String getException() {
		return exception;
	}
}
