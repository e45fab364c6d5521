/*
 * Keeps single values under string keys in the app's default shared preferences for subclasses to
 * read and write; write picks the typed put from the value's class and read hands back whatever
 * was stored.
 */
package fr.caltetia.caltetia.x_base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BaseDao
{
	public enum StorageMethod
	{
		SharedPreferences
	}

	protected Context context;

	public BaseDao(Context context)
	{
		this.context = context;
	}

	protected Object read(StorageMethod storageMethod, String key)
	{
		return getSharedPreferences().getAll().get(key);
	}

	protected void write(StorageMethod storageMethod, Object value, String key)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// A null value removes the key, so a later read gives null.
		if(value == null)
		{
			editor.remove(key);
		}
		else if(value instanceof Integer)
		{
			editor.putInt(key, (Integer)value);
		}
		else if(value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean)value);
		}
		else
		{
			editor.putString(key, value.toString());
		}
		editor.commit();
	}

	private SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
