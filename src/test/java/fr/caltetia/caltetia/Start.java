/*
 * Binds billing first, turns the package's launch intent into an activity class, and copies the
 * home_url system property into the extra of the same name. It then builds and resumes the
 * activity and idles the main looper. It prints either the dialog that is showing, with its title,
 * message and both button labels, or else the URL last loaded by the first WebView in the view
 * tree. Host.SERVER is stopped once the output is printed.
 */
package fr.caltetia.caltetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: with the stand-in server up and the billing stand-in bound, it starts the manifest's
 * launcher activity under Robolectric (with -Dhome_url=... when given) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Billing is bound before the activity is built, so a bind made during setup reaches the
        // object Host registered.
        Host.bindBilling();
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the launcher activity declared in the
        // manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("home_url") != null) {
            launch.putExtra("home_url", System.getProperty("home_url"));
        }
        // Robolectric.buildActivity needs a Class, so the component's class name is loaded and
        // narrowed to an Activity subclass.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, such as a dialog or a page load, before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getName());
        // getLatestAlertDialog can return a dialog already dismissed, so isShowing decides whether
        // the dialog or the page is reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " / ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        } else {
            System.out.println("WebView shows: " + shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
        }
        Host.SERVER.stop();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView met in child order, or
     * null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop only runs when the view is a ViewGroup; for any other view it ends at once and
        // the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
