/*
 * Hosts the web application in a JavaScript-enabled WebView and links it to native features: image
 * picking, geolocation, in-app subscription billing and background services. init builds the
 * clients in initInterfaces, attaches them to the WebView and opens a billing connection. setData
 * then loads the start address, or offers a retry dialog when offline. The WebViewClient sends
 * each link into the WebView, to AdViewActivity, to another app or to the purchase flow, and on
 * finished pages tracks a login session to start or stop CheckSubscriptionValidityService and
 * register the user. Image chooser and purchase results come back through onActivityResult, sorted
 * by request code.
 */
package fr.caltetia.caltetia.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.controllers.InAppBillingServiceConnection;
import fr.caltetia.caltetia.controllers.LocationTracker;
import fr.caltetia.caltetia.controllers.UserRegistrar;
import fr.caltetia.caltetia.dao.Dao;
import fr.caltetia.caltetia.requests.PaidSubscriptionRequest;
import fr.caltetia.caltetia.services.CheckSubscriptionValidityService;
import fr.caltetia.caltetia.utils.UriUtils;
import fr.caltetia.caltetia.utils.Utils;
import fr.caltetia.caltetia.x_base.BaseActivity;
import fr.caltetia.caltetia.x_base.BaseRequest;
import fr.caltetia.caltetia.x_base.OnResultListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

public class ShellActivity extends BaseActivity {
    /**
     * Tag used for the JavascriptInterface.
     */
    private static final String JAVASCRIPT_INTERFACE_TAG = "Android";
    /**
     * Tag for debugging.
     */
    private static final String DEBUG_TAG = "Debug";
    /**
     * Tag used for the intent extra passed when starting this activity.
     */
    public static final String HOME_URL_KEY = "home_url";
    /**
     * Request code for the image chooser activity result.
     */
    private static final int FILECHOOSER_RESULTCODE = 2888;
    /**
     * Page of the log in.
     */
    private static final String LOG_IN_PAGE = "http://webapp.example/code/";
    /**
     * Page of the paiements.
     */
    private static final String PAYMENTPAGE = "caltetia://payment";
    /**
     * Page where the user lands after successfully connecting on regular account.
     */
    private static final String LOGGED_IN_USER_LANDING_PAGE = "http://webapp.example/code/home.php";
    /**
     * Page where the user lands after successfully connecting on pro account.
     */
    private static final String LOGGED_IN_PRO_LANDING_PAGE = "http://webapp.example/code/home-pro.php";
    /**
     * Page for creating a new account
     */
    private static final String CREATE_ACCOUNT_PAGE = "http://webapp.example/code/#/code/create-account.php";

    /**
     * WebView displaying the application.
     */
    private WebView webView;
    /**
     * Url to be loaded in the web view
     */
    private String homeUrl;
    /**
     * If the current session is a new session or not
     */
    private boolean isNewSession = true;
    /**
     * The object to handle the communication between java and javascript.
     */
    private JavaScriptInterface javascriptInterface;
    /**
     * WebViewClient used to handle webView's events.
     */
    private WebViewClient webViewClient;
    /**
     * WebChromeClient used to handle geolocation.
     */
    private WebChromeClient webChromeClient;
    /**
     * Stores the currentURL.
     */
    private String currentURL = "";
    /**
     * Set in showFileChooser as the place the camera is asked to write its photo. onActivityResult
     * falls back to it when the returned intent carries no data URI.
     */
    private Uri mCapturedImageURI = null;
    /**
     * File behind the last picked image that decoded successfully in onActivityResult.
     */
    private File selectedImage;
    public Uri imageUri;


    // InApp billing
    private static final int BILLING_CODE = 0;
    /**
     * Billing connection created in init; its listener is what sets isConnectedToBilling.
     */
    private InAppBillingServiceConnection inAppBilling;
    /**
     * Stays false until the billing connection reports it is connected, so payment links followed
     * before then start no purchase.
     */
    private boolean isConnectedToBilling = false;
    // end inapp billing

    private Dao dao;

    @Override
    protected int getLayoutResId() {
        return R.layout.shell_activity;
    }

    @Override
    protected void linkUI() {
        super.linkUI();
        // Looked up by the web_view id of shell_activity; onBackPressed looks the same view up
        // again by that id.
        webView = views.getWebView(R.id.web_view);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void init() {
        // setup the In App Billing
        inAppBilling = new InAppBillingServiceConnection(this);
        inAppBilling.setOnConnected(new InAppBillingServiceConnection.OnConnectListener() {
            @Override
            public void onConnected() {
                isConnectedToBilling = true;
                Log.d("URL", "in app connected");
            }
        });

        // The start address comes from the HOME_URL_KEY extra and falls back to the login page
        // when the caller gave none.
        homeUrl = getIntent().getStringExtra(HOME_URL_KEY);
        if (homeUrl == null) {
            homeUrl = LOG_IN_PAGE;
        }


        // Must run before the setters below, because it creates the chrome client, web client and
        // bridge object, and those fields are null until then.
        initInterfaces();
        // JavaScript is needed both for the bridge object and for the page functions that
        // onActivityResult calls with javascript: URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        webView.getSettings().setGeolocationEnabled(true);
        // Geolocation permissions are stored under the app's private files directory.
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setUseWideViewPort(false);
        webView.setWebChromeClient(webChromeClient);
        // Exposes the bridge to page scripts as the global Android object, so the page opens the
        // image chooser with Android.showFileChooser().
        webView.addJavascriptInterface(javascriptInterface, JAVASCRIPT_INTERFACE_TAG);

        // Created last. onDestroy calls sessionEnd on it, and the billing result handler writes
        // the user id through it.
        dao = new Dao(this);
    }

    @Override
    protected void setData() {
        // When offline, the dialog's Try again button calls setData again and so repeats the
        // connectivity check, while Close finishes the activity.
        if (Utils.IsConnected(this)) {
            webView.loadUrl(homeUrl);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.no_connection_message))
                    .setTitle(getString(R.string.no_connection))
                            .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setData();
                                }
                            })
                            .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
        }
    }

    @Override
    protected void setActions() {
        super.setActions();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {

        // Result of the chooser started by showFileChooser with FILECHOOSER_RESULTCODE.
        if(requestCode == FILECHOOSER_RESULTCODE)
        {
            Uri result=null;
            // Only a RESULT_OK result yields an image. A cancelled chooser leaves result null, so
            // path and bitmap stay null and the error toast below is shown.
            if(resultCode == RESULT_OK){
                try{
                    // A gallery pick returns its URI as intent data; without it, the camera output
                    // file chosen in showFileChooser is used.
                    if(intent == null || intent.getData() == null)
                        result=mCapturedImageURI;
                    else
                        result=intent.getData();
                }catch(Exception e){
                    Toast.makeText(getApplicationContext(), "activity :"+e, Toast.LENGTH_LONG).show();
                }
            }
            // An empty URI string is treated like a missing one, so no path lookup is attempted.
            String path = result != null&&result.toString().length()>0 ? UriUtils.getPath(this, result) : null;
            Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
            if(bitmap != null){
                selectedImage = new File(path);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The image is re-encoded as JPEG at quality 50 whatever its source format, then
                // Base64 and the data URI prefix let the page use it directly as an image source.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] b = bos.toByteArray();

                String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                encodedImage = "data:image/jpg;base64," + encodedImage;

                // The same data URI is handed to two page functions, addInputImage and display,
                // which the loaded page has to define for anything to happen.
                final String js = "javascript:addInputImage(\"" + encodedImage + "\")";
                final String js2 = "javascript:display(\"" + encodedImage + "\")";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(js);
                        webView.loadUrl(js2);
                    }
                });


            } else {
                Toast.makeText(getApplicationContext(), "Error retrieving image", Toast.LENGTH_LONG).show();
            }
        }

        // BILLING_CODE is 0, so a result with request code 0 is handled as the purchase outcome.
        // PaidSubscriptionRequest reports whether it succeeded. When it responds, a successful
        // purchase stores the user id, and the validity service is started in both cases.
        if (requestCode == BILLING_CODE) {
            Log.d("IAP", "Billing code activity result");
            new PaidSubscriptionRequest(this,
                    resultCode == RESULT_OK,
                    new BaseRequest.Callback<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            if (resultCode == RESULT_OK) {
                                dao.writeUserId(Utils.getUserId());
                            }

                            Log.d("IAP", "PaidSubscriptionRequest response");
                            startService(new Intent(ShellActivity.this, CheckSubscriptionValidityService.class));
                        }
                    }).run();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history; the activity closes only when no earlier
        // page is left.
        if (views.getWebView(R.id.web_view).canGoBack()) {
            views.getWebView(R.id.web_view).goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity is destructed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the Dao session created in init whenever the activity is destroyed.
        dao.sessionEnd();
    }

    /**
     * Initializing the different interfaces.
     */
    private void initInterfaces() {
        // Grants geolocation to every origin that asks, without showing a prompt; the false third
        // argument means the grant is not remembered.
        webChromeClient = new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {

                callback.invoke(origin, true, false);

            }
        };
        webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                Log.v("URL", url);

                // Handle the payment
                if (url.contains(PAYMENTPAGE)) {
                    Log.d("IAP", "payment page");
                    if (isConnectedToBilling && !inAppBilling.isSubscriptionPurchased()) {
                        Log.d("IAP", "purchasing subscription");
                        inAppBilling.purchaseSubscription(0);
                    }

                } else {
                    // Web links are split between the WebView and AdViewActivity; any other scheme
                    // is handed to the system.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        /*
                            Pages of the web application and facebook pages stay
                            inside the webView, other pages open in AdViewActivity.
                         */
                        if (url.startsWith(LOG_IN_PAGE) || isFacebookUrl(url)) {
                            // Returning false lets the WebView load the link itself.
                            return false;
                        } else {
                            AdViewActivity.launch(ShellActivity.this, url);
                        }

                    } else {
                        // Links such as tel: or mailto: go to whatever app handles them. If none
                        // is installed the failure is only logged, and the current page stays.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            Log.w(DEBUG_TAG, "No app opens " + url);
                        }
                    }

                }
                // Returning true keeps the WebView from loading the link, since it was already
                // handled above.
                return true;

            }


            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager.getInstance().getCookie(url);
                // Updated after each finished load, so it holds the address of the last completed
                // page.
                currentURL = url;
                Log.d("URL", "current url >>> " + currentURL);

                // A session starts out new and ends at the first landing page reached, so each
                // login triggers registration once.
                if (isNewSession) {
                    // The match is exact, so a landing address with a query string or fragment
                    // does not count.
                    if (url.equals(LOGGED_IN_PRO_LANDING_PAGE)) {
                        Log.d("URL", "starting service");
                        // A pro login starts the subscription validity service and registers the
                        // user as Pro.
                        startService(new Intent(ShellActivity.this, CheckSubscriptionValidityService.class));
                        new UserRegistrar(ShellActivity.this, UserRegistrar.UserType.Pro, new OnResultListener() {
                            @Override
                            public void onResult(int result, Intent intent) {
                                if (result == RESULT_OK) {
                                    Log.d("URL", "done request");
                                    // Location tracking starts only after the Pro registration
                                    // reports RESULT_OK.
                                    new LocationTracker(ShellActivity.this).start();
                                }
                            }
                        }).start();

                        // Cleared so that later page loads in the same session do not restart the
                        // service or register again.
                        isNewSession = false;
                    } else if (url.equals(LOGGED_IN_USER_LANDING_PAGE)) {
                        Log.d("URL", "stopping service");
                        // A regular login stops the validity service and registers the user as
                        // User, with no result listener.
                        stopService(new Intent(ShellActivity.this, CheckSubscriptionValidityService.class));
                        new UserRegistrar(ShellActivity.this, UserRegistrar.UserType.User, null).start();

                        isNewSession = false;

                    }
                } else {
                    // Coming back to the exact login address makes the session new again, so the
                    // next landing page triggers registration again.
                    if (url.equals(LOG_IN_PAGE)) {
                        isNewSession = true;
                    }
                }
            }

        };
        // Bridge object exposed to page scripts in init under JAVASCRIPT_INTERFACE_TAG.
        javascriptInterface = new JavaScriptInterface();
    }

    /**
     * Tells whether the host of the given url belongs to facebook.
     */
    private static boolean isFacebookUrl(String url) {
        // URIs without a host, such as mailto: links, are never counted as facebook.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // The second-to-last host label decides. Example: M.Facebook.com becomes [m, facebook,
        // com], which matches. facebook.com.other.net ends in [other, net], which does not match.
        // A bare facebook host has one label and fails the length check.
        String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
        return labels.length >= 2 && labels[labels.length - 2].equals("facebook");
    }

    public void showFileChooser() {
        try {
            // Camera photos go to an AndroidExampleFolder subfolder of the shared Pictures
            // directory, which is created when missing.
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // The millisecond timestamp in the name gives each capture its own file, for example
            // IMG_1700000000000.jpg.
            File file = new File(imageStorageDir + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);
            final Intent captureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its photo to this URI, which onActivityResult falls back to when
            // no data URI comes back.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]
                    { captureIntent });

            // FILECHOOSER_RESULTCODE routes the answer to the image branch of onActivityResult.
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }
        catch(final Exception e)
        {
            // The error dialog is posted to the UI thread because this method is also reached from
            // the JavaScript bridge, which calls in on a different thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ShellActivity.this)
                            .setMessage("Exception:"+e)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }
    }

    /**
     * Class to be used as JavascriptInterface for the WebView
     */
    private class JavaScriptInterface {
        /**
         * Opens the image chooser.
         */
        @JavascriptInterface
        public void showFileChooser() {
            // Forwards the page's call to the activity's chooser, which opens a picker for a
            // gallery image or a new camera photo.
            ShellActivity.this.showFileChooser();
        }
    }
}
