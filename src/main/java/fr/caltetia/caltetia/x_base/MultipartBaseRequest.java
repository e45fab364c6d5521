/*
 * Sends one file as a multipart POST through Volley and converts the string reply to the type
 * argument T, with its own queue, callback and error messages. The constructor puts the first
 * name/value pair into a MultipartEntity and wraps it in a MultipartRequest, which writes that
 * entity out whenever Volley asks for the body. run() adds the request to a static queue created
 * on first use. A successful delivery runs the callback and then clears that queue's cache.
 */
package fr.caltetia.caltetia.x_base;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class MultipartBaseRequest<T> implements Runnable
{
    protected static final String BASE_URL = "http://api.example/code/";
    private static final int TIMEOUT = 10000;
    protected Context context;
    /**
     * Separate from BaseRequest's queue; null until the first run().
     */
    private static RequestQueue requestQueue;
    private String endpoint;
    private MultipartEntity multipartEntity;
    private boolean shopPhotoKeyAdded = false, productsKeyAdded = false;

    //
    // Constructor
    //

    public MultipartBaseRequest(Context context, int method, final String endpoint, String[] paramsNames, Object[] paramsValues, final Callback<T> callback)
    {
        this.context = context;
        this.endpoint = endpoint;
        String url = getBaseUrl() + endpoint;
        System.out.println("url= " + url);
        Response.Listener<String> onResponse = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String stringResponse)
            {
                if (callback != null) {
                    try {
                        callback.onResponse(getResponse(stringResponse));
                        // The cache is cleared only after the callback returns normally; if
                        // conversion or the callback throws, onError runs instead. The queue is
                        // set here, since a response arrives only after run() created it.
                        MultipartBaseRequest.requestQueue.getCache().clear();
                    } catch (Exception e) {
                        callback.onError(MultipartBaseRequest.this.context, e);
                    }
                }
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError exception)
            {
                if (callback != null) {
                    callback.onError(MultipartBaseRequest.this.context, exception);
                }
            }
        };
        multipartEntity = new MultipartEntity();
        // paramsValues[0] must be a File, else the cast throws from the constructor. It becomes
        // the part named paramsNames[0], and the file is read only when Volley asks for the body.
        multipartEntity.addPart(paramsNames[0], new FileBody((File) paramsValues[0]));
        multipartRequest = new MultipartRequest(url, onError, onResponse, multipartEntity);
        // 25 s timeout, up to five retries and a backoff multiplier of 1.0, so a slow upload can
        // go through several timeouts before the error listener fires.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 5, 1.0f));
    }

    protected String getBaseUrl()
    {
        return BASE_URL;
    }

    protected String adaptResponse(String stringResponse) throws Exception
    {
        return stringResponse;
    }

    /**
     * Adds empty text parts named "photos" and "products" unless the matching flag says the key is
     * already present.
     */
    private void checkKeys()
    {
        if(!shopPhotoKeyAdded)
        {
            try
            {
                multipartEntity.addPart("photos", new StringBody(""));
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        if(!productsKeyAdded)
        {
            try
            {
                multipartEntity.addPart("products", new StringBody(""));
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same conversion as BaseRequest.getResponse, with an extra JSONObject branch; T must likewise
     * be fixed by a direct subclass.
     */
    @SuppressWarnings("unchecked")
    private T getResponse(String stringResponse) throws Exception
    {
        String adaptedResponse = adaptResponse(stringResponse);
        T response = (T) adaptedResponse;
        Type parameterType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (isTypeOfClass(parameterType, Void.class)) {
            response = null;
        } else if (isTypeOfClass(parameterType, byte[].class)) {
            response = (T) adaptedResponse.getBytes("ISO-8859-1");
        } else if (!isTypeOfClass(parameterType, String.class)) {
            if (isTypeOfClass(parameterType, JSONObject.class)) {
                response = (T) new JSONObject(adaptedResponse);
            } else {
                response = new Gson().fromJson(adaptedResponse, parameterType);
            }
        }
        return response;
    }

    // Compares type names; also matches array descriptors such as "[B" against "byte[]"
    private boolean isTypeOfClass(Type type, Class<?> clazz)
    {
        String typeString = type.toString().replace("class ", "");
        String classString = clazz.toString().replace("class ", "");
        return typeString.equals(classString) ||
                classString.matches("\\[.") && typeString.endsWith("[]") && typeString.charAt(0) == classString.toLowerCase().charAt(1);
    }

    public MultipartBaseRequest<T>.MultipartRequest multipartRequest;

    private class MultipartRequest extends Request<String>
    {
        private final Response.Listener<String> listener;
        private MultipartEntity entity;

        public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, MultipartEntity entity)
        {
            super(Method.POST, url, errorListener);
            this.listener = listener;
            this.entity = entity;

        }

        @Override
        public String getBodyContentType()
        {
            // Taken from the entity so that the boundary in the header matches the one getBody
            // writes.
            return entity.getContentType().getValue();
        }

        @Override
        public byte[] getBody() throws AuthFailureError
        {
            // The entity is written afresh each time Volley asks for the body, so a file part is
            // read again on each call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                entity.writeTo(bos);
            }
            catch(IOException e)
            {
                VolleyLog.e("IOException writing to ByteArrayOutputStream");
                // Volley hands this on to the error listener
                throw new IllegalStateException("The multipart body cannot be written", e);
            }
            byte[] out = new byte[0];
            try
            {
                out = bos.toByteArray();

            }
            catch(Exception e)
            {
                // If copying the bytes out throws, a dialog is shown on the stored context and an
                // empty body is returned.
                new AlertDialog.Builder(context).setMessage("Request size too big.").setPositiveButton("OK", null).show();
            }

            return out;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response)
        {
            Response respo;
            try {
                // Decodes with the charset named in the response headers and keeps Volley's cache
                // headers. If that charset is unsupported, a success carrying a fixed text is
                // delivered instead and goes through getResponse.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                respo=Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                respo=Response.success("Error in try catch",getCacheEntry());
            }
            return respo;

        }

        @Override
        protected void deliverResponse(String response) {
            // Volley calls this on its delivery thread, and it hands the text to the listener
            // built in the constructor.
            listener.onResponse(response);
        }

    }

    public void setTag(Object tag) {
        multipartRequest.setTag(tag);
    }

    public void cancel() {
        multipartRequest.cancel();
    }

    @Override
    public void run() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(multipartRequest);
    }

    public static abstract class Callback<T> {
        public abstract void onResponse(T response);

        /**
         * Only prints a message; no dialog is shown. The checks run in order and a later match
         * overwrites an earlier one. NoConnectionError, a Volley NetworkError subclass, gets the
         * same text either way, and an exception of none of these types prints null.
         */
        public void onError(Context context, Exception exception) {
            String error = null;
            if (exception instanceof NetworkError) {
                error = "No internet Access, Check your internet connection.";
            }
            if (exception instanceof AuthFailureError) {
                error = "Authentication Failure";
            }
            if (exception instanceof ParseError) {
                error = "Parsing error";
            }
            if(exception instanceof NoConnectionError){
                error = "No internet Access, Check your internet connection.";
            }
            if(exception instanceof TimeoutError)
            {
                error="Request timed out, Please try again later.";
            }
            System.out.println("---ERROR = "+error);
        }

    }

    private void addFilePart(String partIndex, File file) {
        if (file.getPath().startsWith("content")) {
            Uri uri = Uri.parse(file.getPath().replace(":", ":/"));
            try {
                InputStream is = context.getContentResolver().openInputStream(uri);
                multipartEntity.addPart(partIndex + "[file]", new InputStreamBody(is, "idk"));
                multipartEntity.addPart(partIndex + "[rotation]", new StringBody("0"));


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("Multipart", "Input Stream Exception:"+e.getMessage());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Does nothing when no request has run yet, since the null queue's NullPointerException is
     * caught.
     */
    public static void cancelAll(Object tag)
    {
        try
        {
            requestQueue.cancelAll(tag);
        }
        catch(NullPointerException e)
        {
        }
    }

    public static void cancelAll(RequestQueue.RequestFilter filter)
    {
        try
        {
            requestQueue.cancelAll(filter);
        }
        catch(NullPointerException e)
        {
        }
    }

}
