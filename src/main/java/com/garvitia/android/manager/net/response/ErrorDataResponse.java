/*
 * The error part of a server answer as Gson fills it: just a message.
 */
package com.garvitia.android.manager.net.response;

public class ErrorDataResponse
{
	private String message;

	public String getMessage()
	{
		return message;
	}
}
