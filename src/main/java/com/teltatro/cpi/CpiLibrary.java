/*
 * Reports this SDK to the server once, then forwards the stored install referrer to the server
 * once. The constructor loads settings into CpiModel through CpiTool. Unless preferences already
 * mark the SDK as reported, it starts a worker thread that posts report_sdk. Each network call
 * runs on its own thread and hands its outcome to a Handler as a message code, 0 for success and 1
 * for failure. A successful report sets the reported flag and calls referrerProcess, which sends
 * the referrer through execute and sets the sended flag when the server answers with CALLBACK_URL.
 * These SPInfo flags are the only state kept between constructions.
 */
package com.teltatro.cpi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.teltatro.cpi.data.CpiModel;
import com.teltatro.cpi.data.CpiReport;
import com.teltatro.cpi.data.CpiResult;
import com.teltatro.cpi.utils.CpiLog;
import com.teltatro.cpi.utils.CpiTool;
import com.teltatro.cpi.utils.JSONConverter;
import com.teltatro.cpi.utils.MonCpi;
import com.teltatro.cpi.utils.SPInfo;
import com.teltatro.cpi.utils.StringMD5;

import org.json.JSONObject;

public class CpiLibrary {
	private Context context;
    private SPInfo sp;
	private String TAG_SERVER = "Server::";
	private static final String CALLBACK_URL = "cpi://OK";
	
	/**
	 * Both Handler fields are set up by their initialisers before this body runs, so the threads
	 * started here can already post to them. Each Handler binds to the Looper of the thread that
	 * constructs this object, and its handleMessage runs there.
	 */
	public CpiLibrary(Context context){
		this.context = context;
		this.sp = new SPInfo(context);
        CpiTool.setApplicationInfo(context);
        // CpiModel must be filled before any request is built. An unreported install defers
        // referrer sending to reportHandler, while a reported one goes straight to
        // referrerProcess.
        boolean isReported = checkParams();     
        if( isReported )
            referrerProcess();
	}
	
    public static String getCPIVersion(){
    	return CpiModel.sdkVersion;
    }	
    
    private boolean checkParams(){
        boolean isReported = sp.getBoolean(SPInfo.BOOLEAN_REPORTED);
        if ( ! isReported ) {
            new Thread() {
                public void run() { reportSdk(); }
            }.start();
        }
        return isReported;
    }      

	/**
	 * Later calls return here once execute has stored the sended flag. Until a referrer is stored,
	 * getString returns the STRING_NOVALUE default, which also stops the send.
	 */
	private void referrerProcess(){        
        boolean sended = sp.getBoolean(SPInfo.BOOLEAN_SENDED);        
        if ( sended ) { CpiLog.v("already send"); }
        else {
            final String referrer = sp.getString(SPInfo.STRING_REFERRED);
            if ( referrer.equals(SPInfo.STRING_NOVALUE) ) CpiLog.v("referrer is null");
            else {
                Thread t = new Thread(){
                	public void run(){
                    	try {
                            execute(referrer);
                        } 
                        catch (Exception e) {
                            CpiLog.e("Exception::" + e);
                        }    
                	}
                };
    	        t.start();    
            }    
        }                
    }
    
    private String getDeviceId() {
        String android_id = "";
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);       
        // android_id starts empty, so the Android ID is always the one used
        if (!android_id.equals("")) android_id = tManager.getDeviceId();            
        else android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        return android_id;
    }
        
    /**
     * The reply's message field chooses the branch: "OK" gives a CpiReport with what 0, and
     * anything else gives a CpiResult with what 1. A failed send, a non-JSON reply or a missing
     * message key lands in the catch and is also posted as what 1. In that case the reported flag
     * stays false, so the next construction tries again.
     */
    private void reportSdk(){
        try {
            MonCpi mon = new MonCpi(CpiModel.SITE_URL);
            mon.put("page", "report_sdk");     
            mon.put("app_id", CpiModel.appId);
            mon.put("app_secret", CpiModel.appSecret);
            mon.put("ver",  CpiTool.getAppVersion(context));
            mon.put("debug_mode", CpiModel.debugMode);
            mon.put("sdk_version", CpiModel.sdkVersion);            
            
            CpiLog.v("request content::" + mon.getParameters());
            
            String response = mon.send();
            CpiLog.v("response::" + response);
            
            JSONObject jo = new JSONObject(response);
            Message msg = new Message();
            if ( jo.getString("message").equals("OK") ) { 
                CpiReport cReport = JSONConverter.toObject(jo, CpiReport.class);                
                msg.what = 0; msg.obj = cReport;
                reportHandler.sendMessage(msg);               
            }  
            else {
                CpiResult cResult = JSONConverter.toObject(jo, CpiResult.class);
                msg.what = 1; msg.obj = cResult;
                reportHandler.sendMessage(msg);
            }            
        }
        catch (Exception e){
            CpiLog.e("Exception::" + e);
            Message msg = getResultMessage(e);
            reportHandler.sendMessage(msg);
        }
    }    
        
	/**
	 * Only what 0 stores the reported flag; the other branch only logs the CpiResult fields.
	 */
	private Handler reportHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			if ( msg.what == 0 ){
                sp.putSP(SPInfo.BOOLEAN_REPORTED, true);
			    CpiReport cReport = (CpiReport) msg.obj;
			    CpiLog.v(TAG_SERVER + "AppId::" + cReport.getAppId() );
			    CpiLog.v(TAG_SERVER + "DebugMode::" + cReport.getDebugMode() );
			    CpiLog.v(TAG_SERVER + "Message::" + cReport.getMessage() );
			    CpiLog.v(TAG_SERVER + "SdkStatus::" + cReport.getSdkStatus() );
			    CpiLog.v(TAG_SERVER + "SdkVersion::" + cReport.getSdkVersion() );
			    CpiLog.v(TAG_SERVER + "Ver::" + cReport.getVer() );
			    CpiLog.v(TAG_SERVER + "VerEnable::" + cReport.getVerEnable() );
                // Any ver_enable other than exactly "N", an empty one included, goes on to
                // referrer sending.
                if ( ! cReport.getVerEnable().equals("N") ) referrerProcess();
			}
			else {
			    CpiResult cResult = (CpiResult) msg.obj;
			    CpiLog.v(TAG_SERVER + "Detail::" + cResult.getDetail());
			    CpiLog.v(TAG_SERVER + "ErrCode::" + cResult.getErrCode());
			    CpiLog.v(TAG_SERVER + "Exception::" + cResult.getException());
			    CpiLog.v(TAG_SERVER + "Message::" + cResult.getMessage());			    
			}			
		};				
	};    
	
    /**
     * The device ID goes through StringMD5.encrypt before it is sent. Success means the raw reply
     * equals CALLBACK_URL exactly. Any other reply is parsed as a JSON CpiResult, and a non-JSON
     * reply falls into the catch as what 1.
     */
    private void execute(String referrer) {
    	try {    		
            MonCpi mon = new MonCpi(CpiModel.SITE_URL);
            mon.put("page", "applink");     
            mon.put("app_id", CpiModel.appId);
            mon.put("device_id", StringMD5.encrypt(getDeviceId()));
            mon.put("out", "Y");
            mon.put("install_referrer", referrer);
            mon.put("app_secret", CpiModel.appSecret);
            mon.put("callback_url", CALLBACK_URL);
            
            CpiLog.v("request content::" + mon.getParameters());
            
            String response = mon.send();
            CpiLog.v("response::" + response);
            
            Message msg = new Message();
            if ( response.equals(CALLBACK_URL) ) { 
                // The flag is written on the worker thread before the message is posted, so later
                // referrerProcess calls skip even before the handler runs.
                sp.putSP(SPInfo.BOOLEAN_SENDED, true);
                msg.what = 0;
                handler.sendMessage(msg);
            }  
            else {
            	JSONObject jo = new JSONObject(response);            	
                CpiResult cResult = JSONConverter.toObject(jo, CpiResult.class);
                msg.what = 1; msg.obj = cResult;
                handler.sendMessage(msg);
            }     		
    	}
        catch (Exception e) {
            CpiLog.e("Exception::" + e);
            Message msg = getResultMessage(e);
            handler.sendMessage(msg);    		
        }
    }
    
	/**
	 * Only logs. A what 1 message whose obj is null or whose CpiResult message is null prints
	 * nothing.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	           				
			if (msg.what == 0) {
				CpiLog.v("發送成功");
			}  
			else {
				if ( msg.obj != null ) {
                    String errorMessage = ((CpiResult) msg.obj).getMessage();
                    if ( errorMessage != null ) CpiLog.v(TAG_SERVER + errorMessage);
				}
			}
		};
	};    
	
    /**
     * Wraps the exception message, which may be null, in a CpiResult with what 1. Both handlers
     * then treat a local failure like a server error reply.
     */
    private Message getResultMessage(Exception e){
        Message msg = new Message();
        CpiResult cResult = new CpiResult();
        cResult.setMessage(e.getMessage() );
        msg.obj = cResult;              
        msg.what = 1;
        
        return msg;    	
    }
}
