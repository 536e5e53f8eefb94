/*
 * Sends one device report to the server: the model, the OS release and ANDROID_ID, together with
 * the saved user id and token. The server's answer is only written to the debug log. The session
 * comes from SharedPreferencesManager, so the report carries whichever user signed in last.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.garvitia.android.common.ILog;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.manager.net.RequestFactory.MOkHttpListener;

public class LogManager
{
	private final String TAG = "Indo.LM";

	/**
	 * Created on the first getInstance call and kept from then on.
	 */
	private static LogManager mSingletonInstance = null;

	private LogManager()
	{
	}

	public static LogManager getInstance()
	{
		if (mSingletonInstance == null)
			mSingletonInstance = new LogManager();

		return mSingletonInstance;
	}

	/**
	 * Reports the device of the last user to the server; the answer is only logged.
	 */
	public void doLogDeviceUpdate(Activity aActivity)
	{
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(aActivity);
		String androidId = Settings.Secure.getString(aActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

		RequestFactory.getInstance(aActivity).postDeviceUpdateRequest(prefs.getLastUserId(), prefs.getLastToken(), Build.MODEL, Build.VERSION.RELEASE, androidId, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				// Runs on the main thread. After a failed call the body is empty, so the log shows
				// only status 0.
				ILog.d(TAG, "OnComplete - doLogDeviceUpdate: " + aStatusCode + " " + new String(aResponse));
			}
		});
	}
}
