/*
 * Checks that CheckSubscriptionValidityService reports membership to the server at start and again
 * later. The test sets user 301, starts the service and waits for a first check_membership call.
 * It then marks the subscription owned and moves the main looper clock on by 15 seconds. It
 * expects the second call to report "yes" where the first reported "no".
 */
package fr.caltetia.caltetia.services;

import static fr.caltetia.caltetia.Host.await;
import static fr.caltetia.caltetia.Host.bindBilling;
import static fr.caltetia.caltetia.Host.calls;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.android.vending.billing.InAppBillingStandIn;

import fr.caltetia.caltetia.dao.Dao;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CheckSubscriptionValidityServiceTest {
    @Test
    public void reportsWhetherTheSubscriptionIsOwnedAgainOnItsTimer() {
        InAppBillingStandIn billing = bindBilling();
        // The same user id, 301, goes into the web view cookie and the Dao, and every call awaited
        // below is matched on pro_id 301.
        CookieManager.getInstance().setCookie("http://webapp.example/code/", "user=301");
        new Dao(RuntimeEnvironment.getApplication()).writeUserId(301);
        Robolectric.buildService(CheckSubscriptionValidityService.class).create().startCommand(0, 1);
        // This first check runs before markOwned, so nothing is owned yet and it is expected to
        // carry is_valid "no".
        await(() -> calls("webservice/check_membership.php", "pro_id", "301").size() == 1);

        billing.markOwned("abonnement_professionnel_2");
        // idleFor moves Robolectric's main looper clock forward 15 seconds and runs whatever falls
        // due in that span, so a delayed rerun can happen without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> calls("webservice/check_membership.php", "pro_id", "301").size() == 2);
        List<AppServer.Call> checks = calls("webservice/check_membership.php", "pro_id", "301");
        assertEquals("no", checks.get(0).params.get("is_valid"));
        assertEquals("yes", checks.get(1).params.get("is_valid"));
    }
}
