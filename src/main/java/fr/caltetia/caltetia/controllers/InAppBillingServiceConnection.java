/*
 * Binds to the Play Store in-app billing service as soon as it is constructed, using either an
 * activity's application context or a given context. It keeps the service interface once the
 * system reports the connection, and tells an optional listener at that moment.
 * isSubscriptionPurchased and purchaseSubscription both call through inAppBillingService, which is
 * null until connected and null again after a disconnect, so callers should wait for onConnected.
 * A purchase is launched through the activity, so only an instance built from an Activity can
 * start one. unbind releases the binding through the same context that made it.
 */
package fr.caltetia.caltetia.controllers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class InAppBillingServiceConnection implements ServiceConnection {

    public interface OnConnectListener {
        public void onConnected();
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; unbind also uses it to tell
     * whether a binding is live.
     */
    public IInAppBillingService inAppBillingService;
    private Activity activity;
    private Context appContext;
    /**
     * Product id searched for among owned items and requested when buying.
     */
    private static final String SUBSCRIPTION = "abonnement_professionnel_2";
    private OnConnectListener listener;


    public InAppBillingServiceConnection(Activity activity){
        this.activity = activity;
        appContext = null;
        // Binds through the application context, which unbind also uses; BIND_AUTO_CREATE starts
        // the service if it is not running.
        activity.getApplicationContext().bindService(billingServiceIntent(), this, activity.BIND_AUTO_CREATE);
    }

    public InAppBillingServiceConnection(Context appContext){
        this.activity=null;
        this.appContext = appContext;
        appContext.bindService(billingServiceIntent(), this, appContext.BIND_AUTO_CREATE);
    }

    private static Intent billingServiceIntent() {
        // The package restriction makes the bind action resolve only to the Play Store app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Set this before the connection arrives, or onConnected is never called for it.
     */
    public void setOnConnected(OnConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
            inAppBillingService = IInAppBillingService.Stub.asInterface(service);
            Log.d("URL","in app service connected");

            if (listener != null)
                listener.onConnected();
    }

    /** Déterminer si l'utilisateur a souscrit à un abonnement. */
    public boolean isSubscriptionPurchased() {
        // Stays false when the call throws (for example before connection) or the response code is
        // not 0.
        boolean retour  = false;
        try {
            int response;
            // Billing API version 3; the package name comes from whichever constructor was used.
            Bundle ownedItems = inAppBillingService.getPurchases(3, activity!=null?activity.getPackageName():(appContext!=null?appContext.getPackageName():""), "inapp", null);
            response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                Log.d("IAP", "checking subscriptions");
                // Each owned product id is compared, so a single match anywhere in the list gives
                // true.
                for(String sku : purchaseDataList) {
                    if (sku.equals(SUBSCRIPTION)) {
                        Log.d("IAP", "checking subscriptions true");
                        retour = true;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return retour;
    }

    /** Lancer un processus d'achat. */
    public void purchaseSubscription(int requestCode) {

        try {
            Bundle buyIntentBundle = inAppBillingService.getBuyIntent(3, activity.getPackageName(),
                    SUBSCRIPTION, "inapp", null);

            int result = buyIntentBundle.getInt("RESPONSE_CODE");
            if (result == 0) {
                // The result of the purchase screen comes back to the activity's onActivityResult
                // with requestCode.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, null,
                        0, 0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After this, isSubscriptionPurchased returns false and unbind does nothing until the
        // service connects again.
        inAppBillingService = null;
    }

    public void unbind() {
        if (inAppBillingService != null)
            (activity != null ? activity.getApplicationContext() : appContext).unbindService(this);
    }
}
