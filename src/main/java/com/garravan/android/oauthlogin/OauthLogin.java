/*
 * Runs a login flow inside a WebView and passes the resulting game account to a Unity object, or
 * opens a report page when the intent carries a URL. onStart reads the intent extras and picks
 * startReport or startOauth. The login path is a chain of HTTP steps: each step builds a new
 * OauthAsyncTask whose success callback starts the next step, and WebViewClients catch the
 * redirects that carry a login code or a social access token. All steps share the static task slot
 * and the static progress dialog, and the later steps cancel any task still held before taking the
 * slot. Errors end in failedAlert, which closes the activity; success ends in requestUserSuccess,
 * which sends onAndroidReceived to Unity.
 */
package com.garravan.android.oauthlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.garravan.userjoy.blueodyssey.R;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class OauthLogin extends Activity {
	/**
	 * Single slot for the request step in flight, static so every instance of this activity shares
	 * it; null means no task is held.
	 */
	private static OauthAsyncTask m_CurrentOauthAsyncTask = null;

	/**
	 * Static progress dialog reused across steps: startProgressDialog retitles it when it exists,
	 * and dismissProcessDialog dismisses it and empties the slot.
	 */
	private static ProgressDialog g_ProcessDialog = null;

	private String SendObjectName = null;
	private String LoadURL = null;
	private String AccountID = null;

	/**
	 * SetID, LoginType and SrcType are refilled from intent extras in onStart and stay -1 when an
	 * extra is missing.
	 */
	private int SetID = 0;
	private int LoginType = 0;
	private int SrcType = 0;

	/**
	 * Time of the latest token or report request, from OauthAsyncTask.utcTime("GMT+8");
	 * accessTokenExpires adds expires_in to it.
	 */
	private Long m_lRequestTime = 0L;

	private WebView m_CurrentActivityWebView = null;
	private Button m_CloseButton = null;

	/**
	 * Returns true only while the static slot is empty; the cancel paths in this class restore
	 * that by setting it to null.
	 */
	public static boolean isOauthAsyncTaskReady() {
		return m_CurrentOauthAsyncTask == null;
	}

	/**
	 * Null or empty text falls back to the OauthContent string.
	 */
	protected void startProgressDialog(String processDialogString) {
		String title = getString(R.string.OauthTitle);
		String content;

		if (processDialogString != null && !processDialogString.equals("")) {
			content = processDialogString;
		} else {
			content = getString(R.string.OauthContent);
		}

		// Reusing the dialog keeps a second spinner from stacking on the first when steps follow
		// one another.
		if (g_ProcessDialog != null) {
			g_ProcessDialog.setTitle(title);
			g_ProcessDialog.setMessage(content);
		} else {
			g_ProcessDialog = ProgressDialog.show(this, title, content);
		}
	}

	protected void dismissProcessDialog() {
		if (g_ProcessDialog != null) {
			g_ProcessDialog.dismiss();
			g_ProcessDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key cancels any held task and tells Unity the view finished, then lets super
		// handle the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isOauthAsyncTaskReady()) {
				m_CurrentOauthAsyncTask.cancel(true);
				m_CurrentOauthAsyncTask = null;
			}

			UnityPlayer.UnitySendMessage(SendObjectName,
					"onAndroidWebViewFinish", "");
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SendObjectName = getIntent().getStringExtra(Const.SENDUNITY);
		// JavaScript stays off unless the intent asks for it.
		boolean UseJavaScript = getIntent().getBooleanExtra(Const.JSACTIVESTRING,
				false);

		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		setContentView(R.layout.customwebview);

		m_CurrentActivityWebView = (WebView) findViewById(R.id.CustomWebView);
		m_CloseButton = (Button) findViewById(R.id.CloseButton);
		// The close button tells Unity only when LoadURL is set, which is the report mode; closing
		// during login just finishes the activity.
		m_CloseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				m_CloseButton
						.setBackgroundResource(R.raw.buttonpress);

				if (!isOauthAsyncTaskReady()) {
					m_CurrentOauthAsyncTask.cancel(true);
					m_CurrentOauthAsyncTask = null;
				}

				finish();

				if (SendObjectName != null && !SendObjectName.isEmpty()
						&& LoadURL != null && !LoadURL.isEmpty()) {
					UnityPlayer.UnitySendMessage(SendObjectName,
							"onAndroidWebViewFinish", "");
				}
			}
		});

		// createInstance must come before getInstance. All WebView cookies are then removed, so
		// each login starts without a saved session.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		CookieManager.getInstance().removeAllCookie();

		WebSettings webSettings = m_CurrentActivityWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(UseJavaScript);

		m_CurrentActivityWebView.setWebChromeClient(new WebChromeClient() {

			// FEATURE_PROGRESS expects 0 to 10000, so the 0 to 100 page progress is scaled by 100;
			// for example, 45 becomes 4500. The title shows the loading text until progress
			// reaches 100.
			public void onProgressChanged(WebView view, int progress) {
				setTitle(R.string.LoadingText);
				setProgress(progress * 100);

				if (progress == 100) {
					setTitle(R.string.app_name);
				}
			}
		});

		m_CurrentActivityWebView.clearCache(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(Const.TAG, "WebViewActivity Resume");

		// Cookie syncing runs only while the activity is in the foreground and stops again in
		// onPause.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i(Const.TAG, "WebViewActivity Pause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// After destroy the WebView can't be used again; the progress dialog is dismissed so it
		// doesn't outlive the window.
		if (m_CurrentActivityWebView != null) {
			m_CurrentActivityWebView.clearCache(true);
			m_CurrentActivityWebView.destroyDrawingCache();
			m_CurrentActivityWebView.removeAllViews();
			m_CurrentActivityWebView.destroy();
		}

		dismissProcessDialog();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Extras are read on every onStart, so a stopped and restarted activity runs its flow
		// again; with a task still held, startOauth does nothing and startReport finishes.
		LoginType = getIntent().getIntExtra(Const.LOGINTYPE, -1);
		SrcType = getIntent().getIntExtra(Const.SRCTYPE, -1);

		LoadURL = getIntent().getStringExtra(Const.URLSTRING);
		AccountID = getIntent().getStringExtra(Const.REPORTID);
		SetID = getIntent().getIntExtra(Const.SETID, -1);

		// A missing or empty URL selects the login flow; any other URL is opened as a report.
		if (LoadURL == null || LoadURL.isEmpty() || LoadURL.equals("")) {
			startOauth();
		} else {
			startReport(LoadURL);
		}
	}

	/**
	 * Turns a response body into JSON for the success callbacks. A null response or entity returns
	 * null without an alert. A body that isn't JSON, lacks an integer "code", or has code 0 shows
	 * an alert and returns null. For example, {"code":0,"error_msg":"x"} alerts with x in debug
	 * builds, while any nonzero code returns the object.
	 */
	private JSONObject baseRequestResult(HttpResponse received) {
		JSONObject result = null;
		String receivedString = null;

		if (received == null) {
			return null;
		}

		HttpEntity dataEntity = received.getEntity();

		if (dataEntity == null) {
			return null;
		}

		try {
			result = new JSONObject(EntityUtils.toString(dataEntity));

			if (Utility.DEBUG) {
				Log.i(Const.TAG, result.toString());
			}

			int receivedResult = result.getInt("code");

			if (receivedResult == 0) {
				receivedString = result.getString("error_msg");

				baseTryCatchActive(receivedString);

				return null;
			}
		} catch (IOException e) {
			receivedString = e.toString();

			baseTryCatchActive(receivedString);

			return null;
		} catch (JSONException e) {
			receivedString = e.toString();

			baseTryCatchActive(receivedString);

			return null;
		}

		return result;
	}

	/**
	 * Reads one string field from the JSON body. org.json's getString throws when the field is
	 * missing, so a missing field lands in the JSONException branch, which shows an alert and
	 * returns null.
	 */
	private String paramRequestResult(HttpResponse received,
			String pRequestParam) {
		String result = null;

		if (received == null) {
			return null;
		}

		HttpEntity dataEntity = received.getEntity();

		if (dataEntity == null) {
			return null;
		}

		try {
			JSONObject jObject = new JSONObject(EntityUtils.toString(dataEntity));

			result = jObject.getString(pRequestParam);

			if (result == null) {
				baseTryCatchActive(getString(R.string.OauthAlertContent));

				return null;
			}

			return result;

		} catch (IOException e) {
			baseTryCatchActive(e.toString());

			return null;
		} catch (JSONException e) {
			baseTryCatchActive(e.toString());

			return null;
		}
	}

	/**
	 * Shows the bare HTTP status code as the alert text, for example "500".
	 */
	private OauthAsyncTask.onFailedListener baseFailedListener = new OauthAsyncTask.onFailedListener() {

		public void onFailed(HttpResponse received) {
			String receivedResult = null;
			receivedResult = Integer.toString(received.getStatusLine()
					.getStatusCode());

			failedAlert(receivedResult);
		}
	};

	/**
	 * Only status 200 passes; a 302 or a 404 returns false.
	 */
	private OauthAsyncTask.onPostCheckListener baseCheckListener = new OauthAsyncTask.onPostCheckListener() {

		public boolean onPostCheck(HttpResponse received) {
			if (received.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}

			return true;
		}
	};

	/**
	 * Confirming the alert cancels any held task and finishes the activity without sending
	 * anything to Unity.
	 */
	private void failedAlert(String Content) {
		callConfirmWindow(getString(R.string.OauthAlertTitle), Content,
				getString(R.string.Confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						if (!isOauthAsyncTaskReady()) {
							m_CurrentOauthAsyncTask.cancel(true);
							m_CurrentOauthAsyncTask = null;
						}

						finish();
					}
				});
	}

	private void baseTryCatchActive(String exceptionString) {
		// In debug builds the error is shown in an alert that closes the activity. Otherwise it is
		// logged and the alert shows the generic text.
		if (Utility.DEBUG) {
			failedAlert(exceptionString);
		} else {
			Log.d(Const.TAG, exceptionString);
			failedAlert(getString(R.string.OauthAlertContent));
		}
	}

	/**
	 * Returns true when the token has already lapsed, meaning request time plus expires_in, in
	 * utcTime's unit, is earlier than now. For example, a request at 1000 with expires_in 3600
	 * gives 4600, so a current time of 5000 returns true. A missing or non-integer expires_in
	 * shows an alert and returns false.
	 */
	private boolean accessTokenExpires(JSONObject pReceived) {
		int nExpiresIn = 0;

		try {
			nExpiresIn = pReceived.getInt("expires_in");

			if ((m_lRequestTime + nExpiresIn) < OauthAsyncTask
					.utcTime("GMT+8")) {
				return true;
			}
		} catch (JSONException e) {
			baseTryCatchActive(e.toString());
		}

		return false;
	}

	/**
	 * First step after the login redirect: exchanges the code for tokens, cancelling any held task
	 * before the new one takes the slot.
	 */
	private void requestAccessToken(String pData) {
		if (!isOauthAsyncTaskReady()) {
			m_CurrentOauthAsyncTask.cancel(true);
			m_CurrentOauthAsyncTask = null;
		}

		startProgressDialog(null);

		m_CurrentOauthAsyncTask = new OauthAsyncTask(this);
		m_CurrentOauthAsyncTask.requestListener = new OauthAsyncTask.onRequestListener() {

			public HttpResponse onRequest(String... sendParam) {
				// The time is taken as the request is made, so expiry is measured from sending
				// rather than from receiving.
				m_lRequestTime = OauthAsyncTask.utcTime("GMT+8");
				return (Utility.RequestAccessToken(sendParam[0],
						Utility.GetLoginPage()));
			}
		};

		m_CurrentOauthAsyncTask.postCheckListener = baseCheckListener;
		m_CurrentOauthAsyncTask.failedListener = baseFailedListener;
		m_CurrentOauthAsyncTask.successListener = new OauthAsyncTask.onSuccessListener() {

			public void onSuccess(HttpResponse received) {
				JSONObject jObject = baseRequestResult(received);
				boolean bReAskAccessToken = false;

				if (jObject != null) {
					bReAskAccessToken = accessTokenExpires(jObject);

					// access_token, refresh_token and token_type must all be present, or the
					// JSONException alert fires. A valid bearer token goes to requestUser and an
					// expired one to the refresh step. Any other type goes to the generic alert,
					// and the match is case-sensitive.
					try {
						String pAccessToken = jObject
								.getString("access_token");
						String pRefreshToken = jObject
								.getString("refresh_token");
						String pTokenType = jObject.getString("token_type");

						if (!bReAskAccessToken
								&& pTokenType.equals("bearer")) {
							requestUser(pAccessToken);
						} else if (bReAskAccessToken
								&& pTokenType.equals("bearer")) {
							requestAccessToken_Re(pRefreshToken);
						} else {
							failedAlert(getString(R.string.OauthAlertContent));
						}
					} catch (JSONException e) {
						baseTryCatchActive(e.toString());
					}
				}
			}
		};

		final String pParam = pData;
		// execute is posted through runOnUiThread; when this already runs on the main thread, the
		// runnable runs at once.
		runOnUiThread(new Runnable() {
			public void run() {
				m_CurrentOauthAsyncTask.execute(pParam);
			}
		});
	}

	/**
	 * Refresh step: works like requestAccessToken but sends the refresh token and doesn't check
	 * token_type. If the new token is also expired, it calls itself again with the new refresh
	 * token.
	 */
	private void requestAccessToken_Re(String pData) {
		if (!isOauthAsyncTaskReady()) {
			m_CurrentOauthAsyncTask.cancel(true);
			m_CurrentOauthAsyncTask = null;
		}

		startProgressDialog(null);

		m_CurrentOauthAsyncTask = new OauthAsyncTask(this);
		m_CurrentOauthAsyncTask.requestListener = new OauthAsyncTask.onRequestListener() {

			public HttpResponse onRequest(String... sendParam) {
				m_lRequestTime = OauthAsyncTask.utcTime("GMT+8");
				return (Utility.RequestAccessToken_Re(sendParam[0]));
			}
		};

		m_CurrentOauthAsyncTask.postCheckListener = baseCheckListener;
		m_CurrentOauthAsyncTask.failedListener = baseFailedListener;
		m_CurrentOauthAsyncTask.successListener = new OauthAsyncTask.onSuccessListener() {

			public void onSuccess(HttpResponse received) {
				JSONObject jObject = baseRequestResult(received);
				boolean bReAskAccessToken = false;

				if (jObject != null) {
					bReAskAccessToken = accessTokenExpires(jObject);

					try {
						String pAccessToken = jObject
								.getString("access_token");
						String pRefreshToken = jObject
								.getString("refresh_token");

						if (!bReAskAccessToken) {
							requestUser(pAccessToken);
						} else {
							requestAccessToken_Re(pRefreshToken);
						}
					} catch (JSONException e) {
						baseTryCatchActive(e.toString());
					}
				}
			}
		};

		final String pParam = pData;
		runOnUiThread(new Runnable() {
			public void run() {
				m_CurrentOauthAsyncTask.execute(pParam);
			}
		});
	}

	/**
	 * Final step of both login flows. A missing game_account alerts through the JSONException
	 * branch, and an empty one shows the generic alert. LoginType 0 picks the first success text;
	 * any other value, including the -1 default, picks the second.
	 */
	private void requestUserSuccess(JSONObject jResponse) {
		final String pAccountData;

		try {
			pAccountData = jResponse.getString("game_account");

			if (pAccountData == null || pAccountData.equals("")) {
				baseTryCatchActive(getString(R.string.OauthAlertContent));

				return;
			}

			int i;

			if (LoginType == 0) {
				i = R.string.OauthSuccessContent0;
			} else {
				i = R.string.OauthSuccessContent1;
			}

			callConfirmWindow(getString(R.string.OauthSuccessTitle),
					getString(i), getString(R.string.Confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							if (!isOauthAsyncTaskReady()) {
								m_CurrentOauthAsyncTask.cancel(true);
								m_CurrentOauthAsyncTask = null;
							}

							// Unity receives the account before the activity finishes.
							UnityPlayer.UnitySendMessage(SendObjectName,
									"onAndroidReceived", pAccountData);

							finish();
						}
					});
		} catch (JSONException e) {
			baseTryCatchActive(e.toString());
		}
	}

	/**
	 * Only FACEBOOK is handled. An empty id shows the generic alert, and any other source shows
	 * the OauthError text.
	 */
	private void requestSocialUserSuccess(final Utility.SRCTYPE srcType,
			String user_ID) {

		switch (srcType) {
		case FACEBOOK:
			if (user_ID == null || user_ID.equals("")) {
				baseTryCatchActive(getString(R.string.OauthAlertContent));
				return;
			}

			startSocialOauth(user_ID);
			break;
		default:
			baseTryCatchActive(getString(R.string.OauthError));
			break;
		}
	}

	/**
	 * Fetches the user for an access token and passes the checked JSON to requestUserSuccess.
	 */
	private void requestUser(String pData) {
		if (!isOauthAsyncTaskReady()) {
			m_CurrentOauthAsyncTask.cancel(true);
			m_CurrentOauthAsyncTask = null;
		}

		startProgressDialog(null);

		m_CurrentOauthAsyncTask = new OauthAsyncTask(this);
		m_CurrentOauthAsyncTask.requestListener = new OauthAsyncTask.onRequestListener() {

			public HttpResponse onRequest(String... sendParam) {
				return (Utility.RequestUser(sendParam[0]));
			}
		};

		m_CurrentOauthAsyncTask.postCheckListener = baseCheckListener;
		m_CurrentOauthAsyncTask.failedListener = baseFailedListener;
		m_CurrentOauthAsyncTask.successListener = new OauthAsyncTask.onSuccessListener() {

			public void onSuccess(HttpResponse received) {
				JSONObject jObject = baseRequestResult(received);

				if (jObject != null) {
					requestUserSuccess(jObject);
				}
			}
		};

		final String pParam = pData;
		runOnUiThread(new Runnable() {
			public void run() {
				m_CurrentOauthAsyncTask.execute(pParam);
			}
		});
	}

	/**
	 * Sends the social access token, which is null when the redirect fragment had none; only the
	 * first value is used. On success the "id" field is read and, when present, passed to
	 * requestSocialUserSuccess; sources other than FACEBOOK alert.
	 */
	private void requestSocialUserFinal(final Utility.SRCTYPE srcType,
			String... pData) {
		if (!isOauthAsyncTaskReady()) {
			m_CurrentOauthAsyncTask.cancel(true);
			m_CurrentOauthAsyncTask = null;
		}

		startProgressDialog(null);

		m_CurrentOauthAsyncTask = new OauthAsyncTask(this);
		m_CurrentOauthAsyncTask.requestListener = new OauthAsyncTask.onRequestListener() {

			public HttpResponse onRequest(String... sendParam) {
				return (Utility.RequestSocialUser(srcType, sendParam[0]));
			}
		};

		m_CurrentOauthAsyncTask.postCheckListener = baseCheckListener;
		m_CurrentOauthAsyncTask.failedListener = baseFailedListener;
		m_CurrentOauthAsyncTask.successListener = new OauthAsyncTask.onSuccessListener() {

			public void onSuccess(HttpResponse received) {

				String gameID;

				switch (srcType) {
				case FACEBOOK:
					gameID = paramRequestResult(received, "id");

					if (gameID != null) {
						requestSocialUserSuccess(srcType, gameID);
					}
					break;
				default:
					baseTryCatchActive(getString(R.string.OauthAlertContent));
					break;
				}
			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				m_CurrentOauthAsyncTask.execute(pData);
			}
		});
	}

	/**
	 * Opens the login page built from the "data" string of the token step and watches its
	 * redirects. It cancels a held task but starts no spinner; the spinner from startOauth is
	 * dismissed in onPageFinished.
	 */
	private void requestLogin(String pLoginData) {
		if (!isOauthAsyncTaskReady()) {
			m_CurrentOauthAsyncTask.cancel(true);
			m_CurrentOauthAsyncTask = null;
		}

		m_CurrentActivityWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The redirect's query carries "code" and optionally "error_msg". Without "code"
				// the page is loaded in place. "NA" shows the server's error_msg, "0" shows the
				// generic alert, and any other value is exchanged for an access token.
				// A URL that java.net.URI rejects is loaded as a page without a code.
				List<NameValuePair> query = new ArrayList<NameValuePair>();
				try {
					query = URLEncodedUtils.parse(URI.create(url), "UTF-8");
				} catch (IllegalArgumentException e) {
				}
				String codeValue = null;
				String errorMessage = "";

				for (NameValuePair valPair : query) {
					if (valPair.getName().equals("code")) {
						codeValue = valPair.getValue();
					} else if (valPair.getName().equals("error_msg")) {
						errorMessage = valPair.getValue();
					}
				}

				if (codeValue == null) {
					view.loadUrl(url);
				} else {
					if (codeValue.equals("NA")) {
						failedAlert(errorMessage);
					} else if (codeValue.equals("0")) {
						failedAlert(getString(R.string.OauthAlertContent));
					} else {
						// Dropping the chrome client stops page progress from retitling the window
						// during the token exchange.
						m_CurrentActivityWebView.setWebChromeClient(null);
						requestAccessToken(codeValue);
					}

					// The super result is ignored; returning true keeps the WebView from loading
					// the redirect itself.
					super.shouldOverrideUrlLoading(view, url);
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProcessDialog();
				super.onPageFinished(view, url);
			}
		});

		m_CurrentActivityWebView.loadUrl(Utility.RequestLogin(pLoginData));
	}

	/**
	 * Builds the report URL from the given URL, account id, set id and current time, and loads
	 * every link in the same WebView. When a task is held, it instead finishes, tells Unity the
	 * view finished, and returns false.
	 */
	private boolean startReport(String pUrl) {
		if (isOauthAsyncTaskReady()) {
			startProgressDialog(null);

			m_CurrentActivityWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					dismissProcessDialog();
					super.onPageFinished(view, url);
				}
			});

			m_lRequestTime = OauthAsyncTask
					.utcTime("GMT+8");
			String pReadUrl = Utility.RequestReport(pUrl, AccountID, SetID,
					m_lRequestTime);

			m_CurrentActivityWebView.loadUrl(pReadUrl);

			Log.i(Const.TAG, pReadUrl);
		} else {
			finish();

			UnityPlayer.UnitySendMessage(SendObjectName,
					"onAndroidWebViewFinish", "");

			return false;
		}

		return true;
	}

	/**
	 * Picks the flow from SrcType. FACEBOOK loads the social login page and waits for the fragment
	 * redirect. UJ requests a token with LoginType and SrcType and passes its "data" to
	 * requestLogin. Any other value, including the -1 default, finishes without telling Unity.
	 * Nothing happens while a task is held, and onStart ignores the result.
	 */
	private boolean startOauth() {
		if (isOauthAsyncTaskReady()) {
			startProgressDialog(null);

			if (SrcType == Utility.SRCTYPE.FACEBOOK.getValue()) {
				m_CurrentActivityWebView
						.setWebViewClient(new WebViewClient() {

							@Override
							public boolean shouldOverrideUrlLoading(
									WebView view, String url) {
								// The access token arrives in the URL fragment as name=value pairs
								// joined by '&'; a pair without '=' has an empty value. Without an
								// access_token pair, null is passed on.
								String Fragment = Uri.parse(url).getFragment();

								if (Fragment != null) {
									String[] params = Fragment.split("&");
									List<NameValuePair> query = new ArrayList<NameValuePair>();

									// For example, "access_token=abc&expires_in=60" yields
									// (access_token, abc) and (expires_in, 60); for "a=b=c" only
									// "b" is kept as the value.
									for (String param : params) {
										String[] pair = param.split("=");
										String name = pair[0];
										String value = pair.length > 1 ? pair[1] : "";

										query.add(new BasicNameValuePair(name,
												value));
									}

									String accesstokenValue = null;

									// When access_token appears more than once, the last one wins.
									for (NameValuePair valPair : query) {
										if (valPair.getName().equals(
												"access_token")) {
											accesstokenValue = valPair
													.getValue();
										}
									}

									requestSocialUserFinal(
											Utility.SRCTYPE.FACEBOOK,
											accesstokenValue);

									// The super result is ignored; returning true keeps the
									// WebView from loading this URL.
									super.shouldOverrideUrlLoading(view, url);

									return true;
								}

								view.loadUrl(url);

								return true;
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								dismissProcessDialog();
								super.onPageFinished(view, url);
							}
						});

				m_CurrentActivityWebView.loadUrl(Utility
						.GetSocialLoginPage(Utility.SRCTYPE.FACEBOOK));

				return true;
			} else if (SrcType == Utility.SRCTYPE.UJ.getValue()) {
				m_CurrentOauthAsyncTask = new OauthAsyncTask(this);
				m_CurrentOauthAsyncTask.requestListener = new OauthAsyncTask.onRequestListener() {

					public HttpResponse onRequest(String... sendParam) {
						m_lRequestTime = OauthAsyncTask
								.utcTime("GMT+8");
						// LoginType and SrcType travel as strings because execute takes strings,
						// and they are parsed back to ints here.
						return (Utility.RequestToken(
								Integer.parseInt(sendParam[0]),
								Integer.parseInt(sendParam[1]), m_lRequestTime));
					}
				};

				m_CurrentOauthAsyncTask.postCheckListener = baseCheckListener;
				m_CurrentOauthAsyncTask.failedListener = baseFailedListener;
				m_CurrentOauthAsyncTask.successListener = new OauthAsyncTask.onSuccessListener() {

					public void onSuccess(HttpResponse received) {
						JSONObject jObject = baseRequestResult(received);

						if (jObject != null) {
							try {
								requestLogin(jObject.getString("data"));
							} catch (JSONException e) {
								baseTryCatchActive(e.toString());
							}
						}
					}
				};

				runOnUiThread(new Runnable() {
					public void run() {
						m_CurrentOauthAsyncTask.execute(Integer
								.toString(LoginType), Integer
								.toString(SrcType));
					}
				});

				return isOauthAsyncTaskReady();
			}

			finish();
		}

		return false;
	}

	/**
	 * Sends LoginType, SrcType and the social id as three strings, parsing the first two back to
	 * ints. On success it passes the JSON to requestUserSuccess, the same end as the UJ flow.
	 */
	private void startSocialOauth(String pSocialID) {
		if (!isOauthAsyncTaskReady()) {
			m_CurrentOauthAsyncTask.cancel(true);
			m_CurrentOauthAsyncTask = null;
		}

		startProgressDialog(null);

		m_CurrentOauthAsyncTask = new OauthAsyncTask(this);
		m_CurrentOauthAsyncTask.requestListener = new OauthAsyncTask.onRequestListener() {

			public HttpResponse onRequest(String... sendParam) {
				m_lRequestTime = OauthAsyncTask
						.utcTime("GMT+8");
				return (Utility.SocialRequestUser(
						Integer.parseInt(sendParam[0]),
						Integer.parseInt(sendParam[1]), sendParam[2],
						m_lRequestTime));
			}
		};

		m_CurrentOauthAsyncTask.postCheckListener = baseCheckListener;
		m_CurrentOauthAsyncTask.failedListener = baseFailedListener;
		m_CurrentOauthAsyncTask.successListener = new OauthAsyncTask.onSuccessListener() {

			public void onSuccess(HttpResponse received) {
				JSONObject jObject = baseRequestResult(received);

				if (jObject != null) {
					requestUserSuccess(jObject);
				}
			}
		};

		final String pSocialIDFinal = pSocialID;
		runOnUiThread(new Runnable() {
			public void run() {
				m_CurrentOauthAsyncTask.execute(Integer.toString(LoginType),
						Integer.toString(SrcType), pSocialIDFinal);
			}
		});
	}

	/**
	 * The dialog can't be cancelled, so neither the back key nor an outside tap closes it; only
	 * the button runs confirmActive.
	 */
	private void callConfirmWindow(String title, String content,
			String confirm, DialogInterface.OnClickListener confirmActive) {
		dismissProcessDialog();

		AlertDialog.Builder AlertDialogBox = new AlertDialog.Builder(this);

		AlertDialogBox.setTitle(title);
		AlertDialogBox.setMessage(content);
		AlertDialogBox.setCancelable(false);

		AlertDialogBox.setPositiveButton(confirm, confirmActive);
		AlertDialogBox.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialogBox.show();
	}
}
