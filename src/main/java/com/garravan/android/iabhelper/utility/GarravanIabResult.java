/*
 * Carries one billing outcome to GarravanIabHelper's listeners; success depends only on the code,
 * and the message is for display.
 */
package com.garravan.android.iabhelper.utility;

/**
 * Outcome of a billing operation: the store's response code (0 is success) and a message.
 */
public class GarravanIabResult {
	int    m_nResponse;
	String m_pMessage;

	public GarravanIabResult(int response,String message){
		
		m_nResponse=response;
		m_pMessage=message;
	}

	public int getResponse(){
	
		return m_nResponse;
	}

	public String getMessage(){
	
		return m_pMessage;
	}

	public boolean isSuccess(){
	
		// Only code 0 counts as success; both the store's other codes and the helper's negative
		// codes are failures.
		return m_nResponse==GarravanIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure(){
	
		return !isSuccess();
	}

	@Override
    public String toString() {
        return "GarravanIabResult: " + m_pMessage + " (response: " + m_nResponse + ")";
    }
}
