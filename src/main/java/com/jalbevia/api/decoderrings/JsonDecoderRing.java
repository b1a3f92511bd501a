/*
 * Reads a response entity as text and parses it into a JSONObject. A null entity, a read error or
 * invalid JSON yields null, and failures are logged.
 */
package com.jalbevia.api.decoderrings;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsonDecoderRing extends DecoderRing
{
	@Override
	public Object decodeEntity(HttpEntity entity)
	{
		JSONObject result = null;
		
		try
		{
			if(entity != null)
			{
				String jsonString = EntityUtils.toString(entity);
			    result = new JSONObject(jsonString);
			}
		}
		catch(Exception e)
		{
			Log.e("clientplz", "JsonDecoderRing", e);
		}
		
		return result;
	}
}
