package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing service interface (version 3), written in the manner
 * of an AIDL interface and holding only the calls that the billing helper makes. Its Stub serves
 * callers in the same process; the store itself can't be had here.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int apiVersion, String packageName, String type ) throws RemoteException;

	Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException;

	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;

	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;

	int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		/** The service behind binder when it lives in this process, else null. */
		public static IInAppBillingService asInterface( IBinder binder )
		{
			// An AIDL-generated Stub wraps a remote binder in a Proxy; this gives null instead,
			// and without onTransact it serves no remote calls.
			IInterface local = binder == null ? null : binder.queryLocalInterface( DESCRIPTOR );
			return local instanceof IInAppBillingService ? (IInAppBillingService)local : null;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
