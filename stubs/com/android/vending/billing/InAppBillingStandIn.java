/*
 * Stand-in for the Play store's billing service: nothing is owned until a test's own call to markOwned();
 * the buy intent is a real PendingIntent that the app starts. The host (the start, the tests) binds it for
 * the app's billing intent, as the store app does on a device.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private final Context context;
    private final ArrayList<String> owned = new ArrayList<String>();

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** Only a test calls this. */
    public void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer();
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
        Bundle answer = answer();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    private static Bundle answer() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        return answer;
    }
}
