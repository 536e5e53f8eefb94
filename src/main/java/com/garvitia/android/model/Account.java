/*
 * An account as the server sends it, filled by Gson from JSON fields of the same names; only the
 * password can change after parsing. The token is the session value that SharedPreferencesManager
 * saves and that later requests send.
 */
package com.garvitia.android.model;

public class Account
{
	private String id;
	private String username;
	private String password;
	private String token;
	private boolean playNow;
	private boolean boundGarvitia;
	private boolean boundFacebook;
	private boolean boundGoogle;

	public String getId()
	{
		return id;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String aPassword)
	{
		password = aPassword;
	}

	public String getToken()
	{
		return token;
	}

	public boolean isPlayNow()
	{
		return playNow;
	}

	public boolean isBoundGarvitia()
	{
		return boundGarvitia;
	}

	public boolean isBoundFacebook()
	{
		return boundFacebook;
	}

	public boolean isBoundGoogle()
	{
		return boundGoogle;
	}
}
