/*
 * Handles the install-referrer broadcast: it stores a non-empty referrer in preferences and then
 * constructs CpiLibrary, whose constructor starts the report and send flow.
 */
package com.teltatro.cpi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltatro.cpi.utils.CpiTool;
import com.teltatro.cpi.utils.SPInfo;

public class ReferralReceiver extends BroadcastReceiver {
	private SPInfo sp;

    @Override
    public void onReceive(Context context, Intent intent) {
    	String referrer = CpiTool.getReferrer(intent);  
    	// getReferrer returns an empty string for other actions or a missing extra, so those
    	// broadcasts do nothing.
    	if ( ! referrer.equals("") ){
    		sp = new SPInfo(context);    		
    		sp.putSP(SPInfo.STRING_REFERRED, referrer);  
            new CpiLibrary(context);    	    		
    	}
    }
}
