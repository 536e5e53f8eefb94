/*
 * Runs the Google sign-in through one shared GGUtils instance that holds the pending listener
 * between doLogin and onActivityResult. The activity's result must be forwarded to
 * onActivityResult for the listener to be called at all. The listener is cleared before it is
 * called, so a second result with the same code finds none and is dropped.
 */
package com.garvitia.android.manager.util;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;

public class GGUtils
{
	public static final int REQUEST_CODE = 9001;

	private static GGUtils mSingletonInstance = null;

	/**
	 * Set by doLogin. Calling doLogin again before a result replaces it, so only the latest caller
	 * hears back.
	 */
	private GGUtilsListener mListener = null;

	public interface GGUtilsListener
	{
		void onFail(int errCode, String errMessage);

		void onLoginComplete(String accessToken, String id, String email, String name);
	}

	private GGUtils()
	{
	}

	public static GGUtils getInstance(Activity aActivity)
	{
		if (mSingletonInstance == null)
			mSingletonInstance = new GGUtils();

		return mSingletonInstance;
	}

	/**
	 * Starts the Google sign-in for a result; it comes back through onActivityResult.
	 */
	public void doLogin(Activity aActivity, GGUtilsListener aListener)
	{
		mListener = aListener;
		aActivity.startActivityForResult(new Intent(aActivity, StandInSignInActivity.class), REQUEST_CODE);
	}

	/**
	 * The sign-in keeps no connection between calls, so there is nothing to open here.
	 */
	public void onStart()
	{
	}

	/**
	 * Nothing to close: see onStart.
	 */
	public void onStop()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CODE || mListener == null)
			return;

		GGUtilsListener listener = mListener;
		mListener = null;
		String id = data == null ? null : data.getStringExtra(StandInSignInActivity.EXTRA_ID);
		// Failure covers a cancelled screen, a missing result intent and an empty id, all reported
		// with code -1 and a fixed message.
		if (resultCode != Activity.RESULT_OK || id == null || id.isEmpty())
		{
			listener.onFail(-1, "Google login cancelled");
			return;
		}
		listener.onLoginComplete(data.getStringExtra(StandInSignInActivity.EXTRA_ACCESS_TOKEN), id, data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL),
				data.getStringExtra(StandInSignInActivity.EXTRA_NAME));
	}
}
