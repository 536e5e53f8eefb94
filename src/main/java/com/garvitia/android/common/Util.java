/*
 * Decides whether an HTTP answer can be used. null means usable; otherwise the localized
 * connection_failed text is returned for display.
 */
package com.garvitia.android.common;

import android.content.Context;

import com.garvitia.android.R;

public class Util
{
	/**
	 * Null when the server answered (HTTP 200 with a body), else the text of connection_failed.
	 */
	public static String validateResponse(Context aContext, int aStatusCode, byte[] aResponse)
	{
		// Status 0 with an empty body, which RequestFactory gives on failure, fails this test.
		if (aStatusCode == 200 && aResponse != null && aResponse.length > 0)
			return null;

		return aContext.getString(R.string.connection_failed);
	}
}
