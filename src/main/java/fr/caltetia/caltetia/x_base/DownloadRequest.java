/*
 * Downloads a file by GET from a full URL, writes the bytes to a local path and reports that path
 * to a String callback. It extends BaseRequest<byte[]> so the reply text is turned back into
 * bytes, and an inner callback writes them and forwards success or failure. The base URL is empty,
 * so fileUrl is used as given. When overwriting is off and the file already exists, run() reports
 * the path at once without any network call.
 */
package fr.caltetia.caltetia.x_base;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DownloadRequest extends BaseRequest<byte[]>
{
	public DownloadRequest(Context context, final String fileUrl, final Callback<String> callback)
	{
		this(context, fileUrl, true, callback);
	}

	public DownloadRequest(Context context, final String fileUrl, boolean overwrite, final Callback<String> callback)
	{
		this(context, fileUrl, new File(context.getExternalFilesDir(null), fileUrl.replaceFirst(".*/", "")).getAbsolutePath(), overwrite, callback);
	}

	public DownloadRequest(final Context context, final String fileUrl, final String filePath, final Callback<String> callback)
	{
		this(context, fileUrl, filePath, true, callback);
	}

	public DownloadRequest(final Context context, final String fileUrl, final String filePath, boolean overwrite, final Callback<String> callback)
	{
		super(context, fileUrl, new Callback<byte[]>()
		{
			@Override
			public void onResponse(byte[] response)
			{
				// The file is replaced, not appended. The caller gets the path only after the
				// bytes are written, and a write failure goes to its onError.
				try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath)))
				{
					bos.write(response, 0, response.length);
					bos.flush();
					bos.close();
					callback.onResponse(filePath);
				}
				catch(Exception e)
				{
					callback.onError(context, e);
				}
			}

			@Override
			public void onError(Context context, Exception exception)
			{
				callback.onError(context, exception);
			}
		});
		// These are assigned after super returns, so run() can use them but nothing the base
		// constructor calls can.
		this.filePath = filePath;
		this.overwrite = overwrite;
		this.callback = callback;
	}

	private boolean overwrite;
	private String filePath;
	private Callback<String> callback;

	@Override
	protected String getBaseUrl()
	{
		return "";
	}

	@Override
	public void run()
	{
		if(!overwrite && new File(filePath).exists())
		{
			callback.onResponse(filePath);
		}
		else
		{
			super.run();
		}
	}
}
