/*
 * Reads the game_id string resource through the given context.
 */
package com.garvitia.android.common;

import android.content.Context;

import com.garvitia.android.R;

public class StringResourceReader
{
	public static String getGameId(Context aContext)
	{
		return aContext.getString(R.string.game_id);
	}
}
