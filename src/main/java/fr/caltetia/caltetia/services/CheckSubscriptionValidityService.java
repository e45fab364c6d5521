/*
 * Periodically reports the user's in-app subscription state to the server. Each check opens a
 * billing connection; once it is connected, the check sends CheckSubscriptionRequest with the
 * purchase flag and logs it. onCreate schedules a first check a week ahead, onStartCommand runs
 * one at once, and every check posts the next one 15 seconds later, so checks keep repeating while
 * the service lives. START_STICKY asks the system to recreate the service if it is killed.
 */
package fr.caltetia.caltetia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import fr.caltetia.caltetia.controllers.InAppBillingServiceConnection;
import fr.caltetia.caltetia.dao.Dao;
import fr.caltetia.caltetia.requests.CheckSubscriptionRequest;
import fr.caltetia.caltetia.utils.Utils;
import fr.caltetia.caltetia.x_base.BaseRequest;

public class CheckSubscriptionValidityService extends Service {

    /**
     * Durations are in milliseconds, as postDelayed expects; WEEK is 604,800,000, which fits in an
     * int.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;
    private static final int WEEK = 7 * DAY;

    private InAppBillingServiceConnection inAppBilling;

    private Runnable checkSubscriptionRunnable;
    private Handler checkSubscriptionHandler;

    private Context context;

    @Override
    public void onCreate() {
        // 10 = background thread priority
        HandlerThread thread = new HandlerThread("CheckSubscriptionValidityService", 10);
        thread.start();
        context = getApplicationContext();

        checkSubscriptionRunnable = new Runnable() {
            @Override
            public void run() {
                checkSubscription();
            }
        };

        // The no-argument Handler binds to the looper of the calling thread, the service's main
        // thread, so scheduled checks run there.
        checkSubscriptionHandler = new Handler();
        checkSubscriptionHandler.postDelayed(checkSubscriptionRunnable, WEEK);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkSubscription();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSelf();
    }

    private void checkSubscription() {
        // The cookie user id is compared with the id stored through Dao. stopSelf only requests a
        // stop, so the billing check below still runs in this call.
        if (Utils.getUserId() != (new Dao(context).readUserId())) {
            stopSelf();
        }

        // A fresh billing connection is created on every check, replacing the reference to the
        // previous one.
        inAppBilling = new InAppBillingServiceConnection(context);

        inAppBilling.setOnConnected(new InAppBillingServiceConnection.OnConnectListener() {
            @Override
            public void onConnected() {
                new CheckSubscriptionRequest(context, inAppBilling.isSubscriptionPurchased(), new BaseRequest.Callback<Void>() {
                    @Override
                    public void onResponse(Void response) {}
                }).run();
                // isSubscriptionPurchased is read again here, so the log shows the state at
                // logging time.
                Log.v("IAP", inAppBilling.isSubscriptionPurchased() ? "YES" : "NO");
            }
        });

        // Rescheduling at the end of every check keeps the 15-second cycle going, whichever path
        // triggered the first check.
        checkSubscriptionHandler.postDelayed(checkSubscriptionRunnable, 15 * SECOND);
    }
}
