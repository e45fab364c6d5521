package fr.caltetia.caltetia.requests;

import android.content.Context;

import fr.caltetia.caltetia.x_base.MultipartBaseRequest;

import java.io.File;

public class UploadImageRequest extends MultipartBaseRequest<String> {

    private static final String ENDPOINT = "save-account.php";

    public UploadImageRequest(Context context, File image, Callback<String> callback) {
        // 1 = POST
        super(context, 1, ENDPOINT, new String[]{"image2"}, new Object[]{image}, callback);
    }
}
