/*
 * Exercises ShellActivity and AdViewActivity under Robolectric: the web view setup, the
 * no-connection dialog, link routing, back navigation, picking or taking an image for the page,
 * and clearing the session on destroy. Image picking starts through the JavaScript interface named
 * Android, whose showFileChooser is called by reflection, and results are delivered with
 * receiveResult. MediaProvider answers content queries so that a lookup of the DATA column finds
 * the image the test wrote. Outcomes are read from ShadowWebView's last loaded URL, started
 * activities, dialogs and toasts.
 */
package fr.caltetia.caltetia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {
    /**
     * Page the shell loads when no home URL extra is given; it is also the origin that asks for
     * geolocation.
     */
    private static final String LOG_IN_PAGE = "http://webapp.example/code/";

    /**
     * Shadow of the shell's main web view, from which loaded URLs, clients, interfaces and history
     * are read.
     */
    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    @Test
    public void opensTheWebAppWithJavaScriptGeolocationAndInterface() {
        ShadowWebView shell = webView(Robolectric.setupActivity(ShellActivity.class));
        assertEquals(LOG_IN_PAGE, shell.getLastLoadedUrl());
        // A one-element array lets the callback lambda record whether geolocation was allowed.
        boolean[] granted = new boolean[1];
        shell.getWebChromeClient().onGeolocationPermissionsShowPrompt(LOG_IN_PAGE, (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
        assertNotNull(shell.getJavascriptInterface("Android"));

        // A HOME_URL_KEY extra replaces the default page, and JavaScript is still enabled.
        Intent home = new Intent().putExtra(ShellActivity.HOME_URL_KEY, LOG_IN_PAGE + "home.php");
        ActivityController<ShellActivity> other = Robolectric.buildActivity(ShellActivity.class, home).setup();
        WebView otherView = other.get().findViewById(R.id.web_view);
        assertEquals(LOG_IN_PAGE + "home.php", shadowOf(otherView).getLastLoadedUrl());
        assertTrue(otherView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void noConnectionDialogTriesAgainAndCloses() {
        // The active network is saved before it is cleared, so it can be restored to let a retry
        // succeed.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the shell shows the dialog and loads nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShellActivity shell = Robolectric.setupActivity(ShellActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle());
        assertNull(webView(shell).getLastLoadedUrl());

        // Retrying while still offline shows a new dialog rather than the same one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog);

        // Once the network is back, the retry loads the log-in page.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOG_IN_PAGE, webView(shell).getLastLoadedUrl());

        // The negative button of the latest dialog finishes the shell.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void routesLinksAndGoesBackInHistory() {
        ShellActivity shell = Robolectric.setupActivity(ShellActivity.class);
        WebView view = shell.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity screen = shadowOf(shell);
        // False means the web view loads the page itself, which holds for web app pages and the
        // social page, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, LOG_IN_PAGE + "create-account.php"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://m.facebook.com/caltetia"));
        assertNull(screen.getNextStartedActivity());

        // The link holds %2B and a plus sign; it comes back unchanged from AdViewActivity, which
        // decodes its extra, so it must be encoded on the way in.
        String link = "http://www.example.org/ad?q=a%2Bb+c";
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        Intent ad = screen.getNextStartedActivity();
        assertEquals(AdViewActivity.class.getName(), ad.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(AdViewActivity.class, ad).setup().get().findViewById(R.id.webView);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());

        // tel: links go to the system as ACTION_VIEW with the same data string.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0102030405"));
        Intent call = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:0102030405", call.getDataString());
        // checkActivities(true) makes starting an activity that nothing handles throw, so getting
        // true for an unknown scheme shows the shell deals with the missing handler itself.
        shadowOf(shell.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "unknown:x"));

        // With two history entries the web view can go back, so the first back press calls goBack
        // instead of finishing.
        shadowOf(view).pushEntryToHistory(LOG_IN_PAGE);
        shadowOf(view).pushEntryToHistory(LOG_IN_PAGE + "page.php");
        shell.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(shell.isFinishing());
        // One entry is left, so canGoBack is false and back finishes the shell.
        shell.onBackPressed();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void adViewShowsTheDecodedPageFollowsLinksAndCloses() {
        // URL_EXTRA arrives percent-encoded and the ad view decodes it before loading.
        Intent intent = new Intent().putExtra(AdViewActivity.URL_EXTRA, "http%3A%2F%2Fwww.example.org%2Fad%3Fa%3D1");
        AdViewActivity ad = Robolectric.buildActivity(AdViewActivity.class, intent).setup().get();
        WebView view = ad.findViewById(R.id.webView);
        assertEquals("http://www.example.org/ad?a=1", shadowOf(view).getLastLoadedUrl());
        // The ad view's client loads the next link itself and returns true, so navigation stays in
        // the same web view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.example.org/next"));
        assertEquals("http://www.example.org/next", shadowOf(view).getLastLoadedUrl());
        // The close image finishes the ad view.
        ad.findViewById(R.id.iv_close).performClick();
        assertTrue(ad.isFinishing());
    }

    /** Gives back the data column of the row for a content Uri, as the media store does. */
    public static class MediaProvider extends ContentProvider {
        /**
         * DATA value returned by every query, set by each test before a result is delivered; it is
         * static because setupContentProvider builds the instance, and null gives a row whose data
         * is null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A single row means moveToFirst succeeds, so the data column always reads path, null
            // included.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Calls showFileChooser as the page would and returns the intent the shell started for a
     * result; setAccessible lets the reflective call through even if the interface's class is not
     * public.
     */
    private static Intent chooseFile(ShellActivity shell) throws Exception {
        Object page = webView(shell).getJavascriptInterface("Android");
        Method showFileChooser = page.getClass().getMethod("showFileChooser");
        showFileChooser.setAccessible(true);
        showFileChooser.invoke(page);
        return shadowOf(shell).getNextStartedActivityForResult().intent;
    }

    /**
     * Writes a 4 by 4 JPEG so the shell has a real image to read and encode; the parent folders
     * are made first because the camera output folder may not exist yet.
     */
    private static File writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void picksOrTakesAnImageForThePage() throws Exception {
        ShellActivity shell = Robolectric.setupActivity(ShellActivity.class);
        Intent chooser = chooseFile(shell);
        // The chooser wraps the gallery pick and offers the camera through EXTRA_INITIAL_INTENTS,
        // which is read further down.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        MediaProvider.path = writeImage(new File(shell.getCacheDir(), "picked.jpg")).getPath();
        // Registers MediaProvider under the media authority so the content Uri below is answered
        // by it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(shell).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A picked image reaches the page as a base64 data URL handed to the page's display
        // function through a javascript: URL.
        assertTrue(webView(shell).getLastLoadedUrl().startsWith("javascript:display(\"data:image/jpg;base64,"));

        chooser = chooseFile(shell);
        // The first initial intent is the camera capture, and its EXTRA_OUTPUT Uri names the file
        // where a taken photo lands.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(taken.getPath()));
        ((WebView) shell.findViewById(R.id.web_view)).loadUrl(LOG_IN_PAGE);
        // The page is reloaded first so the assert sees a fresh script; a null result intent, as a
        // camera returns, makes the shell read the EXTRA_OUTPUT file.
        shadowOf(shell).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(webView(shell).getLastLoadedUrl().startsWith("javascript:display(\"data:image/jpg;base64,"));
        ((WebView) shell.findViewById(R.id.web_view)).loadUrl(LOG_IN_PAGE);
        // An intent that has no data also falls back to the taken photo.
        shadowOf(shell).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertTrue(webView(shell).getLastLoadedUrl().startsWith("javascript:display(\"data:image/jpg;base64,"));
    }

    @Test
    public void noImageGivesTheErrorToastAndNoScript() throws Exception {
        ShellActivity shell = Robolectric.setupActivity(ShellActivity.class);
        // A cancelled choice gives the first error toast.
        shadowOf(shell).receiveResult(chooseFile(shell), Activity.RESULT_CANCELED, null);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // A null DATA value leaves no path for the content Uri, which gives the second toast.
        MediaProvider.path = null;
        shadowOf(shell).receiveResult(chooseFile(shell), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/8")));
        // One toast per failed result; the last loaded URL is still the log-in page, so no script
        // ran.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Error retrieving image", ShadowToast.getTextOfLatestToast());
        assertEquals(LOG_IN_PAGE, webView(shell).getLastLoadedUrl());
    }

    @Test
    public void closingTheShellEndsTheSession() {
        ActivityController<ShellActivity> shell = Robolectric.buildActivity(ShellActivity.class).setup();
        Dao dao = new Dao(shell.get());
        dao.writeGCMRegistrationId("registration");
        // Storing a registration id and calling isNewSession before destroy means the null id and
        // the true flag afterwards come from the shell's teardown.
        dao.isNewSession();
        shell.destroy();
        assertNull(dao.readGCMRegistrationId());
        assertTrue(new Dao(shell.get()).isNewSession());
    }
}
