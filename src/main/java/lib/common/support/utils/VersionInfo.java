package lib.common.support.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A version record stored as JSON. parse gives null for a missing or unreadable record.
 */
public class VersionInfo
{
	private static final Gson gson = new Gson();

	public int versionCode;
	public String versionName;
	public String osVersion;
	public String channel;

	public static VersionInfo parse(String text)
	{
		if (text == null || text.isEmpty())
		{
			return null;
		}
		try
		{
			return gson.fromJson(text, VersionInfo.class);
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}

	@Override
	public String toString()
	{
		return gson.toJson(this);
	}
}
