// Stand-in for the Play Store's in-app billing v3 service interface com.android.vending.billing
// .IInAppBillingService (normally generated from Google's IInAppBillingService.aidl; the Play Store is a host
// service). Only the calls BillingHelper makes. The billing service here (PlayBillingService) always runs in
// the app's own process, so Stub.asInterface hands back the local object and no IPC proxy exists.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind binder, or null when binder is not this in-process billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
