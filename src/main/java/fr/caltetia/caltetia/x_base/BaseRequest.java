/*
 * Builds and sends HTTP requests through Volley, turning a method, an endpoint, named parameters
 * and an optional body object into one prepared request. It converts the string reply to the type
 * argument T. The constructor chooses the layout. GET puts parameters in the query string. A write
 * without a body object sends them as a form, or as multipart when any value is a File. A body
 * object goes out as raw bytes, text or Gson JSON, with the parameters in the query. Nothing is
 * sent until run() adds the request to a queue shared by all instances, and results and failures,
 * conversion errors included, reach the Callback.
 */
package fr.caltetia.caltetia.x_base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class BaseRequest<T> implements Runnable
{
	public static final String BASE_URL = "http://api.example/code/";
	protected Context context;
	/**
	 * Created by the first run() from that call's context and then shared by every instance; it
	 * stays null until then.
	 */
	private static RequestQueue requestQueue;

	public BaseRequest(Context context, final String endpoint, final Callback<T> callback)
	{
		this(context, Request.Method.GET, endpoint, null, null, null, callback);
	}

	public BaseRequest(Context context, final String endpoint, String[] paramsNames, Object[] paramsValues, final Callback<T> callback)
	{
		this(context, Request.Method.GET, endpoint, paramsNames, paramsValues, null, callback);
	}

	public BaseRequest(Context context, final String endpoint, Object requestData, final Callback<T> callback)
	{
		this(context, Request.Method.POST, endpoint, null, null, requestData, callback);
	}

	public BaseRequest(Context context, final String endpoint, String[] paramsNames, Object[] paramsValues, Object requestData, final Callback<T> callback)
	{
		this(context, Request.Method.POST, endpoint, paramsNames, paramsValues, requestData, callback);
	}

	public BaseRequest(Context context, int method, final String endpoint, String[] paramsNames, Object[] paramsValues, final Callback<T> callback)
	{
		this(context, method, endpoint, paramsNames, paramsValues, null, callback);
	}

	public BaseRequest(Context context, int method, final String endpoint, Object requestData, final Callback<T> callback)
	{
		this(context, method, endpoint, null, null, requestData, callback);
	}

	/**
	 * paramsNames and paramsValues are parallel arrays: entry i names value i, so names must be at
	 * least as long as values. Null values are dropped from the query, form and multipart layouts
	 * alike.
	 */
	public BaseRequest(Context context, int method, final String endpoint, String[] paramsNames, Object[] paramsValues, Object requestData, final Callback<T> callback)
	{
		this.context = context;
		String url;
		String bodyContentType = null;
		Object bodyData = null;
		if(method == Request.Method.GET)
		{
			url = getUrlWithParams(endpoint, paramsNames, paramsValues);
		}
		else if(requestData == null)
		{
			url = getBaseUrl() + endpoint;
			boolean containsFile = false;
			if(paramsValues != null)
			{
				for(Object paramValue : paramsValues)
				{
					if(paramValue instanceof File)
					{
						containsFile = true;
						break;
					}
				}
			}
			// One File among the values switches the whole parameter set to multipart, with the
			// other values sent as text parts; the files are read into memory here, at
			// construction.
			if(containsFile)
			{
				Pair<String, byte[]> contentTypeAndRawBodyMultipart = getContentTypeAndRawBodyMultipart(paramsNames, paramsValues);
				bodyContentType = contentTypeAndRawBodyMultipart.first;
				bodyData = contentTypeAndRawBodyMultipart.second;
			}
			else
			{
				bodyData = getParamsForBody(paramsNames, paramsValues);
			}
		}
		else
		{
			// With a body object, the parameters move to the query string so that the body holds
			// only the serialized object.
			url = getUrlWithParams(endpoint, paramsNames, paramsValues);
			Pair<String, byte[]> contentTypeAndRawBodyObject = getContentTypeAndRawBodyObject(requestData);
			bodyContentType = contentTypeAndRawBodyObject.first;
			bodyData = contentTypeAndRawBodyObject.second;
		}
		Response.Listener<String> onResponse = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String stringResponse)
			{
				if(callback != null)
				{
					// Conversion errors from getResponse and exceptions thrown by
					// callback.onResponse itself both end up in callback.onError.
					try
					{
						callback.onResponse(getResponse(stringResponse));
					}
					catch(Exception e)
					{
						callback.onError(BaseRequest.this.context, e);
					}
				}
			}
		};
		Response.ErrorListener onError = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError exception)
			{
				if(callback != null)
				{
					callback.onError(BaseRequest.this.context, exception);
				}
			}
		};
		Log.d(getClass().getCanonicalName(), url);
		// setTag, cancel and run all act on this one Volley request.
		volleyRequest = new VolleyRequest(method, url, bodyContentType, bodyData, onResponse, onError);
		volleyRequest.setRetryPolicy(getRetryPolicy());
	}

	/**
	 * Called from the constructor before subclass fields are assigned, so an override must not
	 * depend on them, as DownloadRequest's empty string does not.
	 */
	protected String getBaseUrl()
	{
		return BASE_URL;
	}

	/**
	 * Names are inserted as given and non-null values are URL-encoded as UTF-8: names {"id","q"}
	 * with values {5, "a b"} on endpoint "users" give BASE_URL + "users?id=5&q=a+b".
	 */
	private String getUrlWithParams(String endpoint, String[] paramsNames, Object[] paramsValues)
	{
		String paramsString = "";
		for(int i = 0; paramsValues != null && i < paramsValues.length; i++)
		{
			Object paramValue = paramsValues[i];
			try
			{
				if(paramValue != null)
				{
					paramsString += (paramsString.length() == 0 ? "?" : "&") + paramsNames[i] + "=" + URLEncoder.encode(paramsValues[i].toString(), "UTF-8");
				}
			}
			catch(UnsupportedEncodingException e){}
		}
		return getBaseUrl() + endpoint + paramsString;
	}

	/**
	 * Returns null when there are no values, which leaves StringRequest's own getParams in use;
	 * otherwise it maps each name to the toString() of its non-null value.
	 */
	private HashMap<String, String> getParamsForBody(String[] paramsNames, Object[] paramsValues)
	{
		HashMap<String, String> params;
		if(paramsValues == null)
		{
			params = null;
		}
		else
		{
			params = new HashMap<String, String>();
			for(int i = 0; i < paramsValues.length; i++)
			{
				if(paramsValues[i] != null)
				{
					params.put(paramsNames[i], paramsValues[i].toString());
				}
			}
		}
		return params;
	}

	/**
	 * A byte[] is sent unchanged as octet-stream, a String as text/plain in the platform default
	 * charset, and any other object as Gson JSON bytes in that same charset.
	 */
	private Pair<String, byte[]> getContentTypeAndRawBodyObject(Object requestData)
	{
		return requestData instanceof byte[] ? new Pair<String, byte[]>("application/octet-stream", (byte[])requestData)
				: requestData instanceof String ? new Pair<String, byte[]>("text/plain", requestData.toString().getBytes())
				: new Pair<String, byte[]>("application/json", new Gson().toJson(requestData).getBytes());
	}

	/**
	 * The content type comes from the entity so that it carries the generated boundary the body
	 * bytes use; a value whose text part cannot be created is left out.
	 */
	private Pair<String, byte[]> getContentTypeAndRawBodyMultipart(String[] paramsNames, Object[] paramsValues)
	{
		MultipartEntity multipartEntity = new MultipartEntity();
		for(int i = 0; i < paramsValues.length; i++)
		{
			if(paramsValues[i] != null)
			{
				if(paramsValues[i] instanceof File)
				{
					multipartEntity.addPart(paramsNames[i], new FileBody((File)paramsValues[i]));
				}
				else
				{
					try
					{
						multipartEntity.addPart(paramsNames[i], new StringBody(paramsValues[i].toString()));
					}
					catch(UnsupportedEncodingException e)
					{
					}
				}
			}
		}
		String contentType = multipartEntity.getContentType().getValue();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			multipartEntity.writeTo(baos);
		}
		catch(IOException e)
		{
			// This unchecked exception leaves the constructor, so no request is built when a file
			// cannot be read.
			throw new IllegalArgumentException("A file of the multipart body cannot be read", e);
		}
		return new Pair<String, byte[]>(contentType, baos.toByteArray());
	}

	/**
	 * T is read from the generic superclass, so this works only in a class that directly extends
	 * BaseRequest with a concrete type argument, as DownloadRequest does with byte[]; otherwise
	 * the cast throws and onError receives it. Void gives null, String gives the adapted text,
	 * byte[] gives its bytes, and Gson parses any other type.
	 */
	@SuppressWarnings("unchecked")
	private T getResponse(String stringResponse) throws Exception
	{
		String adaptedResponse = adaptResponse(stringResponse);
		T response = (T)adaptedResponse;
		Type parameterType = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		if(isTypeOfClass(parameterType, Void.class))
		{
			response = null;
		}
		else if(isTypeOfClass(parameterType, byte[].class))
		{
			// ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so the text
			// turns back into bytes one for one.
			response = (T)adaptedResponse.getBytes("ISO-8859-1");
		}
		else if(!isTypeOfClass(parameterType, String.class))
		{
			response = new Gson().fromJson(adaptedResponse, parameterType);
		}
		return response;
	}

	protected String adaptResponse(String stringResponse) throws Exception
	{
		return stringResponse;
	}

	// Compares type names; also matches array descriptors such as "[B" against "byte[]"
	private boolean isTypeOfClass(Type type, Class<?> clazz)
	{
		// For byte[].class, classString is "[B", which matches "\\[."; a type printed as "byte[]"
		// then matches because its first char 'b' equals the lower-cased 'B'.
		String typeString = type.toString().replace("class ", "");
		String classString = clazz.toString().replace("class ", "");
		return typeString.equals(classString) ||
				classString.matches("\\[.") && typeString.endsWith("[]") && typeString.charAt(0) == classString.toLowerCase().charAt(1);
	}

	/**
	 * A 2500 ms timeout, one retry and a backoff multiplier of 1. It is read inside the
	 * constructor, so an override must not rely on subclass fields.
	 */
	protected RetryPolicy getRetryPolicy()
	{
		return new DefaultRetryPolicy(2500, 1, 1);
	}

	public BaseRequest<T>.VolleyRequest volleyRequest;

	/**
	 * Carries either form parameters or raw bytes, chosen by the type of bodyData. Each override
	 * falls back to StringRequest when its field is null, so a GET, which has neither, sends no
	 * body.
	 */
	private class VolleyRequest extends StringRequest
	{
		private String bodyContentType;
		private HashMap<String, String> paramsForBody;
		private byte[] rawBody;

		@SuppressWarnings("unchecked")
		private VolleyRequest(int method, String url, String bodyContentType, Object bodyData, Response.Listener<String> onResponse, Response.ErrorListener onError)
		{
			super(method, url, onResponse, onError);
			this.bodyContentType = bodyContentType;
			if(bodyData instanceof HashMap)
			{
				paramsForBody = (HashMap<String, String>)bodyData;
			}
			else if(bodyData instanceof byte[])
			{
				rawBody = (byte[])bodyData;
			}
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError
		{
			// A non-null map lets Volley's default getBody encode it as a URL-encoded form.
			return paramsForBody != null ? paramsForBody : super.getParams();
		}

		@Override
		public String getBodyContentType()
		{
			return bodyContentType != null ? bodyContentType : super.getBodyContentType();
		}

		@Override
		public byte[] getBody() throws AuthFailureError
		{
			return rawBody != null ? rawBody : super.getBody();
		}
	}

	public void setTag(Object tag)
	{
		volleyRequest.setTag(tag);
	}

	public void cancel()
	{
		volleyRequest.cancel();
	}

	@Override
	public void run()
	{
		// The first run creates the queue with this request's context, and later calls reuse it.
		if(requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(context);
		}
		requestQueue.add(volleyRequest);
	}

	/**
	 * Before any run the queue is null; the NullPointerException is caught, so the call then does
	 * nothing.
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

	public static abstract class Callback<T>
	{
		public abstract void onResponse(T response);

		public void onError(Context context, Exception exception)
		{
			// By default the message is shown in a dialog only when the context is an Activity
			// that is not finishing; otherwise the error is dropped unless a subclass overrides
			// this.
			if(context instanceof Activity && !((Activity)context).isFinishing())
			{
				new AlertDialog.Builder(context).setMessage(exception.getMessage()).setPositiveButton("OK", null).show();
			}
		}
	}
}
