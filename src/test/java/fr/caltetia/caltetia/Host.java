package fr.caltetia.caltetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * The host's part, for the start and the tests: the stand-in server, the billing stand-in bound as the store
 * app would bind it, and the main looper run while the app waits for an answer.
 */
public final class Host {
    public static final AppServer SERVER = startServer();

    private static AppServer startServer() {
        try {
            return new AppServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InAppBillingStandIn bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingStandIn billing = new InAppBillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), billing);
        return billing;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many times the app started the service (binding a service is not starting it). */
    public static long timesStarted(Class<?> service) {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                .count();
    }

    /** The calls that the server received for a path with the given value of a parameter. */
    public static List<AppServer.Call> calls(String path, String name, String value) {
        return SERVER.calls.stream().filter(c -> c.path.equals(path) && value.equals(c.params.get(name)))
                .collect(Collectors.toList());
    }
}
