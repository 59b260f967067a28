/*
 * Runs one HTTP request off the main thread through pluggable listener callbacks. doInBackground
 * gets the response from requestListener and returns it, or returns null when no listener is set.
 * onPostExecute then runs postCheckListener to choose between successListener and failedListener.
 * When the check fails and no failure listener is set, it shows a modal alert built from the
 * caller Context's string resources. Set the listener fields before execute(), because they are
 * only read while the task runs.
 */
package com.garravan.android.oauthlogin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.garravan.userjoy.blueodyssey.R;

import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class OauthAsyncTask extends AsyncTask<String,Integer,HttpResponse> {

	private static final String TAG = "OauthAsyncTask";
	private Context m_Caller = null;

	public interface onRequestListener{
		HttpResponse onRequest(String... params);
	};
	public onRequestListener requestListener = null;
	
	public interface onPostCheckListener{
		boolean onPostCheck(HttpResponse response);
	};
	public onPostCheckListener postCheckListener = null;

	public interface onSuccessListener{
		void onSuccess(HttpResponse response);
	};
	public onSuccessListener successListener = null;
	
	public interface onFailedListener{
		void onFailed(HttpResponse response);
	};
	public onFailedListener failedListener = null;

	public OauthAsyncTask(Context caller) {
		this.m_Caller = caller;
	}
	
	public OauthAsyncTask(Context caller, String processDialogString) {
		this.m_Caller = caller;
	}
	

	/**
	 * Returns the current epoch seconds shifted from the device zone's raw offset to the named
	 * zone's. For example, with the device at UTC+8 and "UTC" requested, 28,800,000 ms is
	 * subtracted before dividing by 1000. Raw offsets ignore daylight saving, and an unknown zone
	 * ID yields GMT.
	 */
	public static Long utcTime(String normalTimezone) {
		return (System.currentTimeMillis()
				- TimeZone.getDefault().getRawOffset() 
				+ TimeZone.getTimeZone(normalTimezone).getRawOffset()) 
				/ 1000;
	}
	
	@Override
	protected HttpResponse doInBackground(String... param) {
		HttpResponse result = null;
		
		if (requestListener != null) {
			HttpResponse response = requestListener.onRequest(param);
			try {
				// hand the response back once its status code matches, otherwise wait until cancelled
				do {
					// The status code is tested bitwise against 200, 400 and 500, and the code
					// counts as a match when it shares any bit with one of them. The same response
					// object is checked again on each pass, and the request is never re-issued.
					if ((response.getStatusLine().getStatusCode() & HttpStatus.SC_OK) != 0 ||
						(response.getStatusLine().getStatusCode() & HttpStatus.SC_BAD_REQUEST) != 0 ||
						(response.getStatusLine().getStatusCode() & HttpStatus.SC_INTERNAL_SERVER_ERROR) != 0) {
						return response;
					}
					// If this sleep is interrupted, the catch logs the exception and the method
					// returns null.
					Thread.sleep(1);
				} while (!isCancelled());
				
			} catch (InterruptedException e) {
				if(Utility.DEBUG) Log.d(TAG, e.toString());
			}
		}		
		
		return result;
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		// Defaults to true, so without a postCheckListener a non-cancelled result goes to
		// successListener, even when it is null.
		boolean bCheck=true;
		if(!isCancelled ()){
			if(postCheckListener!=null&&!isCancelled ()){
				bCheck = postCheckListener.onPostCheck(result);
			}
			
			if (bCheck&&successListener!=null){
		        successListener.onSuccess(result);
			}
			else if(!bCheck&&failedListener!=null){
				failedListener.onFailed(result);
			}
			else if (!bCheck) {
					AlertDialog AlertDialogBox = new AlertDialog.Builder(m_Caller).create();
					AlertDialogBox.setTitle(m_Caller.getString(R.string.OauthAlertTitle));
					AlertDialogBox.setMessage(m_Caller.getString(R.string.OauthAlertContent)+(result == null ? "" : result.getStatusLine().getStatusCode()));
					AlertDialogBox.setCancelable(false);
					AlertDialogBox.setButton(DialogInterface.BUTTON_POSITIVE,
							 m_Caller.getString(R.string.Confirm), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							} );
					AlertDialogBox.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialogBox.show();
			}
		}

		super.onPostExecute(result);
		
		// Any failed check or null result marks the task cancelled after the callbacks have run,
		// so isCancelled() afterwards reports true.
		if(!bCheck||result==null){
			cancel(true);
		}
	}
}
