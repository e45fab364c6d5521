/*
 * Sends the latest latitude and longitude for an id to the server. It reports to the optional
 * callback whether the reply was "OK".
 */
package fr.caltetia.caltetia.requests;

import android.content.Context;

import fr.caltetia.caltetia.x_base.BaseRequest;

public class UpdatePositionRequest extends BaseRequest<String> {
    public UpdatePositionRequest(final Context context, int id, double latitude, double longitude, final Callback<Void> callback) {
        // The doubles use Java's default string form, so 48.8566 becomes "48.8566", while a small
        // value like 0.00001 becomes "1.0E-5".
        super(context, "webservice/update_pos.php", new String[]{"id", "lat", "long"}, new String[]{id + "", latitude + "",  longitude + ""}, new Callback<String>() {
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
                if (callback != null)
                    callback.onError(context, exception);
            }
        });
    }
}
