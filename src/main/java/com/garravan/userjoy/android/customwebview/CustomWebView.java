/*
 * Hosts an in-app browser and reports a login result to Unity through UnitySendMessage. onCreate
 * reads the URL, target object, code and JavaScript flag from the intent, wipes cookies and loads
 * the page. Each page start notes whether its host matches the first page's host and checks the
 * query for code or oauth_verifier. If one is found, the page finish passes the body HTML to
 * OpenIDSelectProcessor, which forwards it to Unity only when it parses as JSON holding a token or
 * user object. The close button and back key send a finish message instead.
 */
package com.garravan.userjoy.android.customwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.garravan.userjoy.blueodyssey.R;
import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebView extends Activity
{
	private WebView m_CurrentActivityWebView = null;
	private Button m_CloseButton = null;
	
	/**
	 * Unity object that receives every message; while it is null, checkURL never flags a redirect.
	 */
	private String SendObjectName = null;
	private String Code = null;
	
	/** Host of the page the game opened: only a page there may hand login data to the game **/
	private String m_TrustedHost = null;
	/**
	 * Written in onPageStarted on the UI thread and read by the JavaScript bridge call on another
	 * thread, hence volatile.
	 */
	private volatile boolean m_OnTrustedPage = false;

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		
		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		String GetUrl		 = getIntent().getStringExtra( Const.URLSTRING );
				SendObjectName	 = getIntent().getStringExtra( Const.SENDUNITY );
				Code			 = getIntent().getStringExtra( Const.CODE );
		boolean UseJavaScript= getIntent().getBooleanExtra( Const.JSACTIVESTRING, false );
				// Later pages are compared against this host, ignoring case.
				m_TrustedHost	 = Uri.parse( GetUrl ).getHost();
		
		// Window features must be requested before setContentView, so this step comes ahead of the
		// layout.
		getWindow().requestFeature( Window.FEATURE_PROGRESS );
		getWindow().setFeatureInt( Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON );

		setContentView( R.layout.customwebview );
		m_CurrentActivityWebView = (WebView)findViewById( R.id.CustomWebView );
		m_CloseButton = (Button)findViewById( R.id.CloseButton );
		m_CloseButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				m_CloseButton.setBackgroundResource( R.raw.buttonpress );
				UnityPlayer.UnitySendMessage( SendObjectName, "onAndroidWebViewFinish", "" );
				finish();
			}
		} );
		
		// Every session starts with no stored cookies.
		CookieSyncManager.createInstance( this );
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		CookieManager.getInstance().removeAllCookie();
		
		m_CurrentActivityWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );		// NO CACHE
		
		// The bridge exists only when JavaScript is on, so otherwise the onPageFinished injection
		// reaches nothing.
		if( UseJavaScript == true )
		{
			m_CurrentActivityWebView.getSettings().setJavaScriptEnabled( UseJavaScript );
			m_CurrentActivityWebView.addJavascriptInterface( new OpenIDSelectProcessor(), "openidhandler" );
		}
		
		m_CurrentActivityWebView.setWebChromeClient( new SmartictChromeClient() );
		m_CurrentActivityWebView.setWebViewClient( new SmartictWebViewClient() );
		m_CurrentActivityWebView.clearCache( true );
		m_CurrentActivityWebView.loadUrl( GetUrl );
		
        Log.i( Const.TAG, "WebViewActivity Create" );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i( Const.TAG, "WebViewActivity Resume" );
		CookieSyncManager.getInstance().startSync();
	}
	
	public void onPause()
	{
		super.onPause();
		
		Log.i( Const.TAG, "WebViewActivity Pause" );
		CookieSyncManager.getInstance().stopSync();
	}
	
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if( m_CurrentActivityWebView != null )
		{
			m_CurrentActivityWebView.clearCache( true );
			m_CurrentActivityWebView.destroyDrawingCache();
			m_CurrentActivityWebView.removeAllViews();
			m_CurrentActivityWebView.destroy();
		}
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Back only notifies Unity; super's default handling still closes the activity.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			UnityPlayer.UnitySendMessage( SendObjectName, "onAndroidWebViewFinish", "" );
		}
		
		return super.onKeyDown( keyCode, event );
	}
	
	protected final class OpenIDSelectProcessor
	{
		@JavascriptInterface
		public void checkURL( String HtmlData )
		{
			// Ignores calls unless the current page's host matched the starting host at its last
			// page start.
			if( !m_OnTrustedPage )
				return;
			// Unwraps the hidden paragraph, e.g. <p style="visibility:hidden">{"token":{}}</p>
			// becomes {"token":{}}.
			String ProcessData = HtmlData.replace( "<p style=\"visibility:hidden\">", "" ).replace( "</p>", "" );
			try
			{
    			JSONObject jObject = new JSONObject( ProcessData );
    			Log.i( Const.TAG, jObject.toString() );
    			// optJSONObject gives null for a missing or non-object value, so only a nested
    			// object counts; the unwrapped text, not the reparsed JSON, goes to Unity.
    			if( jObject.optJSONObject( "token" ) != null || jObject.optJSONObject( "user" ) != null )
    			{
    				UnityPlayer.UnitySendMessage( SendObjectName, "onAndroidReceived", ProcessData );
    				finish();
    			}
    		}
    		catch( JSONException ex )
    		{
    			Log.d( Const.TAG, "JSONException: " + ex.toString() );
    		}
		}
	}
	
	private final class SmartictWebViewClient extends WebViewClient
	{ 
		/**
		 * Set at each page start and reset at that page's finish, so the injection runs at most
		 * once per flagged load.
		 */
		private boolean bCallJsonProcess = false;
		@SuppressLint("NewApi")
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			Log.i( Const.TAG, "onPageStarted " );
			// Stays false if either host is null; the starting host written in different letter
			// case still gives true.
			m_OnTrustedPage = m_TrustedHost != null && m_TrustedHost.equalsIgnoreCase( Uri.parse( url ).getHost() );
			if( Code != null && !Code.equals( "" ) )
			{
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
				{
					android.content.ClipboardManager clipboard = ( android.content.ClipboardManager )getSystemService( Context.CLIPBOARD_SERVICE );
		            android.content.ClipData clip = android.content.ClipData.newPlainText( "ClipBoard", Code );
		            clipboard.setPrimaryClip( clip );
		        }
		        else
		        {
		        	android.text.ClipboardManager clipboard = ( android.text.ClipboardManager )getSystemService( Context.CLIPBOARD_SERVICE );
		        	clipboard.setText( Code );
		        }
			}
			
			bCallJsonProcess = checkURL( url );
			if( bCallJsonProcess == false )
			{
				super.onPageStarted( view, url, favicon );
			}
		}
		
		public void onPageFinished( WebView view, String url )
		{
			Log.i( Const.TAG, "onPageFinished " );
			// Runs script in the loaded page that passes the whole body HTML to
			// OpenIDSelectProcessor.checkURL.
			if( bCallJsonProcess == true )
				view.loadUrl( "javascript:window.openidhandler.checkURL( document.body.innerHTML );" );
			else
				super.onPageFinished( view, url );
			
			bCallJsonProcess = false;
		}
		
		@Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			Log.i( Const.TAG, "shouldOverrideUrlLoading " );
			// Every link, to any host, loads inside this WebView; returning true marks the
			// navigation handled.
			view.loadUrl( url );
            return true;
        }
		
		private boolean checkURL( String url )
		{
			List<NameValuePair> data = null;
			try
			{
				// Only the query string is read: a query of state=1&code=abc yields state and code
				// pairs, so the loop below returns true.
				data = URLEncodedUtils.parse( URI.create( url ), "UTF-8" );
			}
			catch( IllegalArgumentException e )
			{// a URL that java.net.URI rejects carries no code
			}
			boolean bCall = false;
			if( SendObjectName != null && data != null )
			{
				for( Iterator<NameValuePair> iter = data.iterator(); iter.hasNext(); )
				{
					final NameValuePair valPair = iter.next();
					// Names match exactly and case-sensitively; values are ignored, so an empty
					// code= still counts.
					if( valPair.getName().equals( "code" ) || valPair.getName().equals( "oauth_verifier" ) )
					{
						bCall = true;
						break;
					}
				}
			}
			
			return bCall;
		}
	}
	
	private final class SmartictChromeClient extends WebChromeClient
	{
		public void onProgressChanged( WebView view, int progress )
		{
			CustomWebView.this.setTitle( R.string.LoadingText );
			// WebView reports 0 to 100 and the window bar spans 0 to 10000, so 45 becomes 4500.
			CustomWebView.this.setProgress( progress * 100 );
			if( progress == 100 )
			{
				CustomWebView.this.setTitle( R.string.app_name );
			}
		}
	}
}
