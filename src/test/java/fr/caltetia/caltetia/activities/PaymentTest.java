/*
 * Checks the subscription purchase flow of ShellActivity and PaymentActivity against the billing
 * object from Host.bindBilling and the records kept by Host.SERVER. Each shell test names the user
 * through a cookie, follows the payment link through the web view client, and then feeds the
 * purchase result back with onActivityResult. It then waits for the membership the server recorded
 * and the user id the Dao keeps.
 */
package fr.caltetia.caltetia.activities;

import static fr.caltetia.caltetia.Host.SERVER;
import static fr.caltetia.caltetia.Host.await;
import static fr.caltetia.caltetia.Host.bindBilling;
import static fr.caltetia.caltetia.Host.timesStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStandIn;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.dao.Dao;
import fr.caltetia.caltetia.services.CheckSubscriptionValidityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Product id marked owned on the billing object; when it is owned the shell must not start a
     * purchase.
     */
    private static final String SUBSCRIPTION = "abonnement_professionnel_2";

    /**
     * The cookie names the user before the shell starts, and idling runs the work posted during
     * setup before the custom-scheme payment link is handed to the web view client.
     */
    private static ShellActivity openPaymentLink(String userId, InAppBillingStandIn billing) {
        CookieManager.getInstance().setCookie("http://webapp.example/code/", "user=" + userId);
        ShellActivity shell = Robolectric.setupActivity(ShellActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = shell.findViewById(R.id.web_view);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "caltetia://payment");
        return shell;
    }

    @Test
    public void paymentLinkBuysReportsAndStartsTheCheck() {
        ShellActivity shell = openPaymentLink("201", bindBilling());
        // The purchase shows up as an intent sender request, and its request code 0 is the one
        // passed back to onActivityResult.
        ShadowActivity.IntentSenderRequest buy = shadowOf(shell).getLastIntentSenderRequest();
        assertEquals(0, buy.requestCode);
        shadowOf(shell).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, null);
        // await polls because the report is asynchronous; success needs both the server's yes for
        // member 201 and 201 kept as the Dao's user id.
        await(() -> "yes".equals(SERVER.memberships.get("201")) && new Dao(shell).readUserId() == 201);
        // Only one start of the subscription check is expected for the one purchase.
        assertEquals(1, timesStarted(CheckSubscriptionValidityService.class));
    }

    @Test
    public void unpaidPurchaseReportsNoAndAnOwnedSubscriptionIsNotBought() {
        ShellActivity shell = openPaymentLink("202", bindBilling());
        // A cancelled purchase reports no to the server and leaves NO_USER_ID kept.
        shadowOf(shell).callOnActivityResult(shadowOf(shell).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        await(() -> "no".equals(SERVER.memberships.get("202")));
        assertEquals(Dao.NO_USER_ID, new Dao(shell).readUserId());

        InAppBillingStandIn owned = bindBilling();
        owned.markOwned(SUBSCRIPTION);
        // With the subscription already owned, a fresh shell following the same link starts no
        // purchase, so there is no intent sender request.
        assertNull(shadowOf(openPaymentLink("202", owned)).getLastIntentSenderRequest());
    }

    @Test
    public void paymentActivityBuysWhenNotOwned() {
        bindBilling();
        PaymentActivity payment = Robolectric.setupActivity(PaymentActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // PaymentActivity starts the purchase on its own, with the same request code 0, when
        // nothing is owned.
        assertEquals(0, shadowOf(payment).getLastIntentSenderRequest().requestCode);
    }
}
