/*
 * Asks the server to reset the account of the user whose id comes from the login cookie. It
 * reports success only on the reply "OK".
 */
package fr.caltetia.caltetia.requests;

import android.content.Context;

import fr.caltetia.caltetia.utils.Utils;
import fr.caltetia.caltetia.x_base.BaseRequest;

public class ResetAccountRequest extends BaseRequest<String> {
    public ResetAccountRequest(final Context context, boolean isValid, final Callback<Void> callback) {
        // When no user cookie can be parsed, Utils.getUserId yields -1, so the string "-1" is sent
        // as the id.
        super(context, "reset.php", new String[]{"id"}, new String[]{Utils.getUserId() + ""}, new Callback<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null){
                    if (("OK").equals(response))
                        callback.onResponse(null);
                    else
                        callback.onError(context, new Exception());
                }
            }

            @Override
            public void onError(Context context, Exception exception) {
                // Errors keep the context supplied by the request layer rather than the
                // constructor's context.
                if (callback != null)
                    callback.onError(context, exception);
            }
        });
    }
}
