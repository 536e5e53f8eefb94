/*
 * Reads a UTF-8 JSON body into an object of the given class with Gson. Malformed JSON gives null
 * instead of an exception, and so does an empty body, since Gson returns null for one.
 */
package com.garvitia.android.manager.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

public class ResponseParser
{
	/**
	 * The JSON answer read into aClass, or null when it isn't such JSON.
	 */
	public static <T> T ToResponse(byte[] aResponse, Class<T> aClass)
	{
		try
		{
			return new Gson().fromJson(new String(aResponse, StandardCharsets.UTF_8), aClass);
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}
}
