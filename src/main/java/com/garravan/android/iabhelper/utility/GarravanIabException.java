/*
 * Checked exception that carries a GarravanIabResult. The int-and-message constructors build that
 * result themselves, and every constructor ends in the two-argument one, so the exception message
 * always comes from the result.
 */
package com.garravan.android.iabhelper.utility;

/**
 * Wraps a GarravanIabResult so callers can read the response code via getResult().
 */
public class GarravanIabException extends Exception{
	private static final long serialVersionUID=2089749902794342878L;

	GarravanIabResult m_Result;

	public GarravanIabException(int response,String message){
		
		this(new GarravanIabResult(response,message));
	}

	public GarravanIabException(GarravanIabResult r){
		
		this(r,null);
	}

	public GarravanIabException(int response,String message,Exception cause){
		
		this(new GarravanIabResult(response,message),cause);
	}

	/**
	 * The cause may be null, which is what the single-result constructor passes.
	 */
	public GarravanIabException(GarravanIabResult r,Exception cause){
		
		super(r.getMessage(),cause);
		this.m_Result=r;
	}

	public GarravanIabResult getResult(){
	
		return m_Result;
	}
}
