/*
 * Static helpers that read the logged-in user id from the WebView cookie store, pick an email-like
 * account on the device, and test network connectivity.
 */
package fr.caltetia.caltetia.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;

import java.util.regex.Pattern;

public class Utils {

    /**
     * Returns -1 when the domain has no cookie or when the user value is not an integer.
     */
    public static int getUserId() {
        String domain = "http://webapp.example/code/";

        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(domain);
        if (cookie == null) {
            Log.e("URL", "user id not found");
            return -1;
        }

        // The greedy match strips everything through the last "user=" (spaces allowed around '='),
        // and the next line cuts from the first ';'. For example, "lang=fr; user = 42; theme=dark"
        // becomes "42; theme=dark", then "42".
        cookie = cookie.replaceAll(".*user\\s*=\\s*", "");
        cookie = cookie.replaceAll(";.*", "");

        int id = -1;
        try {
            id = Integer.parseInt(cookie);
            Log.v("URL", "user id found");
        } catch (Exception ex) {
            Log.e("URL", "user id not found");
        }

        return id;
    }

    /**
     * Returns the name of the first account whose name matches Android's email pattern, whatever
     * the account type, or "" when none matches.
     */
    public static String getDeviceGmailAccount(Context context) {
        String email = "";

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                email = account.name;
                break;
            }
        }
        return email;
    }

    /**
     * Returns false when there is no active network, when it is not connected, or when any
     * exception is thrown, including for a null context.
     */
    public static boolean IsConnected(Context activity){
        boolean state = false;
        try {
            ConnectivityManager connec=(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connec.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                state = true;
            }
        }
        catch (Exception e){}
        return state;
    }
}
