/*
 * Sends the paid-membership status of the current user to the server as parallel name and value
 * arrays: cookie user id, first email-like device account, and "yes" or "no" from isValid. A reply
 * of exactly "OK" becomes onResponse(null).
 */
package fr.caltetia.caltetia.requests;

import android.content.Context;

import fr.caltetia.caltetia.utils.Utils;
import fr.caltetia.caltetia.x_base.BaseRequest;

public class PaidSubscriptionRequest extends BaseRequest<String> {
    public PaidSubscriptionRequest(final Context context, boolean isValid, final Callback<Void> callback) {
        super(context, "webservice/paid_membership.php", new String[]{"pro_id", "in_app_email", "is_valid"}, new String[]{Utils.getUserId() + "", Utils.getDeviceGmailAccount(context), isValid ? "yes" : "no"}, new Callback<String>() {
            @Override
            public void onResponse(String response) {
                // When the callback is null, the reply and any error are silently dropped.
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
