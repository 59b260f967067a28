/*
 * Builds every request and page address of the OAuth login from SERVER_URL and FACEBOOK_URL, which
 * are read on each call, so changing them redirects all later requests. Server calls go through
 * post, which form-encodes name-value pairs, and then execute. execute runs the request on a new
 * DefaultHttpClient and turns any IOException into a 503 answer. Page addresses are joined as
 * strings, with each text value encoded by encode.
 */
package com.garravan.android.oauthlogin;

import android.util.Log;

import com.garravan.android.utility.Consts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests to the login server and to Facebook, and the addresses the login WebView loads. A
 * request that cannot reach its server gives a 503 (service unavailable) answer, which the login
 * reports as it does a server's error status.
 */
public final class Utility {
	public static final boolean DEBUG = Consts.DEBUG;

	/** The login server. */
	public static String SERVER_URL = "https://login.example";

	/** Facebook's login dialog and Graph API. */
	public static String FACEBOOK_URL = "https://facebook.example";

	public static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/** Where the game's account comes from, as nSrcType of startOauth. */
	public enum SRCTYPE {
		/**
		 * getValue gives the int each constant stands for: 0 for UJ and 1 for FACEBOOK.
		 */
		UJ(0), FACEBOOK(1);

		private final int m_nValue;

		SRCTYPE(int value) {
			m_nValue = value;
		}

		public int getValue() {
			return m_nValue;
		}
	}

	public static HttpResponse RequestToken(int loginType, int srcType,
			long requestTime) {
		return post(SERVER_URL + "/oauth/request_token", "login_type",
				Integer.toString(loginType), "src_type",
				Integer.toString(srcType), "request_time",
				Long.toString(requestTime));
	}

	/** The login page for the data that RequestToken answered. */
	public static String RequestLogin(String data) {
		return SERVER_URL + "/oauth/login?data=" + encode(data)
				+ "&redirect_uri=" + encode(GetLoginPage());
	}

	/** The page the login redirects to, with "?code=". */
	public static String GetLoginPage() {
		return SERVER_URL + "/oauth/callback";
	}

	/**
	 * In the OAuth 2.0 code grant the server compares redirect_uri with the one used at login, so
	 * loginPage should be GetLoginPage().
	 */
	public static HttpResponse RequestAccessToken(String code, String loginPage) {
		return post(SERVER_URL + "/oauth/access_token", "grant_type",
				"authorization_code", "code", code, "redirect_uri", loginPage);
	}

	public static HttpResponse RequestAccessToken_Re(String refreshToken) {
		return post(SERVER_URL + "/oauth/access_token", "grant_type",
				"refresh_token", "refresh_token", refreshToken);
	}

	public static HttpResponse RequestUser(String accessToken) {
		return post(SERVER_URL + "/oauth/user", "access_token", accessToken);
	}

	public static HttpResponse SocialRequestUser(int loginType, int srcType,
			String socialId, long requestTime) {
		return post(SERVER_URL + "/oauth/social_user", "login_type",
				Integer.toString(loginType), "src_type",
				Integer.toString(srcType), "social_id", socialId,
				"request_time", Long.toString(requestTime));
	}

	/**
	 * The social source's login dialog, which redirects with "#access_token="; Facebook is the
	 * only social source.
	 */
	public static String GetSocialLoginPage(SRCTYPE srcType) {
		// response_type=token makes the dialog put the access token in the redirect itself, so no
		// code exchange follows, unlike the login server's flow.
		return FACEBOOK_URL + "/dialog/oauth?client_id=" + encode(FACEBOOK_APP_ID)
				+ "&redirect_uri=" + encode(FACEBOOK_URL + "/connect/login_success.html")
				+ "&response_type=token";
	}

	/** The social source's own user for its access token. */
	public static HttpResponse RequestSocialUser(SRCTYPE srcType,
			String accessToken) {
		return execute(new HttpGet(FACEBOOK_URL + "/me?access_token="
				+ encode(accessToken)));
	}

	public static String RequestReport(String url, String accountId,
			int setId, long requestTime) {
		return url + (url.contains("?") ? "&" : "?") + "account_id="
				+ encode(accountId) + "&set_id=" + setId + "&request_time="
				+ requestTime;
	}

	private static HttpResponse post(String url, String... nameValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// nameValues is read in pairs and needs an even count. For example, ("a", "1", "b", "2")
		// sends a=1&b=2.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}

		HttpPost request = new HttpPost(url);

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		return execute(request);
	}

	/**
	 * Every request gets a new client. An IOException becomes a 503 response whose reason phrase
	 * is the exception text, so callers always get an ordinary status to check; other runtime
	 * exceptions are not caught.
	 */
	private static HttpResponse execute(HttpUriRequest request) {
		try {
			return new DefaultHttpClient().execute(request);
		} catch (IOException e) {
			if (DEBUG) {
				Log.d(Const.TAG, e.toString());
			}

			return new BasicHttpResponse(HttpVersion.HTTP_1_1,
					HttpStatus.SC_SERVICE_UNAVAILABLE, e.toString());
		}
	}

	private static String encode(String value) {
		try {
			// A null value gives an empty parameter. URLEncoder writes a space as '+', so "a b&c"
			// becomes "a+b%26c".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
