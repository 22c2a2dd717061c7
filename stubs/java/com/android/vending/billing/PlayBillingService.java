// Stand-in for the Play Store's in-app billing service (a host service) behind BillingHelper: the bound
// service answering the billing v3 calls. Nothing is paid here: billing is "supported", the store lists only
// the products a test's own call to setProduct adds, every purchase attempt answers BILLING_UNAVAILABLE, and
// the user owns nothing. Only a test's own call to setPurchase can make an item owned (clearPurchases undoes it).
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class PlayBillingService extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    /** type -> sku -> {purchase JSON, signature}. */
    private static final Map<String, Map<String, String[]>> purchases = new LinkedHashMap<String, Map<String, String[]>>();

    private final IInAppBillingService.Stub binder = new BillingBinder();

    /** For tests only: makes sku of itemType ("inapp"/"subs") owned, with the purchase data and signature given. */
    public static synchronized void setPurchase(String itemType, String sku, String purchaseJson, String signature) {
        Map<String, String[]> owned = purchases.get(itemType);
        if (owned == null) purchases.put(itemType, owned = new LinkedHashMap<String, String[]>());
        owned.put(sku, new String[] {purchaseJson, signature});
    }

    /** For tests only: the user owns nothing again, and the store lists nothing. */
    public static synchronized void clearPurchases() {
        purchases.clear();
        products.clear();
    }

    /** type -> sku -> product details JSON (productId, type, price, title, description). */
    private static final Map<String, Map<String, String>> products = new LinkedHashMap<String, Map<String, String>>();

    /** For tests only: the store lists sku of itemType with the details JSON given. */
    public static synchronized void setProduct(String itemType, String sku, String detailsJson) {
        Map<String, String> listed = products.get(itemType);
        if (listed == null) products.put(itemType, listed = new LinkedHashMap<String, String>());
        listed.put(sku, detailsJson);
    }

    /** The binder BillingHelper receives when it binds the billing service. */
    public static IBinder newBinder() {
        return new BillingBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static class BillingBinder extends IInAppBillingService.Stub {
        private static boolean known(int apiVersion, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return known(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            synchronized (PlayBillingService.class) {
                Map<String, String> listed = products.get(type);
                if (listed != null && asked != null) {
                    for (String sku : asked) if (listed.containsKey(sku)) details.add(listed.get(sku));
                }
            }
            reply.putInt("RESPONSE_CODE", known(apiVersion, type) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle reply = new Bundle();
            ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                Map<String, String[]> owned = purchases.get(type);
                if (owned != null) {
                    for (Map.Entry<String, String[]> e : owned.entrySet()) {
                        skus.add(e.getKey());
                        data.add(e.getValue()[0]);
                        signatures.add(e.getValue()[1]);
                    }
                }
            }
            reply.putInt("RESPONSE_CODE", known(apiVersion, type) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }
    }
}
