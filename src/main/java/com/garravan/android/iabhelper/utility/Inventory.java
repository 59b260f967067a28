/*
 * Filled through the package-private add methods by GarravanIabHelper.queryInventory, then read by
 * the game by SKU.
 */
package com.garravan.android.iabhelper.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: SKU details and owned purchases, each keyed by SKU.
 */
public class Inventory {
	Map<String,SkuDetails> m_SkuMap=new HashMap<String,SkuDetails>();
	Map<String,Purchase> m_PurchaseMap=new HashMap<String,Purchase>();

	public boolean hasDetails(String sku){
	
		return m_SkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku){
	
		return m_SkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases(){
	
		// Returns a new list, so changing it leaves the inventory as it is; the order is the
		// HashMap's, not the store's.
		return new ArrayList<Purchase>(m_PurchaseMap.values());
	}

	void addSkuDetails(SkuDetails d){
	
		m_SkuMap.put(d.getSku(),d);
	}

	void addPurchase(Purchase p){
	
		// A later purchase with the same SKU replaces the earlier one.
		m_PurchaseMap.put(p.getSku(),p);
	}
}
