/*
 * Splits an invocation Uri into a category and a command, both taken from the host, and JSON
 * arguments taken from the path. A null Uri leaves all three null.
 */
package com.jalbevia.clientplz.data;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class URLInvocation
{
	private static final String TAG = "URLInvocation";

	private String category;
	private String command;
	private JSONObject args;

	public URLInvocation(Uri uri)
	{
		if (uri == null)
		{
			category = null;
			command = null;
		}
		else
		{
			String host = uri.getHost();
			String path = uri.getPath();

			// The host is split at its first dot only: "a.b.c" gives category "a" and command
			// "b.c", and "b" gives no category and command "b".
			int dotIndex = host.indexOf('.');
			if (dotIndex == -1)
			{
				category = null;
				command = host;
			}
			else
			{
				category = host.substring(0, dotIndex);
				command = host.substring(dotIndex + 1);
			}

			// Text after a leading slash is parsed as a JSON object; JSON that fails to parse is
			// logged and args stays null.
			int slashIndex = path.indexOf('/');
			if (slashIndex == 0)
			{
				String jsonString = path.substring(1);
				if (jsonString.length() > 0)
				{
					try
					{
						args = new JSONObject(jsonString);
					}
					catch (JSONException e)
					{
						Log.e(TAG, "URLInvocation", e);
					}
				}
			}
			else
			{
				args = null;
			}
		}
	}

	public String getCategory()
	{
		return category;
	}

	public String getCommand()
	{
		return command;
	}

	public JSONObject getArgs()
	{
		return args;
	}
}
