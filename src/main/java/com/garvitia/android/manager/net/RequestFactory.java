/*
 * Builds every call to the account server. Each public method names a path and lists its form
 * fields as name/value pairs, and post sends them as a form POST on one shared OkHttp client.
 * Answers arrive asynchronously, and answer moves each one to the main thread, so listeners may
 * touch views and should not block. A failed connection comes back as status 0 with an empty body,
 * which Util.validateResponse treats as a connection failure.
 */
package com.garvitia.android.manager.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garvitia.android.common.ILog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestFactory
{
	/**
	 * The account server's address, used by every request. It names the stand-in server on this
	 * machine (stubs/server/AccountServer).
	 */
	public static final String SERVER_URL = "http://localhost:8765/";
	/**
	 * Built from SERVER_URL, so it changes whenever the base address does.
	 */
	public static final String CAMPAIGN_TRACKING_URL = SERVER_URL + "campaign";

	private static final String TAG = "Indo.RF";

	/**
	 * Created lazily by getInstance and then kept, so every request goes through one client.
	 */
	private static RequestFactory mSingletonInstance = null;

	/**
	 * One client for all requests, so they share its connection pool and dispatcher.
	 */
	private final OkHttpClient mClient = new OkHttpClient();

	/**
	 * Called once per request on the main thread with the HTTP status and the whole body. Status 0
	 * with an empty body means the call failed.
	 */
	public interface MOkHttpListener
	{
		void OnOkComplete(int aStatusCode, byte[] aResponse);
	}

	private RequestFactory()
	{
	}

	public static RequestFactory getInstance(Context aContext)
	{
		if (mSingletonInstance == null)
			mSingletonInstance = new RequestFactory();

		return mSingletonInstance;
	}

	public void postGuestLoginRequest(String aUsername, String aPassword, MOkHttpListener aListener)
	{
		post("login", aListener, "username", aUsername, "password", aPassword);
	}

	public void postRegisterGarvitiaRequest(String aUsername, String aPassword, String aEmail, MOkHttpListener aListener)
	{
		post("register", aListener, "username", aUsername, "password", aPassword, "email", aEmail);
	}

	/**
	 * Passes no fields, so the form body is empty.
	 */
	public void postRegisterPlayNowRequest(MOkHttpListener aListener)
	{
		post("playnow", aListener);
	}

	public void postReadUserDataRequest(String aUserId, String aToken, MOkHttpListener aListener)
	{
		post("user", aListener, "userId", aUserId, "token", aToken);
	}

	public void postChangePasswordRequest(String aUserId, String aToken, String aOldPassword, String aNewPassword, MOkHttpListener aListener)
	{
		post("password", aListener, "userId", aUserId, "token", aToken, "oldPassword", aOldPassword, "newPassword", aNewPassword);
	}

	/**
	 * post drops null arguments, so a partial update sends only the fields that were given.
	 */
	public void postUpdateProfileRequest(String aUserId, String aUsername, String aFullname, String aEmail, String aPhoneNumber, String aGender, String aCity, String aBirthdate,
			String aQuestion, String aQuestionAnswer, MOkHttpListener aListener)
	{
		post("profile", aListener, "userId", aUserId, "username", aUsername, "fullname", aFullname, "email", aEmail, "phoneNumber", aPhoneNumber, "gender", aGender, "city", aCity,
				"birthdate", aBirthdate, "question", aQuestion, "questionAnswer", aQuestionAnswer);
	}

	/**
	 * The Facebook and Google calls send the same four fields to different paths, with providerId
	 * carrying the provider's user id.
	 */
	public void postFacebookLoginRequest(String aId, String aAccessToken, String aName, String aEmail, MOkHttpListener aListener)
	{
		post("facebook", aListener, "providerId", aId, "accessToken", aAccessToken, "name", aName, "email", aEmail);
	}

	public void postGoogleLoginRequest(String aId, String aAccessToken, String aName, String aEmail, MOkHttpListener aListener)
	{
		post("google", aListener, "providerId", aId, "accessToken", aAccessToken, "name", aName, "email", aEmail);
	}

	/**
	 * The bind calls carry the current session's id and token along with the credentials being
	 * added.
	 */
	public void postBindGarvitiaRequest(String aUserId, String aToken, String aUsername, String aPassword, String aEmail, MOkHttpListener aListener)
	{
		post("bind/garvitia", aListener, "userId", aUserId, "token", aToken, "username", aUsername, "password", aPassword, "email", aEmail);
	}

	public void postBindFacebookRequest(String aUserId, String aToken, String aId, String aAccessToken, String aName, String aEmail, MOkHttpListener aListener)
	{
		post("bind/facebook", aListener, "userId", aUserId, "token", aToken, "providerId", aId, "accessToken", aAccessToken, "name", aName, "email", aEmail);
	}

	public void postBindGoogleRequest(String aUserId, String aToken, String aId, String aAccessToken, String aName, String aEmail, MOkHttpListener aListener)
	{
		post("bind/google", aListener, "userId", aUserId, "token", aToken, "providerId", aId, "accessToken", aAccessToken, "name", aName, "email", aEmail);
	}

	public void postForgotPasswordRequest(String aEmail, MOkHttpListener aListener)
	{
		post("forgot", aListener, "email", aEmail);
	}

	public void postLogoutRequest(String aUserId, String aToken, MOkHttpListener aListener)
	{
		post("logout", aListener, "userId", aUserId, "token", aToken);
	}

	public void postDeviceUpdateRequest(String aUserId, String aToken, String aModel, String aVersion, String aAndroidId, MOkHttpListener aListener)
	{
		post("device", aListener, "userId", aUserId, "token", aToken, "model", aModel, "version", aVersion, "androidId", aAndroidId);
	}

	public void postTopupRequest(String aUserId, String aToken, String aOrderId, String aServerId, String aServerName, String aRoleLevel, String aRoleId, String aRoleName,
			String aGoodsId, String aGoodsName, String aExtBase64Encode, MOkHttpListener aListener)
	{
		post("topup", aListener, "userId", aUserId, "token", aToken, "orderId", aOrderId, "serverId", aServerId, "serverName", aServerName, "roleLevel", aRoleLevel,
				"roleId", aRoleId, "roleName", aRoleName, "goodsId", aGoodsId, "goodsName", aGoodsName, "extbase64encode", aExtBase64Encode);
	}

	/**
	 * A form POST of the name/value pairs (null values left out) to aPath on the server. The answer,
	 * or status 0 with an empty body when the call failed, reaches aListener on the main thread.
	 */
	private void post(String aPath, final MOkHttpListener aListener, String... aParams)
	{
		FormBody.Builder form = new FormBody.Builder();
		// Walks the params two at a time as name, value. An odd count reads past the end of the
		// array and throws.
		for (int i = 0; i < aParams.length; i += 2)
		{
			// A null value drops the whole pair, while an empty string is still sent.
			if (aParams[i + 1] != null)
				form.add(aParams[i], aParams[i + 1]);
		}
		// aPath is appended to SERVER_URL, which ends in a slash. For example, "bind/google"
		// becomes SERVER_URL followed by bind/google with one slash between them, so paths must
		// not begin with a slash.
		Request request = new Request.Builder().url(SERVER_URL + aPath).post(form.build()).build();
		// enqueue runs the call on OkHttp's threads and returns at once, so the caller hears back
		// only through aListener.
		mClient.newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call aCall, IOException e)
			{
				// Covers cases where no answer arrived at all; the exception is only logged.
				ILog.e(TAG, "request failed: " + e);
				// Passes an empty array rather than null, so listeners can read the body without a
				// null check.
				answer(aListener, 0, new byte[0]);
			}

			@Override
			public void onResponse(Call aCall, Response aResponse) throws IOException
			{
				// Any HTTP status, 4xx and 5xx included, is passed on with its body; the listener
				// decides what the status means.
				answer(aListener, aResponse.code(), aResponse.body().bytes());
			}
		});
	}

	/**
	 * Posts to the main looper so every listener runs on the UI thread, in the order the responses
	 * arrived.
	 */
	private static void answer(final MOkHttpListener aListener, final int aStatusCode, final byte[] aResponse)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				aListener.OnOkComplete(aStatusCode, aResponse);
			}
		});
	}
}
