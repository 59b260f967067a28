/*
 * Static helpers around the referrer receiver. They read the referrer from the install broadcast,
 * read the app's version name, and check that ReferralReceiver resolves inside this package.
 * setApplicationInfo loads appId, appSecret and debugMode from the receiver's manifest meta-data
 * into CpiModel and configures CpiLog. CpiLibrary calls it first because its requests read those
 * CpiModel values.
 */
package com.teltatro.cpi.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.teltatro.cpi.ReferralReceiver;
import com.teltatro.cpi.data.CpiModel;

import java.util.List;

public class CpiTool {	
	static String TAG_CLIENT = "Client::";
	
	/**
	 * Returns an empty string for any other action and for a missing or empty extra, so callers
	 * only test for empty.
	 */
	public static String getReferrer( Intent intent ){
        String referrer = "";        
        if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
            referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0 ) referrer = "";
        }      
        
        return referrer;
	}
	
    /**
     * If the receiver has no meta-data, CpiModel keeps its empty defaults and CpiLog is never
     * initialised, so the SDK logs nothing.
     */
    public static void setApplicationInfo(Context context){
        ActivityInfo activityInfo;
        ComponentName cn= new ComponentName(context, ReferralReceiver.class);
        try {
            activityInfo = context.getPackageManager().getReceiverInfo(cn,PackageManager.GET_META_DATA);
            if ( activityInfo != null && activityInfo.metaData != null ) {           
                CpiModel.appId = getMetaData( activityInfo.metaData, "appId" );
                CpiModel.appSecret = getMetaData( activityInfo.metaData, "appSecret" );
                CpiModel.debugMode = getDebugMode( getMetaData( activityInfo.metaData, "debugMode" ) );
                
                CpiLog.init(context, CpiModel.debugMode);
                
                if ( "".equals(CpiModel.debugMode) ) {
                    // This uses Log directly because CpiLog stays silent when the mode is empty.
                    Log.v( CpiLog.tag, TAG_CLIENT + "debugMode:" + "please check debugMode");
                }
                else {
                	CpiLog.v( TAG_CLIENT + CpiModel.debugMode );
                }                
                CpiLog.v( TAG_CLIENT + "appId:" + CpiModel.appId );            
                // Only shows whether a secret is present, never its value.
                CpiLog.v( TAG_CLIENT + "appSecret:" + ( CpiModel.appSecret.length() > 0 ? "***" : "" ) );	              
            }            
        } 
        catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }     	
	}
	
    /**
     * Meta-data values may arrive as non-String objects such as Integer, so toString turns a value
     * of 1 into "1". A missing key gives an empty string.
     */
    private static String getMetaData(Bundle bundle, String key){
    	Object value = bundle.get(key);
    	return ( value != null ? value.toString() : "");    	
    }
    
    public static String getAppVersion(Context context){
        String versionName = "";
        try { versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception e) { e.printStackTrace(); }
        
        return versionName;
    }
    
    /**
     * True when any matched receiver belongs to this app's own package.
     */
    public static boolean isCheckPass( Context context ){
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoArray = null;                

        Intent intent = new Intent( context, ReferralReceiver.class );    
        resolveInfoArray = pm.queryBroadcastReceivers(intent, PackageManager.GET_RECEIVERS);
        boolean isReceiveInApp = false;
        for( ResolveInfo resolveInfo : resolveInfoArray ) {
            if( context.getApplicationInfo().packageName.equals(resolveInfo.activityInfo.packageName) ){
                isReceiveInApp = true;                            	
            }                	
        }
        
        return isReceiveInApp;
    }
    
    /**
     * For example, "1" maps to "console" and "2" to "file". "0" maps to "disable", which
     * CpiLog.setMode ignores. Anything else maps to an empty string, and setApplicationInfo then
     * logs a warning to check debugMode.
     */
    public static String getDebugMode(String mode){
    	return ( mode.equals("0") ? 
    			"disable" : ( mode.equals("1") ? 
    			"console" : ( mode.equals("2") ? "file" : "" ) ) ) ;
    }       
 }
