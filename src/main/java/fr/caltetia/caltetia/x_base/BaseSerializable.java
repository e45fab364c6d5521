/*
 * Base for serializable objects whose key is their runtime class's canonical name.
 */
package fr.caltetia.caltetia.x_base;

import java.io.Serializable;

public class BaseSerializable implements Serializable
{
	private static final long serialVersionUID = 3835097483173645957L;

	public String getKey()
	{
		return getClass().getCanonicalName();
	}
}
