/*
 * Parses the SKU, developer payload and purchase token out of the purchase JSON once, at
 * construction. It keeps the JSON string and the signature exactly as given, so they can still be
 * verified or passed on.
 */
package com.garravan.android.iabhelper.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it: the purchase JSON, kept unchanged, and its signature.
 */
public class Purchase {
	String m_pItemType;
	String m_pSku;
	String m_pDeveloperPayload;
	String m_pToken;
	String m_pOriginalJson;
	String m_pSignature;

	public Purchase(String itemType,String jsonPurchaseInfo,String signature)throws JSONException{
	
		m_pItemType=itemType;
		m_pOriginalJson=jsonPurchaseInfo;
		m_pSignature=signature;
		// JSON that doesn't parse throws JSONException out of the constructor.
		JSONObject o=new JSONObject(m_pOriginalJson);
		// optString gives an empty string for a missing key, so a purchase without a payload or
		// token is still built rather than rejected.
		m_pSku=o.optString("productId");
		m_pDeveloperPayload=o.optString("developerPayload");
		m_pToken=o.optString("purchaseToken");
	}

	public String getSku(){
	
		return m_pSku;
	}

	public String getDeveloperPayload(){
	
		return m_pDeveloperPayload;
	}

	public String getToken(){
	
		return m_pToken;
	}

	public String getOriginalJson(){
	
		return m_pOriginalJson;
	}

	public String getSignature(){
	
		return m_pSignature;
	}

	@Override
    public String toString() {
        return "Purchase(" + m_pItemType + "):" + m_pOriginalJson;
    }
}
