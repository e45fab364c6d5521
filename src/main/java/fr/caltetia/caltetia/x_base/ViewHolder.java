/*
 * Looks up views by id under one root view, with a cast helper for a WebView.
 */
package fr.caltetia.caltetia.x_base;

import android.view.View;
import android.webkit.WebView;

public class ViewHolder
{
	private View root;

	public ViewHolder(View root)
	{
		this.root = root;
	}

	public View get(int id)
	{
		return root.findViewById(id);
	}

	public WebView getWebView(int id)
	{
		return (WebView)get(id);
	}
}
