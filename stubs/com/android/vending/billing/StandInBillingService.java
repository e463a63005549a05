/*
 * Stand-in for the store's in-app billing service (billing services are not rebuilt here).
 * It answers as a store where nothing has been bought: getPurchases lists nothing and
 * getBuyIntent answers "billing unavailable" with no buy intent. Only a test's own call to
 * recordPurchase can list an item as bought; nothing in the app calls it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {

    private static final int BILLING_UNAVAILABLE = 3;
    private final ArrayList<String> items = new ArrayList<String>();

    public void recordPurchase(String productId) {
        items.add(productId);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String item : items) {
            purchaseData.add("{\"productId\":\"" + item + "\",\"packageName\":\"" + packageName + "\"}");
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }
}
