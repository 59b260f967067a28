/*
 * Keeps three separate in-memory collections for the billing helper. Item details are keyed by
 * SKU. Purchases are keyed by their developer payload. A FIFO queue holds payloads that are still
 * waiting to be processed. Callers link the stores by using the same payload string in the
 * purchase map and in the queue, but nothing here keeps them in step. An erase call on one store
 * leaves the other two untouched.
 */
package com.garravan.android.iabhelper.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class GarravanInventory {
	Queue<String> m_GarravanProcessList;
	Map<String,Purchase> m_GarravanWaitForProcessPurchase;
	Map<String,GarravanDetails> m_GarravanMap;
	
	public GarravanInventory(){
		m_GarravanProcessList=new LinkedList<String>();
		m_GarravanWaitForProcessPurchase=new HashMap<String,Purchase>();
        m_GarravanMap=new HashMap<String,GarravanDetails>();
    }

	public GarravanDetails getGarravanDetails(String sku){
		
		 return m_GarravanMap.get(sku);
	}

	public Purchase getProcessPurchase(String pPayLoad){
		
		return m_GarravanWaitForProcessPurchase.get(pPayLoad);
	}

	/**
	 * Queue.remove() throws NoSuchElementException when the queue is empty, so check
	 * isWaitPurchaseDeveLoperPayLoadEmpty() first. Payloads come out in the order they were added.
	 */
	public String getWaitPurchaseDeveLoperPayLoad(){
		
		return m_GarravanProcessList.remove();
	}

	public boolean hasGarravanDetails(String sku){
	
		return m_GarravanMap.containsKey(sku);
	}

	public boolean hasProcessPurchase(String pPayLoad){
		
		return m_GarravanWaitForProcessPurchase.containsKey(pPayLoad);
	}

	public boolean hasWaitPurchaseDeveLoperPayLoad(String pPayLoad){
		
		return m_GarravanProcessList.contains(pPayLoad);
	}

	public void addGarravanDetails(GarravanDetails details){
	
		 m_GarravanMap.put(details.getGarravanSku(), details);
	}

	public void addProcessPurchase(Purchase purchase){
		
		// A later purchase with the same payload replaces the earlier one, and so does one whose
		// payload is null, since HashMap accepts a null key.
		m_GarravanWaitForProcessPurchase.put(purchase.getDeveloperPayload(), purchase);
	}

	public void addWaitPurchaseDeveLoperPayLoad(String pPayLoad){
		
		m_GarravanProcessList.add(pPayLoad);
	}

	/**
	 * The order follows HashMap iteration and is unspecified. The list is new on each call, so
	 * changing it does not affect the map.
	 */
	public List<String> getAllGarravanDetailsSkus(){
		
		List<String> result=new ArrayList<String>();
		for(GarravanDetails d:m_GarravanMap.values()){
			result.add(d.getGarravanSku());
		}
		return result;
	}

	List<GarravanDetails> getAllGarravanDetails(){
		
		// Package-private; returns a new ArrayList, so adding to it or removing from it leaves the
		// map unchanged.
		return new ArrayList<GarravanDetails>(m_GarravanMap.values());
	}

	public boolean isWaitPurchaseDeveLoperPayLoadEmpty(){
	
		return m_GarravanProcessList.isEmpty();
	}

	public void eraseGarravanDetails(){
		
		m_GarravanMap.clear();
	}

	public void eraseProcessPurchase(){
		
		m_GarravanWaitForProcessPurchase.clear();
	}

	public void eraseWaitPurchaseDeveLoperPayLoad(){
		
		m_GarravanProcessList.clear();
	}

	public void eraseGarravanDetails(String sku){
		
		if(m_GarravanMap.containsKey(sku)){
			
			m_GarravanMap.remove(sku);
		}
	}

	public void eraseProcessPurchase(String pPayLoad){
		
		if(m_GarravanWaitForProcessPurchase.containsKey(pPayLoad)){
			
			m_GarravanWaitForProcessPurchase.remove(pPayLoad);
		}
	}

	public void eraseWaitPurchaseDeveLoperPayLoad(String pPayLoad){
		
		// The queue accepts duplicates, and LinkedList.remove(Object) drops only the first match.
		// A payload added twice stays queued once after one call.
		if(m_GarravanProcessList.contains(pPayLoad)){
			
			m_GarravanProcessList.remove(pPayLoad);
		}
	}
}
