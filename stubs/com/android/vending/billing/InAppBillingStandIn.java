package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (the store can't be had here), serving in-process.
 * It lists the products it is given and the purchases it holds, and consumes a purchase by its
 * token. It answers unpaid: a buy request gets the user-cancelled response, until a test's own
 * call to completePurchasesSignedWith makes it complete purchases. A completed purchase is held as
 * owned until consumed, and its buy intent carries what the store's purchase screen returns: the
 * response code, the purchase JSON and its SHA1withRSA signature.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by token: { SKU, purchase JSON, signature }. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private PrivateKey signingKey = null;

	public InAppBillingStandIn( Context context )
	{
		this.context = context;
	}

	public synchronized void addProduct( String sku, String type, String price, String title, String description ) throws JSONException
	{
		products.put( sku, new JSONObject().put( "productId", sku ).put( "type", type ).put( "price", price )
				.put( "title", title ).put( "description", description ) );
	}

	/** Makes buy requests complete, their purchases signed with key; only a test calls this. */
	public synchronized void completePurchasesSignedWith( PrivateKey key )
	{
		signingKey = key;
	}

	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return apiVersion >= 3 && ( "inapp".equals( type ) || "subs".equals( type ) ) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> details = new ArrayList<String>();
		for( String sku : skusBundle.getStringArrayList( "ITEM_ID_LIST" ) )
		{
			JSONObject product = products.get( sku );
			if( product != null && product.optString( "type" ).equals( type ) ) details.add( product.toString() );
		}
		Bundle answer = response( RESULT_OK );
		answer.putStringArrayList( "DETAILS_LIST", details );
		return answer;
	}

	public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		if( signingKey == null ) return response( RESULT_USER_CANCELED );
		if( !products.containsKey( sku ) ) return response( RESULT_ITEM_UNAVAILABLE );
		for( String[] purchase : owned.values() )
		{
			if( purchase[0].equals( sku ) ) return response( RESULT_ITEM_ALREADY_OWNED );
		}
		try
		{
			String token = UUID.randomUUID().toString();
			// Unlike Play's purchase data, this JSON has no orderId field.
			String json = new JSONObject().put( "packageName", packageName ).put( "productId", sku )
					.put( "purchaseTime", System.currentTimeMillis() ).put( "purchaseState", 0 )
					.put( "developerPayload", developerPayload ).put( "purchaseToken", token ).toString();
			Signature signer = Signature.getInstance( "SHA1withRSA" );
			signer.initSign( signingKey );
			signer.update( json.getBytes( "UTF-8" ) );
			String signature = Base64.encodeToString( signer.sign(), Base64.NO_WRAP );
			owned.put( token, new String[] { sku, json, signature } );

			Intent result = new Intent( "com.android.vending.billing.PURCHASE" );
			result.putExtra( "RESPONSE_CODE", RESULT_OK );
			result.putExtra( "INAPP_PURCHASE_DATA", json );
			result.putExtra( "INAPP_DATA_SIGNATURE", signature );
			Bundle answer = response( RESULT_OK );
			// Unlike Play's BUY_INTENT, no purchase screen is behind this PendingIntent: it only
			// wraps the finished result Intent, which finishPurchaseScreen unwraps and delivers.
			answer.putParcelable( "BUY_INTENT", PendingIntent.getActivity( context, 0, result, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
			return answer;
		}
		catch( Exception e )
		{
			return response( RESULT_ERROR );
		}
	}

	/**
	 * type and continuationToken are ignored, so every owned purchase comes back in one page
	 * whatever type is asked. Play filters by type and pages with a continuation token.
	 */
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for( String[] purchase : owned.values() )
		{
			skus.add( purchase[0] );
			data.add( purchase[1] );
			signatures.add( purchase[2] );
		}
		Bundle answer = response( RESULT_OK );
		answer.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", skus );
		answer.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		answer.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return answer;
	}

	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		return owned.remove( purchaseToken ) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response( int code )
	{
		Bundle answer = new Bundle();
		answer.putInt( "RESPONSE_CODE", code );
		return answer;
	}
}
