/*
 * Checks UserRegistrar both through the shell's page loads and when started directly. Landing on
 * the pro or user home page registers the push token with Host.SERVER as a driver or a customer,
 * keeps the user id in Dao, and starts or stops CheckSubscriptionValidityService. Tests name the
 * user with a cookie before the shell starts and signal page loads through the web view client's
 * onPageFinished. They await the server's maps because registration completes asynchronously.
 */
package fr.caltetia.caltetia.controllers;

import static fr.caltetia.caltetia.Host.SERVER;
import static fr.caltetia.caltetia.Host.await;
import static fr.caltetia.caltetia.Host.calls;
import static fr.caltetia.caltetia.Host.timesStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.activities.ShellActivity;
import fr.caltetia.caltetia.dao.Dao;
import fr.caltetia.caltetia.services.CheckSubscriptionValidityService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrarTest {
    private static final String PAGES = "http://webapp.example/code/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Dao over the application context, so it reads the same preferences the shell writes.
     */
    private final Dao dao = new Dao(app);

    private WebView logIn(String userId) {
        CookieManager.getInstance().setCookie(PAGES, "user=" + userId);
        return Robolectric.setupActivity(ShellActivity.class).findViewById(R.id.web_view);
    }

    /**
     * Calls onPageFinished directly, as if the web view had just loaded that page.
     */
    private static void land(WebView view, String page) {
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGES + page);
    }

    @Test
    public void proLogInRegistersTheDriverAndTracksItsPosition() {
        WebView view = logIn("101");
        land(view, "home-pro.php");
        // The pro home page starts the subscription check exactly once.
        assertEquals(1, timesStarted(CheckSubscriptionValidityService.class));
        await(() -> dao.readUserId() == 101);
        // The sender id comes from the server, and the registration id kept locally is the token
        // the server stored for driver 101.
        assertEquals(SERVER.senderId, dao.readGCMSenderId());
        assertEquals(dao.readGCMRegistrationId(), SERVER.driverTokens.get("101"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // Once registered as a driver, a GPS fix is forwarded as that user's position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> "48.85,2.35".equals(SERVER.positions.get("101")));
    }

    @Test
    public void userLogInRegistersTheCustomerAndTheLogInPageStartsANewSession() {
        WebView view = logIn("102");
        land(view, "home.php");
        // The user home page stops the subscription check service instead of starting it.
        assertEquals(CheckSubscriptionValidityService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        await(() -> SERVER.customerTokens.containsKey("102") && dao.readUserId() == 102);

        // In the same session the pro page starts nothing; after the empty path, the log-in page,
        // opens a new session, it starts the check and registers the driver.
        land(view, "home-pro.php");
        assertEquals(0, timesStarted(CheckSubscriptionValidityService.class));
        land(view, "");
        land(view, "home-pro.php");
        assertEquals(1, timesStarted(CheckSubscriptionValidityService.class));
        await(() -> SERVER.driverTokens.containsKey("102"));
    }

    /**
     * Starts a registrar with the cookie's user id and waits for its single result; a
     * CopyOnWriteArrayList holds the results because the callback adds to them while await reads.
     */
    private List<Integer> register(String userId, UserRegistrar.UserType type) {
        CookieManager.getInstance().setCookie(PAGES, "user=" + userId);
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        new UserRegistrar(app, type, (result, data) -> results.add(result)).start();
        await(() -> results.size() == 1);
        return results;
    }

    @Test
    public void aSenderIdThatIsNotANumberOrCannotBeHadGivesTheDefaultAndRefusedRegistrationEnds() throws Exception {
        String senderId = SERVER.senderId;
        // A sender id that is not a number gives result 0, keeps the default sender id and sends
        // no customer token; finally restores the server's value for later tests.
        SERVER.senderId = "not-a-number";
        try {
            assertEquals(List.of(0), register("103", UserRegistrar.UserType.User));
        } finally {
            SERVER.senderId = senderId;
        }
        assertEquals("YOUR_GCM_SENDER_ID", dao.readGCMSenderId());
        assertEquals(0, calls("webservice/token_users.php", "id", "103").size());

        // With no sender id kept and the server stopped, the id cannot be fetched, and
        // registration still ends with 0.
        dao.writeGCMSenderId(null);
        SERVER.stop();
        try {
            assertEquals(List.of(0), register("103", UserRegistrar.UserType.User));
        } finally {
            // Host.SERVER is shared by every test, so it is restarted even when the assert fails.
            SERVER.start();
        }
    }

    @Test
    public void anAnswerOtherThanOkClearsTheKeptUserId() {
        dao.writeUserId(104);
        // The server does not answer OK for id -104, and that clears the kept 104; the token
        // request reached the server once.
        assertEquals(List.of(0), register("-104", UserRegistrar.UserType.Pro));
        assertEquals(1, calls("webservice/token.php", "id", "-104").size());
        assertEquals(Dao.NO_USER_ID, dao.readUserId());
        // A later accepted registration reports RESULT_OK and keeps the id again.
        assertEquals(List.of(Activity.RESULT_OK), register("104", UserRegistrar.UserType.Pro));
        assertEquals(104, dao.readUserId());
    }
}
