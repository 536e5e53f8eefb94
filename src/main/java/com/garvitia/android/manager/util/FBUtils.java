/*
 * Runs the Facebook sign-in as an activity started for a result, keeping the listener in a static
 * field between the two calls. doLogin must run first, and the activity's result must reach
 * onActivityResult for the listener to be called. The listener is cleared before it is called, so
 * each doLogin gets at most one answer.
 */
package com.garvitia.android.manager.util;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.StandInLoginActivity;

public class FBUtils
{
	public static final int REQUEST_CODE = 64206;

	private static FBUtilsListener mListener = null;

	public interface FBUtilsListener
	{
		void onFail(int errCode, String errMessage);

		void onLoginComplete(String accessToken, String id, String email, String name, String gender, String birthdate, String location);
	}

	/**
	 * Starts the Facebook sign-in for a result; it comes back through onActivityResult.
	 */
	public static void doLogin(Activity aActivity, FBUtilsListener aListener)
	{
		mListener = aListener;
		aActivity.startActivityForResult(new Intent(aActivity, StandInLoginActivity.class), REQUEST_CODE);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with another request code, or with no login pending, are ignored, so every
		// result can be forwarded here.
		if (requestCode != REQUEST_CODE || mListener == null)
			return;

		FBUtilsListener listener = mListener;
		mListener = null;
		String id = data == null ? null : data.getStringExtra(StandInLoginActivity.EXTRA_ID);
		// A cancelled screen, a missing result intent and an empty id all count as failure with
		// code -1.
		if (resultCode != Activity.RESULT_OK || id == null || id.isEmpty())
		{
			listener.onFail(-1, "Facebook login cancelled");
			return;
		}
		// Gender, birthdate and location are always passed as null.
		listener.onLoginComplete(data.getStringExtra(StandInLoginActivity.EXTRA_ACCESS_TOKEN), id, data.getStringExtra(StandInLoginActivity.EXTRA_EMAIL),
				data.getStringExtra(StandInLoginActivity.EXTRA_NAME), null, null, null);
	}
}
