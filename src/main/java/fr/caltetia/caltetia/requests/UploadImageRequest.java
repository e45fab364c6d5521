/*
 * Uploads one image file as the multipart field "image2" with a POST to the account-saving
 * endpoint. The string reply goes straight to the caller's callback.
 */
package fr.caltetia.caltetia.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.caltetia.caltetia.x_base.MultipartBaseRequest;

import java.io.File;

public class UploadImageRequest extends MultipartBaseRequest<String> {

    private static final String ENDPOINT = "save-account.php";

    public UploadImageRequest(Context context, File image, Callback<String> callback) {
        super(context, Request.Method.POST, ENDPOINT, new String[]{"image2"}, new Object[]{image}, callback);
    }
}
