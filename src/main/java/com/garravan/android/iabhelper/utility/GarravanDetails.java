/*
 * Holds one purchasable item as a SKU string, a numeric ID and an item type, set once by a
 * constructor and read back through getters. The two-argument form fixes the type to "inapp", and
 * toString shows only the SKU.
 */
package com.garravan.android.iabhelper.utility;

public class GarravanDetails {
	String m_pGarravanSku;
	String m_pGarravanItemType;
	//Funyours內部所需
	int    m_nGarravanID;
	
	public GarravanDetails(String pushinSku,int pushInID,String pushinItemType){
		
		m_nGarravanID=pushInID;
		m_pGarravanSku=pushinSku;
		m_pGarravanItemType=pushinItemType;
	}
	
	/**
	 * The argument order is the reverse of the three-argument constructor: ID first, then SKU.
	 */
	public GarravanDetails(int pushInID,String pushinSku){
	
		this(pushinSku,pushInID,"inapp");
	}
	
	public int getGarravanID(){
	
		return m_nGarravanID;
	}

	public String getGarravanSku() {
        return m_pGarravanSku;
    }

	public String getGarravanType(){
		
		return m_pGarravanItemType;
	}
	@Override
    public String toString() {
        return "Sku:" + m_pGarravanSku;
    }
}
