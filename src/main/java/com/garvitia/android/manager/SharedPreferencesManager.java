/*
 * Keeps the last signed-in user's id, token, credentials and flags in one private preferences file
 * so a later launch can resume the session. setLastAccount writes every field of an Account in one
 * edit, while each single setter changes one key. Getters return null or false for keys never
 * written. The play-now id and token sit under keys of their own, which a later non-guest account
 * leaves untouched.
 */
package com.garvitia.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvitia.android.model.Account;

public class SharedPreferencesManager
{
	/**
	 * Every instance opens this same file, so all instances see one set of values.
	 */
	private static final String PREFS_NAME = "garvitia";
	private static final String LAST_USER_ID = "last_user_id";
	private static final String LAST_USERNAME = "last_username";
	private static final String LAST_PASSWORD = "last_password";
	private static final String LAST_TOKEN = "last_token";
	private static final String LAST_IS_PLAY_NOW = "last_is_play_now";
	private static final String LAST_PLAY_NOW_USER_ID = "last_play_now_user_id";
	private static final String LAST_PLAY_NOW_TOKEN = "last_play_now_token";
	private static final String LAST_BOUND_GARVITIA = "last_bound_garvitia";
	private static final String LAST_BOUND_FACEBOOK = "last_bound_facebook";
	private static final String LAST_BOUND_GOOGLE = "last_bound_google";

	private final SharedPreferences mPreferences;

	private SharedPreferencesManager(Context aContext)
	{
		mPreferences = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The preferences are cached by the context, so each call only wraps them.
	 */
	public static SharedPreferencesManager getInstance(Context aContext)
	{
		// Builds a new wrapper on every call. Callers may keep one or ask again, because all of
		// them read the same file.
		return new SharedPreferencesManager(aContext);
	}

	/**
	 * Stores the account as the last user; a play-now guest is also kept as the last play-now user.
	 */
	public void setLastAccount(Account aAccount)
	{
		// A single editor with one apply, so the new id, token and flags replace the old ones
		// together.
		SharedPreferences.Editor editor = mPreferences.edit()
				.putString(LAST_USER_ID, aAccount.getId())
				.putString(LAST_USERNAME, aAccount.getUsername())
				.putString(LAST_PASSWORD, aAccount.getPassword())
				.putString(LAST_TOKEN, aAccount.getToken())
				.putBoolean(LAST_IS_PLAY_NOW, aAccount.isPlayNow())
				.putBoolean(LAST_BOUND_GARVITIA, aAccount.isBoundGarvitia())
				.putBoolean(LAST_BOUND_FACEBOOK, aAccount.isBoundFacebook())
				.putBoolean(LAST_BOUND_GOOGLE, aAccount.isBoundGoogle());
		// Only guest accounts write the play-now keys. Storing any other account leaves the last
		// guest's id and token in place.
		if (aAccount.isPlayNow())
		{
			editor.putString(LAST_PLAY_NOW_USER_ID, aAccount.getId()).putString(LAST_PLAY_NOW_TOKEN, aAccount.getToken());
		}
		// apply updates memory at once and writes to disk in the background, so a getter called
		// right afterwards already sees the new values.
		editor.apply();
	}

	public String getLastUserId()
	{
		// Stays null until an account or user id has been stored.
		return mPreferences.getString(LAST_USER_ID, null);
	}

	public void setLastUserId(String aUserId)
	{
		mPreferences.edit().putString(LAST_USER_ID, aUserId).apply();
	}

	public String getLastUsername()
	{
		return mPreferences.getString(LAST_USERNAME, null);
	}

	public void setLastUsername(String aUsername)
	{
		mPreferences.edit().putString(LAST_USERNAME, aUsername).apply();
	}

	public void setLastPassword(String aPassword)
	{
		mPreferences.edit().putString(LAST_PASSWORD, aPassword).apply();
	}

	public String getLastToken()
	{
		// Null before any sign-in; Garvitia.login then skips the saved-session check.
		return mPreferences.getString(LAST_TOKEN, null);
	}

	public void setLastToken(String aToken)
	{
		mPreferences.edit().putString(LAST_TOKEN, aToken).apply();
	}

	public boolean isLastUserPlayNow()
	{
		// False when the flag was never stored.
		return mPreferences.getBoolean(LAST_IS_PLAY_NOW, false);
	}

	public void setLastUserIsPlayNow(boolean aPlayNow)
	{
		mPreferences.edit().putBoolean(LAST_IS_PLAY_NOW, aPlayNow).apply();
	}

	public String getLastPlayNowUserId()
	{
		return mPreferences.getString(LAST_PLAY_NOW_USER_ID, null);
	}

	public String getLastPlayNowToken()
	{
		return mPreferences.getString(LAST_PLAY_NOW_TOKEN, null);
	}

	public void setLastUserIsBoundWithGarvitia(boolean aBound)
	{
		mPreferences.edit().putBoolean(LAST_BOUND_GARVITIA, aBound).apply();
	}

	public void setLastUserIsBoundWithFacebook(boolean aBound)
	{
		mPreferences.edit().putBoolean(LAST_BOUND_FACEBOOK, aBound).apply();
	}

	public void setLastUserIsBoundWithGoogle(boolean aBound)
	{
		mPreferences.edit().putBoolean(LAST_BOUND_GOOGLE, aBound).apply();
	}
}
