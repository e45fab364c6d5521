/*
 * Starts a subscription purchase as soon as the in-app billing connection reports it is ready.
 * init creates the billing connection and registers a listener. Once connected, the listener asks
 * the connection whether a subscription is already bought and starts a purchase only if it is not.
 */
package fr.caltetia.caltetia.activities;

import android.content.Intent;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.controllers.InAppBillingServiceConnection;
import fr.caltetia.caltetia.x_base.BaseActivity;

/**
 * Activity managing the subscription payment.
 */
public class PaymentActivity extends BaseActivity {
    private InAppBillingServiceConnection inAppBilling;

    @Override
    protected int getLayoutResId() {
        return R.layout.payment_activity;
    }

    @Override
    protected void init() {
        super.init();
        inAppBilling = new InAppBillingServiceConnection(this);
        inAppBilling.setOnConnected(new InAppBillingServiceConnection.OnConnectListener() {
            @Override
            public void onConnected() {
                if (!inAppBilling.isSubscriptionPurchased()) {
                    inAppBilling.purchaseSubscription(0);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
