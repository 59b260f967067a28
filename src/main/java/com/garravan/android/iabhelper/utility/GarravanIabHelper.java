/*
 * Binds to the store's billing service and checks version 3 billing support before setup counts as
 * done. Queries, purchases and consumes reach the service only through getService, which turns a
 * missing binding into response 3. queryInventoryAsync and consumeAsync make their service calls
 * on a new thread and post the listener to the main looper. launchPurchaseFlow keeps the request
 * code and listener so that handleActivityResult can match the activity result later. Store
 * answers become GarravanIabResult codes through checkResponse, and purchases are kept only when
 * verifyPurchase accepts their signature.
 */
package com.garravan.android.iabhelper.utility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Talks to the store's billing service (in-app billing version 3). Queries and consumes run on a
 * background thread; the listeners of those calls run on the main thread. Purchases count only
 * when their signature verifies against the base64 RSA public key given.
 */
public class GarravanIabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK=0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE=3;
	/**
	 * The helper's own failure codes are negative, which keeps them apart from the store's
	 * response codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION=-1001;
	public static final int IABHELPER_BAD_RESPONSE=-1002;
	public static final int IABHELPER_VERIFICATION_FAILED=-1003;
	public static final int IABHELPER_SEND_INTENT_FAILED=-1004;
	public static final int IABHELPER_USER_CANCELLED=-1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE=-1006;

	static final int API_VERSION=3;
	static final String ITEM_TYPE_INAPP="inapp";
	static final String RESPONSE_CODE="RESPONSE_CODE";
	static final String TAG="GarravanIabHelper";

	Context m_Context;
	GarravanInventory m_GarravanInventory;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose.
	 */
	IInAppBillingService m_Service=null;
	ServiceConnection m_ServiceConn=null;
	/**
	 * Listeners of the async calls are posted here, so they always run on the main thread whatever
	 * thread did the work.
	 */
	Handler m_MainHandler=new Handler(Looper.getMainLooper());
	boolean m_bDebugLog=false;
	/**
	 * Set only after the billing-support check succeeds, so a bound service that fails the check
	 * still reports inAppServiceSupported as false.
	 */
	boolean m_bSetupDone=false;
	/**
	 * Set together with m_PurchaseListener just before the purchase screen opens;
	 * handleActivityResult answers only for this code.
	 */
	int m_nRequestCode;
	OnIabPurchaseFinishedListener m_PurchaseListener;

	public interface OnIabSetupFinishedListener{
		void onIabSetupFinished(GarravanIabResult result);
	}

	public interface QueryInventoryFinishedListener{
		void onQueryInventoryFinished(GarravanIabResult result,Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener{
		void onIabPurchaseFinished(GarravanIabResult result,Purchase info);
	}

	public interface OnConsumeFinishedListener{
		void onConsumeFinished(Purchase purchase,GarravanIabResult result);
	}

	public interface OnConsumeMultiFinishedListener{
		void onConsumeMultiFinished(List<Purchase> purchases,List<GarravanIabResult> results);
	}

	/**
	 * garravanInventory is the game's catalogue: a query asks the store for the SKU details of its
	 * entries.
	 */
	public GarravanIabHelper(Context ctx,GarravanInventory garravanInventory){
	
		// bindService and unbindService must use the same context, and the application context
		// lives as long as the app, not as long as an Activity passed in.
		m_Context=ctx.getApplicationContext();
		m_GarravanInventory=garravanInventory;
	}

	public void enableDebugLogging(boolean enable){
	
		m_bDebugLog=enable;
	}

	public boolean inAppServiceSupported(){
	
		return m_bSetupDone;
	}

	public void startSetup(final OnIabSetupFinishedListener listener){
	
		// The result starts as success and is replaced by the first failure, and the listener is
		// called once either way.
		m_ServiceConn=new ServiceConnection(){
			public void onServiceConnected(ComponentName name,IBinder service){
				GarravanIabResult result=new GarravanIabResult(BILLING_RESPONSE_RESULT_OK,"Setup successful.");
				m_Service=IInAppBillingService.Stub.asInterface(service);
				try{
					// A non-zero support answer makes checkResponse throw, and the listener gets
					// that store code as the result.
					checkResponse(getService().isBillingSupported(API_VERSION,m_Context.getPackageName(),ITEM_TYPE_INAPP),"Error checking for billing v3 support.");
					m_bSetupDone=true;
				}catch(RemoteException e){
					result=new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION,"RemoteException while setting up in-app billing.");
				}catch(GarravanIabException e){
					result=e.getResult();
				}
				listener.onIabSetupFinished(result);
			}

			// After a disconnect, later calls fail with code 3 in getService instead of using a
			// dead binder.
			public void onServiceDisconnected(ComponentName name){
				m_Service=null;
				m_bSetupDone=false;
			}
		};
		Intent serviceIntent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the intent explicit and limits the bind to that app's service.
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so the listener is
		// answered here with code 3. Clearing m_ServiceConn keeps dispose from unbinding a
		// connection that never bound.
		if(!m_Context.bindService(serviceIntent,m_ServiceConn,Context.BIND_AUTO_CREATE)){
			m_ServiceConn=null;
			listener.onIabSetupFinished(new GarravanIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,"Billing service unavailable on device."));
		}
	}

	public void dispose(){
	
		// Unbinds only when a bind was made; a second dispose finds m_ServiceConn null and does
		// nothing.
		if(m_ServiceConn!=null){
			m_Context.unbindService(m_ServiceConn);
		}
		m_ServiceConn=null;
		m_Service=null;
		m_bSetupDone=false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener,final String base64PublicKey){
	
		// The catalogue list is taken on the caller's thread before the thread starts, and the
		// background thread works on that same list.
		final List<GarravanDetails> catalogue=m_GarravanInventory.getAllGarravanDetails();
		new Thread(new Runnable(){
			public void run(){
				GarravanIabResult result=new GarravanIabResult(BILLING_RESPONSE_RESULT_OK,"Inventory refresh successful.");
				// Stays null when the query throws, so the listener then gets a failure result
				// with no inventory.
				Inventory inv=null;
				try{
					inv=queryInventory(catalogue,base64PublicKey);
				}catch(GarravanIabException e){
					result=e.getResult();
				}
				final GarravanIabResult finalResult=result;
				final Inventory finalInv=inv;
				m_MainHandler.post(new Runnable(){
					public void run(){
						listener.onQueryInventoryFinished(finalResult,finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Any failure before the purchase screen opens is reported to the listener at once with a null
	 * purchase. Once the screen opens, the outcome comes later through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act,String sku,int requestCode,OnIabPurchaseFinishedListener listener,String developerPayload){
	
		GarravanIabResult result;
		try{
			Bundle buyIntentBundle=getService().getBuyIntent(API_VERSION,m_Context.getPackageName(),sku,ITEM_TYPE_INAPP,developerPayload);
			checkResponse(buyIntentBundle.getInt(RESPONSE_CODE),"Unable to buy item");
			PendingIntent pendingIntent=buyIntentBundle.getParcelable("BUY_INTENT");
			// The code and listener are stored only after the buy intent passes checkResponse, so
			// a failed attempt leaves an earlier flow's listener in place.
			m_nRequestCode=requestCode;
			m_PurchaseListener=listener;
			// An empty fill-in Intent and zero flags send the store's PendingIntent as it is.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(),requestCode,new Intent(),0,0,0);
			return;
		}catch(IntentSender.SendIntentException e){
			result=new GarravanIabResult(IABHELPER_SEND_INTENT_FAILED,"Failed to send intent.");
		}catch(RemoteException e){
			result=new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION,"Remote exception while starting purchase flow");
		}catch(GarravanIabException e){
			result=e.getResult();
		}
		listener.onIabPurchaseFinished(result,null);
	}

	/**
	 * Handles the result of the purchase flow started with requestCode; false for any other
	 * request.
	 */
	public boolean handleActivityResult(int requestCode,int resultCode,Intent data,String base64PublicKey){
	
		// Returning false lets the caller pass a result that belongs to some other request
		// elsewhere.
		if(requestCode!=m_nRequestCode||m_PurchaseListener==null){
			return false;
		}
		GarravanIabResult result=new GarravanIabResult(BILLING_RESPONSE_RESULT_OK,"Success");
		Purchase purchase=null;
		try{
			if(data==null){
				throw new GarravanIabException(IABHELPER_BAD_RESPONSE,"Null data in IAB result");
			}
			// A missing RESPONSE_CODE extra counts as OK. The store code is checked only after
			// resultCode, so a cancel is reported as -1005 whatever the store code. For example,
			// RESULT_OK with response 7 makes checkResponse throw, and the listener gets result 7
			// with a null purchase.
			int response=data.getIntExtra(RESPONSE_CODE,BILLING_RESPONSE_RESULT_OK);
			if(resultCode==Activity.RESULT_CANCELED){
				throw new GarravanIabException(IABHELPER_USER_CANCELLED,"User canceled.");
			}
			if(resultCode!=Activity.RESULT_OK){
				throw new GarravanIabException(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,"Unknown purchase response.");
			}
			checkResponse(response,"Problem purchasing item.");
			String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature=data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A purchase that fails verification is reported as -1003, and no Purchase is built.
			if(!verifyPurchase(base64PublicKey,purchaseData,signature)){
				throw new GarravanIabException(IABHELPER_VERIFICATION_FAILED,"Signature verification failed.");
			}
			// The Purchase constructor parses the JSON; malformed data ends up as -1002 below.
			purchase=new Purchase(ITEM_TYPE_INAPP,purchaseData,signature);
		}catch(JSONException e){
			result=new GarravanIabResult(IABHELPER_BAD_RESPONSE,"Failed to parse purchase data.");
		}catch(GarravanIabException e){
			result=e.getResult();
		}
		// For a matching code the listener is called exactly once, and the purchase is non-null
		// only on success.
		m_PurchaseListener.onIabPurchaseFinished(result,purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase,final OnConsumeFinishedListener listener){
	
		new Thread(new Runnable(){
			public void run(){
				GarravanIabResult result=new GarravanIabResult(BILLING_RESPONSE_RESULT_OK,"Successful consume of sku "+purchase.getSku());
				try{
					// The purchase token parsed from the purchase JSON is what the store consumes;
					// the store's answer code goes through checkResponse.
					checkResponse(getService().consumePurchase(API_VERSION,m_Context.getPackageName(),purchase.getToken()),"Error consuming sku "+purchase.getSku());
				}catch(RemoteException e){
					result=new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION,"Remote exception while consuming.");
				}catch(GarravanIabException e){
					result=e.getResult();
				}
				final GarravanIabResult finalResult=result;
				m_MainHandler.post(new Runnable(){
					public void run(){
						listener.onConsumeFinished(purchase,finalResult);
					}
				});
			}
		}).start();
	}

	IInAppBillingService getService()throws GarravanIabException{
	
		// Reading the field once means a disconnect between the null check and the return can't
		// hand back null.
		IInAppBillingService service=m_Service;
		if(service==null){
			throw new GarravanIabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,"Billing service unavailable on device.");
		}
		return service;
	}

	/**
	 * The owned purchases whose signature verifies, then the SKU details of the catalogue, asked
	 * for by item type.
	 */
	Inventory queryInventory(List<GarravanDetails> catalogue,String base64PublicKey)throws GarravanIabException{
	
		Inventory inv=new Inventory();
		try{
			// A null continuation token asks for the list of owned purchases from its start.
			Bundle owned=getService().getPurchases(API_VERSION,m_Context.getPackageName(),ITEM_TYPE_INAPP,null);
			checkResponse(owned.getInt(RESPONSE_CODE),"Error refreshing inventory (querying owned items).");
			ArrayList<String> data=owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures=owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel: the signature at index i belongs to the
			// data at index i. Purchases that fail verification are dropped and are logged only
			// when debug logging is on.
			for(int i=0;i<data.size();i++){
				if(verifyPurchase(base64PublicKey,data.get(i),signatures.get(i))){
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP,data.get(i),signatures.get(i)));
				}else if(m_bDebugLog){
					Log.d(TAG,"Purchase signature verification FAILED for "+data.get(i));
				}
			}

			// Grouping the catalogue SKUs by item type gives one getSkuDetails call per type. For
			// example, entries (a, inapp), (b, inapp) and (c, subs) give {inapp: [a, b], subs:
			// [c]} and two calls.
			Map<String,ArrayList<String>> skusByType=new HashMap<String,ArrayList<String>>();
			for(GarravanDetails d:catalogue){
				if(!skusByType.containsKey(d.getGarravanType())){
					skusByType.put(d.getGarravanType(),new ArrayList<String>());
				}
				skusByType.get(d.getGarravanType()).add(d.getGarravanSku());
			}
			for(Map.Entry<String,ArrayList<String>> e:skusByType.entrySet()){
				Bundle query=new Bundle();
				query.putStringArrayList("ITEM_ID_LIST",e.getValue());
				Bundle details=getService().getSkuDetails(API_VERSION,m_Context.getPackageName(),e.getKey(),query);
				checkResponse(details.getInt(RESPONSE_CODE),"Error refreshing inventory (querying prices of items).");
				// Only SKUs the store returns in DETAILS_LIST get an entry, so a catalogue SKU the
				// store doesn't return has no details in the inventory.
				for(String json:details.getStringArrayList("DETAILS_LIST")){
					inv.addSkuDetails(new SkuDetails(e.getKey(),json));
				}
			}
		}catch(RemoteException e){
			throw new GarravanIabException(IABHELPER_REMOTE_EXCEPTION,"Remote exception while refreshing inventory.",e);
		}catch(JSONException e){
			throw new GarravanIabException(IABHELPER_BAD_RESPONSE,"Error parsing JSON response while refreshing inventory.",e);
		}
		return inv;
	}

	/** Turns a store answer other than OK into a GarravanIabException with message. */
	static void checkResponse(int response,String message)throws GarravanIabException{
	
		// For example, response 7 throws a GarravanIabException whose result carries code 7 and
		// this message.
		if(response!=BILLING_RESPONSE_RESULT_OK){
			throw new GarravanIabException(response,message);
		}
	}

	/**
	 * True only when signature is the SHA1withRSA signature of signedData under the base64 public
	 * key; an empty key, data or signature never verifies.
	 */
	static boolean verifyPurchase(String base64PublicKey,String signedData,String signature){
	
		if(TextUtils.isEmpty(base64PublicKey)||TextUtils.isEmpty(signedData)||TextUtils.isEmpty(signature)){
			return false;
		}
		// Any exception, whether bad base64, an unusable key or a malformed signature, gives
		// false, so a broken key rejects every purchase instead of throwing.
		try{
			PublicKey key=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey,Base64.DEFAULT)));
			Signature verifier=Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as received, so the JSON must
			// be checked unchanged; re-serialised JSON would not verify.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature,Base64.DEFAULT));
		}catch(Exception e){
			return false;
		}
	}
}
