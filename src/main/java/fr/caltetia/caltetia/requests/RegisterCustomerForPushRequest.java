/*
 * Registers a push token for the given customer id, tagged with the platform "android". It tells
 * the optional callback whether the server answered "OK".
 */
package fr.caltetia.caltetia.requests;

import android.content.Context;

import fr.caltetia.caltetia.x_base.BaseRequest;

public class RegisterCustomerForPushRequest extends BaseRequest<String> {
    public RegisterCustomerForPushRequest(final Context context, int id, String registrationId, final Callback<Void> callback) {
        // Names and values are paired by index, so both arrays must keep the same length and
        // order.
        super(context, "webservice/token_users.php", new String[]{"id", "token", "type"}, new String[]{id + "", registrationId, "android"}, new Callback<String>() {
            @Override
            public void onResponse(String response) {
                // A null callback makes the request fire-and-forget: neither the reply nor the
                // error is reported.
                if (callback != null){
                    if (("OK").equals(response))
                        callback.onResponse(null);
                    else
                        callback.onError(context, new Exception());
                }
            }

            @Override
            public void onError(Context context, Exception exception) {
                if (callback != null)
                    callback.onError(context, exception);
            }
        });
    }
}
