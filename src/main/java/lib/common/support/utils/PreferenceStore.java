/*
 * Caches one wrapper per preferences file name and forwards typed reads and writes to
 * SharedPreferences. getInstance resolves the context and file name, fetches the SharedPreferences
 * object and reuses the cached wrapper only while that wrapper holds the same object. Writes use
 * apply. The static map is guarded by the static synchronized getInstance.
 */
package lib.common.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvinia.app.framework.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One store per SharedPreferences file. A null context falls back to the application context.
 * Change listeners are held here as well, because SharedPreferences keeps them only weakly.
 */
public class PreferenceStore
{
	/**
	 * Keyed by file name; an entry is only ever replaced here, never removed.
	 */
	private static final HashMap<String, PreferenceStore> stores = new HashMap<>();

	private final SharedPreferences preferences;
	private final ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

	private PreferenceStore(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}

	public static PreferenceStore getInstance(Context context)
	{
		// A null file name selects the package default file.
		return getInstance(context, null);
	}

	public static synchronized PreferenceStore getInstance(Context context, String fileName)
	{
		// AppContext is null until the Application has been created, so callers passing null need
		// the application created first or getPackageName fails.
		if (context == null)
		{
			context = AppContext.getContext();
		}
		if (fileName == null)
		{
			// For example, package p gives the file p_preferences.
			fileName = context.getPackageName() + "_preferences";
		}
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		PreferenceStore store = stores.get(fileName);
		// A new preferences object for the same file (a new application) gets a new store.
		if (store == null || store.preferences != preferences)
		{
			store = new PreferenceStore(preferences);
			stores.put(fileName, store);
		}
		return store;
	}

	public boolean contains(String key)
	{
		return preferences.contains(key);
	}

	public int getInt(String key, int defValue)
	{
		return preferences.getInt(key, defValue);
	}

	public void putInt(String key, int value)
	{
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after this sees the new value.
		preferences.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long defValue)
	{
		return preferences.getLong(key, defValue);
	}

	public void putLong(String key, long value)
	{
		preferences.edit().putLong(key, value).apply();
	}

	public float getFloat(String key, float defValue)
	{
		return preferences.getFloat(key, defValue);
	}

	public void putFloat(String key, float value)
	{
		preferences.edit().putFloat(key, value).apply();
	}

	public String getString(String key, String defValue)
	{
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value)
	{
		preferences.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value)
	{
		preferences.edit().putBoolean(key, value).apply();
	}

	/**
	 * Keeping the listener in this store, which the static map holds, stops it from being
	 * collected while the store stays cached.
	 */
	public synchronized void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		listeners.add(listener);
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}
}
