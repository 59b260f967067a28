/*
 * Parses one product's JSON description into plain string fields and keeps the raw JSON for
 * getJSON() and toString(). The item type is supplied by the caller and defaults to "inapp". It is
 * separate from the "type" value read from the JSON.
 */
package com.garravan.android.iabhelper.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String m_pItemType;
	String m_pSku;
	String m_pType;
	String m_pPrice;
	String m_pTitle;
	String m_pDescription;
	String m_pJson;
	
	public SkuDetails(String jsonSkuDetails)throws JSONException{
		
		this("inapp",jsonSkuDetails);
	}
	
	public SkuDetails(String itemType,String jsonSkuDetails)throws JSONException{
	
		m_pItemType=itemType;
		m_pJson=jsonSkuDetails;
		// Malformed JSON makes the constructor throw JSONException. A missing key does not throw,
		// because optString returns "" for it, so absent fields read as empty strings.
		JSONObject o=new JSONObject(m_pJson);
		m_pSku=o.optString("productId");
		m_pType=o.optString("type");
		m_pPrice=o.optString("price");
		m_pTitle=o.optString("title");
		m_pDescription=o.optString("description");
	}
	
	public String getSku(){
	
		return m_pSku;
	}
	
	public String getType(){
		
		return m_pType;
	}
	
	public String getPrice(){
		
		return m_pPrice;
	}
	
	public String getTitle(){
		
		return m_pTitle;
	}
	public String getDescription(){
		
		return m_pDescription;
	}
	
	public String getJSON(){
	
		return m_pJson;
	}
	
	
	@Override
    public String toString() {
        return "SkuDetails:" + m_pJson;
    }
}
