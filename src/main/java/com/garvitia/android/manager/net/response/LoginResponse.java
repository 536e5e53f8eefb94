/*
 * Gson fills this from a server answer by matching field names to JSON keys: a status, an optional
 * error with its message, and an account.
 */
package com.garvitia.android.manager.net.response;

import com.garvitia.android.model.Account;

public class LoginResponse
{
	private int status;
	private ErrorDataResponse error;
	private Account account;

	/**
	 * 0 when the server refused the call.
	 */
	public int getStatus()
	{
		return status;
	}

	public ErrorDataResponse getErrorDataResponse()
	{
		return error;
	}

	/**
	 * The account in the answer, or null.
	 */
	public Account toAccount()
	{
		return account;
	}
}
