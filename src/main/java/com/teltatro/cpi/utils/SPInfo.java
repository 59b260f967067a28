/*
 * Wraps one private SharedPreferences file holding the flow's persistent state: whether the SDK
 * was reported, whether the referrer was sent, and the stored referrer. Writes use commit, so they
 * finish before returning. Reads fall back to false, 0 or STRING_NOVALUE.
 */
package com.teltatro.cpi.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPInfo {
	static final String SP_KEY = "cpispinfo";	
    public static final String BOOLEAN_REPORTED = "reported";
	public static final String BOOLEAN_SENDED = "sended";
	public static final String STRING_REFERRED = "referred";
	/**
	 * getString returns this when a key is absent, and CpiLibrary compares against it to detect
	 * that no referrer is stored.
	 */
	public static final String STRING_NOVALUE = "novalue";	
	private SharedPreferences sp;
	
	public SPInfo( Context context ) {
		sp = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
	}
	
    public void putSP(String key,String source){
    	sp.edit().putString(key, source).commit();
    }
    
    public void putSP( String key, int source ){
        sp.edit().putInt(key, source).commit();
    }
    
    public void putSP(String key,boolean source){
    	sp.edit().putBoolean(key, source).commit();
    }    
    
    public boolean getBoolean(String key){
    	return sp.getBoolean(key, false);
    }   
    
    public int getInt( String key ){
        return sp.getInt(key, 0);
    }    
    
    public String getString(String key){
    	return sp.getString(key, STRING_NOVALUE);
    }			
}
