/*
 * Runs the Unity game activity and exposes public methods the game calls for in-app billing, SDK
 * startup, login-token storage, free-space queries and launching web, OAuth and terms screens.
 * Billing runs in stages. RequestProduct sets up the IAB helper and loads store inventory into
 * m_GooglePlayInventory. tryToStartPurchaseFlow launches a purchase, whose result comes back
 * through onActivityResult to Listener_PurchaseFinished. That listener files each purchase in a
 * cart and a wait queue keyed by developer payload. The game then drains the queue, reads each
 * purchase's JSON and signature, and consumes it, while tryToRestoreVirtualPoint rebuilds cart and
 * queue from purchases not yet consumed.
 */
package com.garravan.userjoy.blueodyssey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.Settings;
import com.garravan.android.iabhelper.utility.GarravanDetails;
import com.garravan.android.iabhelper.utility.GarravanIabHelper;
import com.garravan.android.iabhelper.utility.GarravanIabResult;
import com.garravan.android.iabhelper.utility.GarravanInventory;
import com.garravan.android.iabhelper.utility.Inventory;
import com.garravan.android.iabhelper.utility.Purchase;
import com.garravan.android.oauthlogin.OauthLogin;
import com.garravan.userjoy.android.customwebview.CustomWebView;
import com.garravan.userjoy.android.teamofservice.TeamOfService;
import com.teltatro.cpi.CpiLibrary;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class blueodysseytw extends UnityPlayerActivity 
{
	/** Log TAG */
	private static final String TAG = "Blue OdessyTW";
	
	/** 內部檔案名 **/
	private static final String LoginTokenFile = "LoginToken";
	
	/** 外部儲存檔案名 **/
	private static final String LoginTokenFileName = LoginTokenFile+".txt";

	/** 交易回傳代碼 **/
	static final int REQUEST_RID = 40128;

	/** IABHELPER **/
	GarravanIabHelper 	m_IabHelper = null;

	/** 購物中心物品描述 **/
	Inventory m_GooglePlayInventory = null;
	
	/** Funyours物品描述 **/
	GarravanInventory m_GarravanInventory = new GarravanInventory();

	/**
	 * The helper is built once per activity creation and shares m_GarravanInventory, the cart and
	 * queue that the listeners below fill. Building it does not start billing setup;
	 * RequestProduct does that later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen from dimming while this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.d(TAG, "Creating IAB helper.");
		m_IabHelper = new GarravanIabHelper(this, m_GarravanInventory);
		m_IabHelper.enableDebugLogging(false);
		
		/** 開啟CpiLibrary **/
        new CpiLibrary(this);

        /** 開啟TapJoy **/
		TapjoyLog.enableLogging(false);
		// The connection requested here is what onResume and onPause later fetch with
		// getTapjoyConnectInstance, so this must run before them.
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		TapjoyConnect.getTapjoyConnectInstance().appResume();
        // publishInstallAndWait blocks until it finishes, so both calls run one after the other on
        // a separate thread and leave the UI thread free. They run again on every resume, not only
        // the first.
        Thread thread = new Thread(new Runnable() 
        {
            @Override
            public void run()
            {
                Settings.publishInstallAndWait(blueodysseytw.this, "YOUR_FACEBOOK_APP_ID");
                Settings.publishInstallAndWait(blueodysseytw.this, "YOUR_SECOND_FACEBOOK_APP_ID");
            }
        });
        thread.start();
	}
	
    @Override
    protected void onPause() 
    {
        // The pause is reported to Tapjoy before the activity itself is paused.
        TapjoyConnect.getTapjoyConnectInstance().appPause();
        super.onPause();
    }	
	
	/** ----------------------------------------- 
	 * Function name	: tryToStartPurchaseFlow 
	 * Description	    : 開始購買流程  
	 * Return type		: boolean 
	 * Argument         : String pSku, String pPayLoad, String SplitStringUnit
	 * ----------------------------------------- */
	public boolean tryToStartPurchaseFlow(String pSku,String pPayLoad,String SplitStringUnit)
	{
		// Returns true only when both SKU and payload are non-empty, and true means only that the
		// flow was launched. The outcome arrives later through onActivityResult and
		// Listener_PurchaseFinished.
		boolean ClickResult = false;
		if( pSku 	  != null && pPayLoad 	    != null &&
			pSku.isEmpty() == false && pPayLoad.isEmpty() == false)//紀錄
		{
			// A null or empty separator falls back to "&", so payload "a&b" splits into "a" and
			// "b". The pieces are used only in the log line below.
			String[] SplitCode = pPayLoad.split((SplitStringUnit == null || SplitStringUnit.isEmpty()) ? "&":SplitStringUnit);
			Log.d(TAG, "Ask to Buy : " +pSku+ " which PayLoad Split : "+ SplitCode.toString() +" and PayLoad is "+pPayLoad);
			// The payload travels with the purchase and later becomes the key under which the cart
			// and wait queue file it.
			m_IabHelper.launchPurchaseFlow(this, pSku, REQUEST_RID, Listener_PurchaseFinished, pPayLoad);
			ClickResult = true;
		}
		
		return ClickResult;
	}
	
	/** ----------------------------------------- 
	 * Function name	: pushGarravanDeatail 
	 * Description	    : 推入商城商品描述  
	 * Return type		: void 
	 * Argument         : String pSku,String pPrice,String pDescript,int MallID,String pItemType
	 * ----------------------------------------- */
	public void pushGarravanDeatail(String pSku,String pPrice,String pDescript,int MallID,String pItemType)
	{
		// Replaces rather than duplicates: any entry for the SKU is erased before the new one is
		// added, so each SKU has at most one entry. Only SKU, MallID and item type are stored.
		if(m_GarravanInventory.hasGarravanDetails(pSku))
		{
			Log.d(TAG, pSku +" Already in GarravanInventory, It Will be replace");
		}
		
		m_GarravanInventory.eraseGarravanDetails(pSku);/** 移除前一個相同資料 **/
		m_GarravanInventory.addGarravanDetails(new GarravanDetails(pSku,MallID,pItemType));
	}
	
	/** ----------------------------------------- 
	 * Function name	: hasGarravanDeatail 
	 * Description	    : 是否有此商城商品	 
	 * Return type		: boolean 
	 * Argument         : String pSku
	 * ----------------------------------------- */
	public boolean hasGarravanDeatail(String pSku)
	{
		return m_GarravanInventory.hasGarravanDetails(pSku);
	}
	
	/** ----------------------------------------- 
	 * Function name	: eraseGarravanDeatail 
	 * Description	    : 移除商城商品 
	 * Return type		: void 
	 * Argument         : void
	 * ----------------------------------------- */
	public void eraseGarravanDeatail()
	{
		// Clearing the stored verification code means later onActivityResult and restore queries
		// pass an empty string until RequestProduct is called again.
		m_pBase64RecordGooglePlayCode = "";
		m_GarravanInventory.eraseGarravanDetails();
	}
	
	/** ----------------------------------------- 
	 * Function name	: isProductReady 
	 * Description	    : 是否可以能接受產品資訊回傳
	 * Return type		: boolean 
	 * Argument         : void
	 * ----------------------------------------- */	
	public boolean isProductReady()
	{
		// True only after setup succeeded and Listener_GotInventory stored a successful inventory
		// query.
		return m_IabHelper != null && 
			   m_IabHelper.inAppServiceSupported() &&
			   m_GooglePlayInventory != null;
	}
	

	public void RequestProduct(final String pVerifyGooglePlayCode)
	{
		/** 存入驗證資訊 **/
		if(m_IabHelper != null)
		{
			// The code is stored even when setup is skipped, so repeated calls only refresh the
			// value used by onActivityResult and restore queries.
			m_pBase64RecordGooglePlayCode = pVerifyGooglePlayCode;
			// Setup runs only while the service is unsupported and no inventory has been loaded;
			// once either changes, setup is not repeated.
			if(!m_IabHelper.inAppServiceSupported() && m_GooglePlayInventory == null)	
			{
				Log.d(TAG, "Starting setup.");				
				m_IabHelper.startSetup(new GarravanIabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished(GarravanIabResult result) 
					{
						Log.d(TAG, "Setup finished.");
						if (result.isSuccess()) 
						{							
							Log.d(TAG, "Setup successful. Querying inventory.");
							// The inventory query is chained after setup succeeds. If setup fails
							// nothing more happens, so m_GooglePlayInventory stays null and
							// isProductReady stays false.
							m_IabHelper.queryInventoryAsync(Listener_GotInventory,pVerifyGooglePlayCode);
						}
					}
				});
			}
		}		
	}
	
	/****************************** 內部購物車 *****************************************************************/
		
	/** ----------------------------------------- 
	 * Function name	: 是否有此購物車物件 
	 * Description	    : 是否有此購物車物件 
	 * Return type		: boolean 
	 * Argument         : String pPayLoad(DeveLoperPayLoad)
	 * ----------------------------------------- */
	public boolean hasProcessPurchase(String pPayLoad)
	{
		// Cart entries are keyed by developer payload, not by SKU.
		return m_GarravanInventory.hasProcessPurchase(pPayLoad);
	}
	
	/** ----------------------------------------- 
	 * Function name	: 取得購物車物件原始資訊
	 * Description	    : 取得購物車物件原始資訊 
	 * Return type		: String 回傳物件的原始資訊
	 * Argument         : String pPayLoad(DeveLoperPayLoad)
	 * ----------------------------------------- */
	public String getProcessPurchase(String pPayLoad)
	{		
		// Returns an empty string rather than null when the payload is absent, as
		// getProcessPurchaseSignature also does.
		return m_GarravanInventory.hasProcessPurchase(pPayLoad) ? 
			   m_GarravanInventory.getProcessPurchase(pPayLoad).getOriginalJson() : "";
	}	
	
	/** ----------------------------------------- 
	 * Function name	: 取得購物車物件簽章資訊
	 * Description	    : 取得購物車物件簽章資訊 
	 * Return type		: String 回傳物件的簽章資訊 
	 * Argument         : String pPayLoad(DeveLoperPayLoad)
	 * ----------------------------------------- */	
	public String getProcessPurchaseSignature(String pPayLoad)
	{		
		return m_GarravanInventory.hasProcessPurchase(pPayLoad) ? 
			   m_GarravanInventory.getProcessPurchase(pPayLoad).getSignature() : "";
	}	
	
	/** ----------------------------------------- 
	 * Function name	: 移除購物車物件
	 * Description	    : 移除購物車物件 
	 * Return type		: void  
	 * Argument         : String pPayLoad(DeveLoperPayLoad)
	 * ----------------------------------------- */	
	public void eraseProcessPurchase(String pPayLoad)
	{	
		// Removes only the one cart entry for this payload. The overload below clears them all.
		m_GarravanInventory.eraseProcessPurchase(pPayLoad);
	}		
	
	/** ----------------------------------------- 
	 * Function name	: 移除購物車物件
	 * Description	    : 移除購物車物件 
	 * Return type		: void  
	 * Argument         : void
	 * ----------------------------------------- */	
	public void eraseProcessPurchase()
	{	
		m_GarravanInventory.eraseProcessPurchase();
	}		
		
		
	/****************************** 購物車需執行鑑定資料 *****************************************************************/
	/** ----------------------------------------- 
	 * Function name	: isWaitProcessDataEmpty 
	 * Description	    : 是否沒有待處理資料  
	 * Return type		: boolean 
	 * Argument         : void
	 * ----------------------------------------- */
	public boolean isWaitProcessDataEmpty()
	{
		// The wait queue is filled by Listener_PurchaseFinished and rebuilt by
		// Listener_RestorePurchase.
		return m_GarravanInventory.isWaitPurchaseDeveLoperPayLoadEmpty();
	}
	
	/** ----------------------------------------- 
	 * Function name	: hasWaitProcessData
	 * Description	    : 是否有此待處理資料 
	 * Return type		: boolean 
	 * Argument         : String pDeveLoperPayLoad
	 * ----------------------------------------- */
	public boolean hasWaitProcessData(String pDeveLoperPayLoad)
	{
		return m_GarravanInventory.hasWaitPurchaseDeveLoperPayLoad(pDeveLoperPayLoad);
	}	
	
	/** ----------------------------------------- 
	 * Function name	: popWaitProcessData
	 * Description	    : 從待處理佇列中取出用戶資料 
	 * Return type		: String 
	 * Argument         : void
	 * ----------------------------------------- */	
	public String popWaitProcessData()
	{
		// Each payload returned here is the key for getProcessPurchase,
		// getProcessPurchaseSignature and tryToConsumePurchase.
		return m_GarravanInventory.getWaitPurchaseDeveLoperPayLoad();
	}

	/** ----------------------------------------- 
	 * Function name	: hasSkuDetails 
	 * Description	    : 是否有商品描述資訊  
	 * Return type		: boolean 
	 * Argument         : String pSku
	 * ----------------------------------------- */
	public boolean hasSkuDetails(String pSku)
	{
		// False until an inventory query has succeeded, whatever SKU is asked.
		return m_GooglePlayInventory == null ? false:m_GooglePlayInventory.hasDetails(pSku);
	}
	
	/** ----------------------------------------- 
	 * Function name	: getSkuDetails 
	 * Description	    : 取得商品描述資訊  
	 * Return type		: String 
	 * Argument         : String pSku
	 * ----------------------------------------- */	
	public String getSkuDetails(String pSku)
	{
		// Returns null when the SKU is absent, unlike the empty string the cart getters return.
		return m_GooglePlayInventory == null || !m_GooglePlayInventory.hasDetails(pSku) ? null:m_GooglePlayInventory.getSkuDetails(pSku).getJSON();
	}

	
	/** ----------------------------------------- 
	 * Function name	: isMyCard 
	 * Description	    : 是否啟動MyCard付款功能  
	 * Return type		: boolean 
	 * Argument         : void
	 * ----------------------------------------- */	
	public boolean isMyCard()
	{
		// Always false in this code.
		return false;
	}	

	/** ----------------------------------------- 
	 * Function name	: isGooglePlayReady 
	 * Description	    : 是否已建立GooglePlay交易輔助物件  
	 * Return type		: boolean 
	 * Argument         : void
	 * ----------------------------------------- */	
	public boolean isGooglePlayReady()
	{
		// True from onCreate until onDestroy, which sets the helper to null.
		return m_IabHelper != null;
	}
	
	/** ----------------------------------------- 
	 * Function name	: tryToConsumePurchase 
	 * Description	    : 嘗試送出消耗性產品  
	 * Return type		: void 
	 * Argument         : final String pDeveloperPayLoad (developerPayload)
	 * ----------------------------------------- */	
	public void tryToConsumePurchase(final String pDeveloperPayLoad)
	{
		// A payload not in the cart is ignored without any message to the game, and
		// Listener_ConsumeFinished is never called for it.
		if(m_GarravanInventory.hasProcessPurchase(pDeveloperPayLoad))
		{
			final Purchase ProcessPurchase = m_GarravanInventory.getProcessPurchase(pDeveloperPayLoad);
			if(ProcessPurchase != null)
			{
				Log.d(TAG," Consuming : "+ProcessPurchase.getOriginalJson());
				// The consume call is posted to the UI thread, whichever thread called this
				// method. The cart entry is removed only later, in Listener_ConsumeFinished, and
				// only on success.
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						m_IabHelper.consumeAsync(ProcessPurchase, Listener_ConsumeFinished);
					}
				});
			}
		}
	}	
	
	
	/** ----------------------------------------- 
	 * Function name	: tryToRestoreVirtualPoint 
	 * Description	    : 嘗試回復虛擬點數  
	 * Return type		: void 
	 * Argument         : void
	 * ----------------------------------------- */	
	public void tryToRestoreVirtualPoint()
	{
		Log.d(TAG, "Try RestoreVirtualPoint.");
		// The code is captured now, so a change to the field before the posted query runs does not
		// affect this query.
		final String pRecordGooglePlayCode = m_pBase64RecordGooglePlayCode;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Results go to Listener_RestorePurchase, which replaces the cart, not to
				// Listener_GotInventory.
				m_IabHelper.queryInventoryAsync(Listener_RestorePurchase,pRecordGooglePlayCode);
			}
		});		
	}	
	
	/****************************** 內部函式 *****************************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The helper gets the stored verification code with the result. Results it does not claim
		// fall through to the Unity activity.
		if(m_IabHelper.handleActivityResult(requestCode,resultCode,data,m_pBase64RecordGooglePlayCode)) 
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	/** 檢查購買所帶的開發人員酬載字串是否存在於購物車中 */	
	boolean verifyDeveloperPayload(Purchase p)
	{
		Log.d(TAG," Start Check DeveloperPayload ");
		// True only if the purchase's payload matches an entry already in the cart.
		boolean CheckResult = m_GarravanInventory.hasProcessPurchase(p.getDeveloperPayload());
		Log.d(TAG," End Check DeveloperPayload with result : "+ CheckResult);
		return CheckResult; 
	}	
	
	@Override 
	public void onDestroy() 
	{
		// Dispose comes first, then the field is nulled so isGooglePlayReady reports false
		// afterwards.
		if (m_IabHelper != null) m_IabHelper.dispose();
		m_IabHelper = null;
		super.onDestroy();
	}	
	
	@SuppressLint("NewApi")
	public void OverrideLoginToken(String LoginToken)
	{
		// The branch is picked from the external-storage mount state at call time, yet both
		// branches write under the app's private files area, to different names. GetLoginToken
		// uses the same test, so a token written under one state sits in a different file from the
		// one read under the other.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
		    /** 程式私有目錄，他程式讀不到 **/
			File path = getFilesDir();
			FileOutputStream OutputStream = null;
		    // Any open or write failure is swallowed silently and the caller gets no signal.
		    try
		    {
		    	File CurrentFile = new File(path, LoginTokenFileName);
		    	OutputStream = new FileOutputStream(CurrentFile);
		    	OutputStream.write(LoginToken.getBytes());
		    }
		    catch (FileNotFoundException e) 
		    {
		    } 
		    catch (IOException e)
		    {
		    }
		    finally
		    {
		    	try { if (OutputStream != null) OutputStream.close(); } catch (IOException e) {}
		    }
			
		}
		else WriteFileInput(LoginTokenFile,LoginToken);
	}
	
	@SuppressLint("NewApi")
	public String GetLoginToken()
	{
		// Stays "" when the file is missing in the mounted branch. The other branch returns
		// whatever ReadFileInput returns, which is null on failure.
		String ReturnLoginToken = "";
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
		    /** 程式私有目錄，他程式讀不到 **/
			File path = getFilesDir();
			FileInputStream InputStream = null;
		    try
		    {
		    	File CurrentFile = new File(path, LoginTokenFileName);
		    	InputStream = new FileInputStream(CurrentFile);
				// The buffer is sized from available() and filled with a single read.
				byte [] ReadData =new byte[InputStream.available()];
		        InputStream.read(ReadData);
		        ReturnLoginToken = EncodingUtils.getString(ReadData, "UTF-8");
		    }
		    catch (FileNotFoundException e) 
		    {
		    } 
		    catch (IOException e)
		    {
		    }
		    finally
		    {
		    	try { if (InputStream != null) InputStream.close(); } catch (IOException e) {}
		    }
			
		}
		else  ReturnLoginToken = ReadFileInput(LoginTokenFile);
		return ReturnLoginToken;
	}
	
	public long GetSDCardStorage()
	{
		// Returns 0 when external storage is not mounted.
		long availCount = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			File SDCardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(SDCardDir.getPath());
			long blockSize = sf.getBlockSize();
			// The result is in kilobytes. blockSize is a long, so the product is computed as a
			// long: 1000 blocks of 4096 bytes give 4,096,000 bytes, divided by 1024 to make 4000.
			availCount = (sf.getAvailableBlocks() * blockSize)/1024;
			
		} 
		return availCount;
	}
	
	public long GetSystemStorage()
	{
		File SystemDir = Environment.getRootDirectory();
		StatFs sf = new StatFs(SystemDir.getPath());
		long blockSize = sf.getBlockSize();
		long count = sf.getAvailableBlocks();
		// Same kilobyte formula, applied to the system root partition, with no mount check.
		return (count * blockSize)/1024;
	}	
		
	public String ReadFileInput(String OutputName)
	{
		// Stays null when the file does not exist or reading fails. The stack trace is printed and
		// nothing is thrown.
		String ReturnRecord = null;
		FileInputStream InputStream = null;
		try
		{
			InputStream = openFileInput(OutputName);
			byte [] ReadData =new byte[InputStream.available()];
            InputStream.read(ReadData);
            ReturnRecord = EncodingUtils.getString(ReadData, "UTF-8");
		}
		catch (FileNotFoundException e) 
		{
	    	e.printStackTrace();
	    } 
		catch (IOException e)
		{
	    	e.printStackTrace();
	    }
		finally
		{
			try { if (InputStream != null) InputStream.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return ReturnRecord;
	}

	public void WriteFileInput(String WriteName,String WriteValue)
	{
		FileOutputStream OutputStream = null;
		try
		{   
	        // MODE_PRIVATE replaces any existing file of that name rather than appending.
	        OutputStream = openFileOutput(WriteName, Context.MODE_PRIVATE);
	        OutputStream.write(WriteValue.getBytes());
		}
		catch (FileNotFoundException e) 
		{
	    	e.printStackTrace();
	    } 
		catch (IOException e)
		{
	    	e.printStackTrace();
	    }
		finally
		{
			try { if (OutputStream != null) OutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	public boolean startOauth(String sendObject,int nLoginType,int nSrcType)
	{
		boolean began = false;
		// Only one OAuth screen is allowed at a time. While OauthLogin reports it is not ready, a
		// dialog is shown and false is returned.
		if(OauthLogin.isOauthAsyncTaskReady())
		{
			Intent OauthLoginIntent = new Intent(this,OauthLogin.class);
			OauthLoginIntent.putExtra("LoginType",nLoginType);
			OauthLoginIntent.putExtra("SrcType",nSrcType);
			// TARGETOBJECT carries the caller-given name along to the OAuth screen.
			OauthLoginIntent.putExtra("TARGETOBJECT",sendObject);			  
			OauthLoginIntent.putExtra("USEJAVASCRIPT",true);
			startActivity(OauthLoginIntent);
			began = true;
		}
		else 
		{//Oauth is busy
			callConfirmWindow(getString(R.string.OauthAlertTitle), 
							  getString(R.string.OauthOnActive), 
							  getString(R.string.Confirm), 
							  new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								});
		}
		return began;
	}
	
	public boolean OpenReportUrl(String Url,String SendObject,String id,int setid,boolean UseJavaScript)
	{

		boolean began = false;
		// Same busy guard as startOauth, but this sends a URL, account id and set id instead of
		// login and source types.
		if(OauthLogin.isOauthAsyncTaskReady())
		{
			Intent OauthLoginIntent = new Intent(this,OauthLogin.class);
			OauthLoginIntent.putExtra("GotoURL",Url);
			OauthLoginIntent.putExtra("AccountID",id);
			OauthLoginIntent.putExtra("SetID",setid);
			OauthLoginIntent.putExtra("TARGETOBJECT",SendObject);				
			OauthLoginIntent.putExtra("USEJAVASCRIPT",UseJavaScript);				
			startActivity(OauthLoginIntent);
			began = true;
		}
		else 
		{//Oauth is busy
			callConfirmWindow(getString(R.string.OauthAlertTitle), 
							  getString(R.string.OauthOnActive), 
							  getString(R.string.Confirm), 
							  new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								});
		}
		return began;
	}
			
	public void OpenUrl(final String url,boolean UseJavaScript) 
	{
		// Delegates with no target object.
		OpenUrl(url,null,UseJavaScript);		
	}
	
	public void OpenUrl(final String url,final String SendObject,final boolean UseJavaScript) 
	{
		// A null or empty URL shows an error dialog instead of opening the web view.
		if(url != null && !url.isEmpty())
		{
			Intent WebViewIntent = new Intent(this,
											  CustomWebView.class);
			WebViewIntent.putExtra("GOTOURL",url);
			WebViewIntent.putExtra("TARGETOBJECT",SendObject);		
			WebViewIntent.putExtra("USEJAVASCRIPT",UseJavaScript);
			startActivity(WebViewIntent);
		}
		else	
		{
			callConfirmWindow(getString(R.string.WebViewOpenError), 
				  			  getString(R.string.WebViewErrorDescriptionNull), 
				  			  getString(R.string.Confirm), 
				  			 new DialogInterface.OnClickListener() 
				  				{
				  					public void onClick(DialogInterface dialog, int id)
				  					{
				  						dialog.dismiss();
				  					}
				  				});
		}
	}	
	
	public boolean StartTeamOfService(String SendObject)
	{
		boolean Enable = false;
		// A missing file gives null and so also launches the terms screen. True is returned only
		// when the stored record equals ServiceAccept, and then no screen opens.
		String ReadRecord = ReadFileInput(TeamOfService.ServiceConfirm);
		if(ReadRecord == null || !ReadRecord.equals(TeamOfService.ServiceAccept))
		{
			Intent TeamOfServiceIntent = new Intent(this,TeamOfService.class);
			TeamOfServiceIntent.putExtra(TeamOfService.ServiceObject,SendObject);	
			startActivity(TeamOfServiceIntent);
		}
		else Enable = true;
		return Enable;
	}
	
	public void ClipBoard(final String url,final String SendObject,final boolean UseJavaScript,final String txt) 
	{
		// Unlike OpenUrl, only null is rejected here; an empty URL still opens the web view. The
		// extra CODE value passes txt along.
		if(url != null)
		{
			Intent WebViewIntent = new Intent(this,
											  CustomWebView.class);
			WebViewIntent.putExtra("GOTOURL",url);
			WebViewIntent.putExtra("TARGETOBJECT",SendObject);		
			WebViewIntent.putExtra("CODE",txt);		
			WebViewIntent.putExtra("USEJAVASCRIPT",UseJavaScript);
			startActivity(WebViewIntent);
		}
		else	
		{
			callConfirmWindow(getString(R.string.WebViewOpenError), 
				  			  getString(R.string.WebViewErrorDescriptionNull), 
				  			  getString(R.string.Confirm), 
				  			 new DialogInterface.OnClickListener() 
				  				{
				  					public void onClick(DialogInterface dialog, int id)
				  					{
				  						dialog.dismiss();
				  					}
				  				});
		}
	}	
	
	private void callConfirmWindow(String title,String content,String confirm,
			                       DialogInterface.OnClickListener confirmActive)
	{
		// The dialog cannot be cancelled, so only the single confirm button closes it. Every
		// caller here passes a listener that just dismisses it.
		final AlertDialog.Builder AlertDialogBox = new AlertDialog.Builder(this);
		AlertDialogBox.setTitle(title);
		AlertDialogBox.setMessage(content);
		AlertDialogBox.setCancelable(false);
		AlertDialogBox.setPositiveButton(confirm,confirmActive);
		AlertDialogBox.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialogBox.show();
	}	
	
	/**  Listener_GotInventory **/
	GarravanIabHelper.QueryInventoryFinishedListener Listener_GotInventory = 
	new GarravanIabHelper.QueryInventoryFinishedListener() 
	{
		// On failure the field keeps its previous value, which is null after first setup. On
		// success the stored inventory enables isProductReady, hasSkuDetails and getSkuDetails.
		public void onQueryInventoryFinished(GarravanIabResult result,Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");
			if(result.isFailure()) 
			{
				/**
				 * 此處沒有Make Toast  表示失敗  
				 */
			}
			else 
			{
				Log.d(TAG, "Query inventory was successful.");
				m_GooglePlayInventory = inventory;// 存入商品資訊，可以檢查是否有商品 
			}
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};	
	
	/**
	 * The verification code is shared between RequestProduct, eraseGarravanDeatail,
	 * onActivityResult and tryToRestoreVirtualPoint, and is passed to the helper on each result
	 * and restore query.
	 */
	String m_pBase64RecordGooglePlayCode ="";
	/**  Listener_PurchaseFinished **/
	GarravanIabHelper.OnIabPurchaseFinishedListener Listener_PurchaseFinished = new GarravanIabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(GarravanIabResult result, Purchase purchase)
		{
			// Only failures are reported to Unity directly. A successful purchase sends no
			// message; the game learns of it by polling isWaitProcessDataEmpty and
			// popWaitProcessData.
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure())
			{
				// The game receives the helper's response code as a decimal string.
				UnityPlayer.UnitySendMessage("InAppPurchaseManager",
											 "onAndroidPurchaseReceived",
											 String.valueOf(result.getResponse()));
			}
			else
			{
				// The purchase is filed in both the cart and the wait queue under its developer
				// payload, which is the key every cart method uses.
				m_GarravanInventory.addProcessPurchase(purchase);///放入購物車
				m_GarravanInventory.addWaitPurchaseDeveLoperPayLoad(purchase.getDeveloperPayload());
			}
		}
	};
	
	/**   Listener_ConsumeFinished   **/
	GarravanIabHelper.OnConsumeFinishedListener Listener_ConsumeFinished = new GarravanIabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, GarravanIabResult result) 
		{
			// Unity is told "true" or "false" in every case. A failed consume leaves the cart
			// entry in place, so tryToConsumePurchase can be called again for it.
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess())
			{
	        	/** 成功驗證並進行消耗  **/
				Log.d(TAG, "Consumption successful. Provisioning.");	
				m_GarravanInventory.eraseProcessPurchase(purchase.getDeveloperPayload());
			}
			/**  統一回傳 **/
			UnityPlayer.UnitySendMessage("InAppPurchaseManager",
										 "onAndroidConsumeReceived",
										 String.valueOf(result.isSuccess()));
			Log.d(TAG, "End consumption flow.");
		}
	};

	GarravanIabHelper.OnConsumeMultiFinishedListener Listener_ConsumeMultiFinished = 
			new GarravanIabHelper.OnConsumeMultiFinishedListener()
	{
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchase, List<GarravanIabResult> result) 
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// Purchases and results are walked as parallel lists, so result index n must describe
			// purchase index n.
			for(int nCount=0; nCount<purchase.size(); nCount++)
			{
				if(result.get(nCount).isSuccess())
				{
		        	/** 成功驗證並進行消耗  **/
					Log.d(TAG, "Consumption successful. Provisioning.");	
					m_GarravanInventory.eraseProcessPurchase(purchase.get(nCount).getDeveloperPayload());
				}
			}
			Log.d(TAG, "End consumption flow.");
		}
	};


	
	/**   Listener_RestorePurchase   **/	
	GarravanIabHelper.QueryInventoryFinishedListener Listener_RestorePurchase = new GarravanIabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(GarravanIabResult result,Inventory inventory) 
		{
			// On success, cart and wait queue are cleared and refilled from the store's unconsumed
			// purchases. On failure, both keep their current contents.
			Log.d(TAG, "RestoreVirtualPoint Ready.");	
			if(result.isFailure()) 
			{
				/** 此處沒有Make Toast  表示失敗  **/
			}
			else 
			{
				/** 此處查詢成功，重新載入未消耗的購買 **/
				m_GarravanInventory.eraseProcessPurchase();
				m_GarravanInventory.eraseWaitPurchaseDeveLoperPayLoad();				
				List<Purchase> NotConsumePurchase = inventory.getAllPurchases();
				for(Purchase Item : NotConsumePurchase)
				{
					m_GarravanInventory.addProcessPurchase(Item);
					m_GarravanInventory.addWaitPurchaseDeveLoperPayLoad(Item.getDeveloperPayload());
				}
			}
			
			if(m_GarravanInventory.isWaitPurchaseDeveLoperPayLoadEmpty())	
				Log.d(TAG, "No Consumed yet purchase need to process");
			else
				Log.d(TAG, "There are some Not Consumed yet purchase need to process");			
			
			// The game receives "true" when nothing is waiting. For example, two unconsumed
			// purchases queue two payloads and the message is "false".
			UnityPlayer.UnitySendMessage("InAppPurchaseManager",
										 "onAndroidRestoreReceived",
										 String.valueOf(m_GarravanInventory.isWaitPurchaseDeveLoperPayLoadEmpty()));
			Log.d(TAG, "RestoreVirtualPoint successful.");
		}
	};
}
