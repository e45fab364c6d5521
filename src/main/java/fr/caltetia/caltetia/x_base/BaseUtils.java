/*
 * Static helpers that read a drawable's pixel size, size a view from it, and copy a file.
 */
package fr.caltetia.caltetia.x_base;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BaseUtils
{
	public static Pair<Integer, Integer> getDrawableResDimens(Context context, int drawableRes)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so no bitmap is allocated and just outWidth and outHeight
		// are filled.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
		return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
	}

	public static Pair<Integer, Integer> setViewDimensFromDrawableRes(View view, int drawableRes, boolean width, boolean height)
	{
		Pair<Integer, Integer> drawableDimens = getDrawableResDimens(view.getContext(), drawableRes);
		// The view must already have layout params; a false flag keeps that side's current value.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = width ? drawableDimens.first : lp.width;
		lp.height = height ? drawableDimens.second : lp.height;
		view.setLayoutParams(lp);
		return drawableDimens;
	}

	public static boolean copyFile(File source, File destination)
	{
		boolean success = false;
		try(FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(destination))
		{
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1. True is returned only when the loop
			// finished; any exception is printed and yields false.
			while((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			success = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}
}
