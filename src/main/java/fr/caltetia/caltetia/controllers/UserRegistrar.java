/*
 * Runs on its own thread to make sure the device has a GCM registration id and that the server
 * knows it for the current user. run reads the user id from the web app cookie and reuses a stored
 * registration id if there is one. Otherwise it finds a sender id (stored, downloaded, or the
 * default), registers with GCM, and stores the result. sendTokenToServer then sends the id through
 * a driver or customer push request, chosen by userType. Each outcome goes through callback, which
 * keeps or clears the stored user id and posts the result code to the listener.
 */
package fr.caltetia.caltetia.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.caltetia.caltetia.dao.Dao;
import fr.caltetia.caltetia.requests.RegisterCustomerForPushRequest;
import fr.caltetia.caltetia.requests.RegisterDriverForPushRequest;
import fr.caltetia.caltetia.x_base.BaseRequest;
import fr.caltetia.caltetia.x_base.OnResultListener;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserRegistrar extends Thread {

    //Le senderId est l'identification unique du projet Google
    private static final String GCM_SENDER_ID_URL = "http://app.example/code/webservice/senderid.txt";
    /**
     * Used whenever the sender id is not numeric or cannot be downloaded.
     */
    private static final String GCM_SENDER_ID_DEFAULT = "YOUR_GCM_SENDER_ID";
    /**
     * With 3 attempts and a delay of 1000 ms, two failures each sleep one second, and a third
     * failure ends the thread with RESULT_CANCELED.
     */
    private static final int REGISTER_ATTEMPTS = 3;
    private static final long REGISTER_RETRY_DELAY = 1000;
    private int userId;
    private Context context;
    private Dao dao;
    private OnResultListener listener;
    private UserType userType;
    /**
     * Created on the thread that constructs this object, so that thread needs a Looper, and the
     * listener runs on it.
     */
    private Handler handler = new Handler();

    public static enum UserType {User, Pro}

    public UserRegistrar(Context context, UserType userType, OnResultListener listener) {
        this.context = context;
        this.dao = new Dao(context);
        this.listener = listener;
        this.userType = userType;
    }

    /**
     * Long.parseLong accepts any value that fits a long, such as "123456789012", and rejects "12a"
     * or null with NumberFormatException.
     */
    public static boolean isInteger( String input )
    {
        try
        {
            Long.parseLong( input );
            return true;
        }
        catch( NumberFormatException e )
        {
            return false;
        }
    }

    @Override
    public void run() {

        String cookieStr = CookieManager.getInstance().getCookie("http://webapp.example/code/");
        // Keeps the text after the last "user=" and before the next ';': "a=1; user = 42; b=2"
        // becomes "42; b=2" and then "42".
        userId = Integer.parseInt(cookieStr.replaceAll(".*user\\s*=\\s*", "").replaceAll(";.*", ""));
        String registrationId = dao.readGCMRegistrationId();
        System.out.println("---registrationId= "+registrationId);
        // A stored registration id skips both the sender id lookup and GCM registration.
        if(registrationId==null)
        {
            String senderId = dao.readGCMSenderId();
            System.out.println("--senderId= "+senderId);
            try {
                if(senderId==null)
                {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(GCM_SENDER_ID_URL);
                    HttpResponse response = client.execute(get);
                    senderId = EntityUtils.toString(response.getEntity());
                    if(!isInteger(senderId))
                        senderId = GCM_SENDER_ID_DEFAULT;
                    // Stored even when it is the default, so later runs do not download again.
                    dao.writeGCMSenderId(senderId);
                }
                // Covers a stored value that is not numeric.
                if(!isInteger(senderId))
                {
                    senderId = GCM_SENDER_ID_DEFAULT;
                    dao.writeGCMSenderId(senderId);
                }
            } catch (IOException e) {
                Log.e("Debug", "Exception:" + e.getMessage());
                // The default is not stored here, so a later run tries the download again.
                senderId = GCM_SENDER_ID_DEFAULT;
            }

            int attempts = 0;
            boolean needToRegister=true;
            while(needToRegister) {
                try {
                    // We firstly intend to register the device :
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    registrationId = gcm.register(senderId);
                    System.out.println("--senderId= " + senderId + ",   registrationId= " + registrationId);
                    Log.d("Debug", "-- registration id:" + registrationId);
                    // Stored so that later runs go straight to sendTokenToServer.
                    dao.writeGCMRegistrationId(registrationId);
                    needToRegister = false;
                } catch (IOException e) {
                    Log.e("Debug", "Exception:" + e.getMessage());
                    // Pre-increment: the third failure sees attempts == 3 and stops before
                    // sleeping.
                    if (++attempts == REGISTER_ATTEMPTS) {
                        callback(Activity.RESULT_CANCELED);
                        return;
                    }
                    SystemClock.sleep(REGISTER_RETRY_DELAY);
                }
            }
        }

        sendTokenToServer(registrationId);
    }

    private void sendTokenToServer(String registrationId) {
        // Pro users are sent through the driver request; every other type uses the customer
        // request.
        if (userType == UserType.Pro) {
            // Now that the device is registered, we send to server the id associated:

            new RegisterDriverForPushRequest(context, userId, registrationId, new BaseRequest.Callback<Void>() {
                @Override
                public void onResponse(final Void response) {

                    callback(Activity.RESULT_OK);
                }

                @Override
                public void onError(Context context, final Exception exception) {

                    callback(Activity.RESULT_CANCELED);
                }

            }).run();
        }
        else{
            // Now that the device is registered, we send to server the id associated:
            Log.e("Debug", "registrationId:   "+registrationId);
            new RegisterCustomerForPushRequest(context, userId, registrationId, new BaseRequest.Callback<Void>() {
                @Override
                public void onResponse(final Void response) {

                    callback(Activity.RESULT_OK);
                }

                @Override
                public void onError(Context context, final Exception exception) {

                    callback(Activity.RESULT_CANCELED);
                }

            }).run();

        }
    }

    // RESULT_OK means success: the user id is kept, otherwise it is cleared
    private void callback(final int resultCode) {

        // On failure the stored id becomes NO_USER_ID, which makes LocationTracker.start return
        // without tracking.
        dao.writeUserId(resultCode == Activity.RESULT_OK ? userId : Dao.NO_USER_ID);

        // The listener is called on the handler's thread, not on this registration thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener!= null)
                    listener.onResult(resultCode, null);
            }
        });

    }

}
