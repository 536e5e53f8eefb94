/*
 * Wraps each account operation (password login, registration, guest "play now" login, session
 * checks, profile and password changes, binding to the FBUtils and GGUtils sign-ins, password
 * reset and logout) as an asynchronous RequestFactory call. Each MOkHttpListener callback passes
 * the response to one of three shared handlers. handleLoginRequest and handleCheckLoginRequest
 * turn the body into an Account for a LoginListener, while handleSimpleRequest returns a boolean
 * so the caller can store more state before sending its own success message. Session values are
 * read from SharedPreferencesManager before each request and written back on success, so a login
 * must finish before later calls carry valid credentials. Listeners get 1 for success and -1 plus
 * a message for failure.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.content.Intent;

import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.manager.net.RequestFactory.MOkHttpListener;
import com.garvitia.android.manager.net.ResponseParser;
import com.garvitia.android.manager.net.response.ErrorDataResponse;
import com.garvitia.android.manager.net.response.LoginResponse;
import com.garvitia.android.manager.util.FBUtils;
import com.garvitia.android.manager.util.GGUtils;
import com.garvitia.android.model.Account;

public class AccountManager
{
	private final String TAG = "Indo.AM";

	/**
	 * Created lazily by getInstance and set back to null by onDestroy, so the next getInstance
	 * after onDestroy builds a fresh instance.
	 */
	private static AccountManager mSingletonInstance = null;

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private AccountManager()
	{
	}

	public static AccountManager getInstance()
	{
		if (mSingletonInstance == null)
			mSingletonInstance = new AccountManager();

		return mSingletonInstance;
	}

	/**
	 * The password is passed through to handleLoginRequest, which attaches it to the stored
	 * Account. This makes the password and registration flows the only ones that persist a
	 * non-null password; the guest and external sign-in flows pass null.
	 */
	public void doLogin(final Activity aActivity, final String aUsername, final String aPassword, final LoginListener aListener)
	{
		RequestFactory.getInstance(aActivity).postGuestLoginRequest(aUsername, aPassword, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doLogin");
				handleLoginRequest(aStatusCode, aResponse, aPassword, aActivity, aListener);
			}
		});
	}

	public void doRegisterGarvitia(final Activity aActivity, final String aUsername, final String aPassword, String aEmail, final LoginListener aListener)
	{
		RequestFactory.getInstance(aActivity).postRegisterGarvitiaRequest(aUsername, aPassword, aEmail, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doRegisterGarvitia");
				handleLoginRequest(aStatusCode, aResponse, aPassword, aActivity, aListener);
			}
		});
	}

	/**
	 * Reuses a stored guest account when either the play-now token or the play-now user id is
	 * non-empty, and registers a new guest otherwise. For example, token "" and user id "42" still
	 * take the read path, sending the empty token along with id "42".
	 */
	public void doPlayNowLogin(final Activity aActivity, final LoginListener aListener)
	{
		final String lastPlayNowToken = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
		final String lastPlayNowUserId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();

		if ((lastPlayNowToken != null && !lastPlayNowToken.isEmpty()) || (lastPlayNowUserId != null && !lastPlayNowUserId.isEmpty()))
		{
			RequestFactory.getInstance(aActivity).postReadUserDataRequest(lastPlayNowUserId, lastPlayNowToken, new MOkHttpListener()
			{
				@Override
				public void OnOkComplete(int aStatusCode, byte[] aResponse)
				{
					ILog.d(TAG, "OnComplete - doPlayNowLogin - postReadUserDataRequest");
					ILog.d(TAG, "OnComplete - doPlayNowLogin - postReadUserDataRequest" + aResponse.toString());
					handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
				}
			});
		}
		else
		{
			RequestFactory.getInstance(aActivity).postRegisterPlayNowRequest(new MOkHttpListener()
			{
				@Override
				public void OnOkComplete(int aStatusCode, byte[] aResponse)
				{
					ILog.d(TAG, "OnComplete - doPlayNowLogin - postRegisterPlayNowRequest");
					handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
				}
			});
		}
	}

	/**
	 * Reads the regular token and user id, not the play-now pair. The result goes to
	 * handleCheckLoginRequest, which calls aListener only on success and neither stores the
	 * account nor logs a device update.
	 */
	public void doCheckLogin(final Activity aActivity, final LoginListener aListener)
	{
		final String lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
		final String lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

		RequestFactory.getInstance(aActivity).postReadUserDataRequest(lastUserId, lastToken, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doCheckLogin");
				handleCheckLoginRequest(aStatusCode, aResponse, aActivity, aListener);
			}
		});
	}

	/**
	 * Sends the same request as doCheckLogin but handles it with handleLoginRequest. Failures
	 * therefore reach the listener, and on success the account is stored again with a null
	 * password.
	 */
	public void doReadUserData(final Activity aActivity, final LoginListener aListener)
	{
		final String lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
		final String lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

		RequestFactory.getInstance(aActivity).postReadUserDataRequest(lastUserId, lastToken, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doReadUserData");
				handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
			}
		});
	}

	/**
	 * The stored password is replaced only after the server accepts the change. On any failure,
	 * handleSimpleRequest has already sent -1 and returned false, so this callback sends only the
	 * success message.
	 */
	public void doChangePassword(final Activity aActivity, String aOldPassword, final String aNewPassword, final RequestListener aListener)
	{
		final String lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
		final String lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

		RequestFactory.getInstance(aActivity).postChangePasswordRequest(lastUserId, lastToken, aOldPassword, aNewPassword, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doChangePassword");
				if (handleSimpleRequest(aStatusCode, aResponse, aNewPassword, aActivity, aListener))
				{
					SharedPreferencesManager.getInstance(aActivity).setLastPassword(aNewPassword);
					aListener.onRequestComplete(1, "Password successfully changed");
				}
			}
		});
	}

	/**
	 * Identifies the user by the stored user id and username rather than by the token. Every
	 * profile field is passed through unchanged, so a null argument reaches the request as null.
	 */
	public void doUpdateProfile(final Activity aActivity, String aFullname, String aEmail, String aPhoneNumber, String aGender, String aCity, String aBirthdate, String aQuestion,
			String aQuestionAnswer, final RequestListener aListener)
	{
		final String lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
		final String lastUsername = SharedPreferencesManager.getInstance(aActivity).getLastUsername();

		RequestFactory.getInstance(aActivity).postUpdateProfileRequest(lastUserId, lastUsername, aFullname, aEmail, aPhoneNumber, aGender, aCity, aBirthdate, aQuestion, aQuestionAnswer,
				new MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						ILog.d(TAG, "OnComplete - doUpdateProfile");
						// No password is stored on this path, so null is passed.
						if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener))
						{
							aListener.onRequestComplete(1, "Profile successfully changed");
						}
					}
				});
	}

	/**
	 * Runs in two stages. FBUtils performs the sign-in first, and only its id, access token, name
	 * and email are then sent to the backend; gender, birthdate and location are dropped. A
	 * sign-in failure becomes -1 with a null account, and errCode is not forwarded.
	 */
	public void doFacebookLogin(final Activity aActivity, final LoginListener aListener)
	{
		FBUtils.doLogin(aActivity, new FBUtils.FBUtilsListener()
		{
			@Override
			public void onFail(int errCode, String errMessage)
			{
				aListener.onLoginComplete(-1, errMessage, null);
			}

			@Override
			public void onLoginComplete(String accessToken, String id, String email, String name, String gender, String birthdate, String location)
			{
				RequestFactory.getInstance(aActivity).postFacebookLoginRequest(id, accessToken, name, email, new MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						ILog.d(TAG, "OnComplete - doFacebookLogin");
						handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
					}
				});
			}

		});
	}

	/**
	 * Same two-stage flow as doFacebookLogin, with GGUtils supplying the id, access token, name
	 * and email that are posted to the backend.
	 */
	public void doGoogleLogin(final Activity aActivity, final LoginListener aListener)
	{
		GGUtils.getInstance(aActivity).doLogin(aActivity, new GGUtils.GGUtilsListener()
		{
			@Override
			public void onFail(int errCode, String errMessage)
			{
				aListener.onLoginComplete(-1, errMessage, null);
			}

			@Override
			public void onLoginComplete(String accessToken, String id, String email, String name)
			{
				RequestFactory.getInstance(aActivity).postGoogleLoginRequest(id, accessToken, name, email, new MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						ILog.d(TAG, "OnComplete - doGoogleLogin");
						handleLoginRequest(aStatusCode, aResponse, null, aActivity, aListener);
					}
				});
			}
		});
	}

	/**
	 * Binds with the play-now credentials when the last user is a guest and with the regular ones
	 * otherwise. On success it stores the new username and password and clears the play-now flag,
	 * so later calls use the regular token and user id. handleSimpleRequest may already have
	 * replaced those from the response.
	 */
	public void doBindWithGarvitia(final Activity aActivity, final String aUsername, final String aPassword, String aEmail, final RequestListener aListener)
	{
		String lastToken;
		String lastUserId;

		if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow())
		{
			lastToken = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
			lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
		}
		else
		{
			lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
			lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
		}

		RequestFactory.getInstance(aActivity).postBindGarvitiaRequest(lastUserId, lastToken, aUsername, aPassword, aEmail, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doBindWithGarvitia");
				if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener))
				{
					SharedPreferencesManager.getInstance(aActivity).setLastUsername(aUsername);
					SharedPreferencesManager.getInstance(aActivity).setLastPassword(aPassword);
					SharedPreferencesManager.getInstance(aActivity).setLastUserIsPlayNow(false);
					SharedPreferencesManager.getInstance(aActivity).setLastUserIsBoundWithGarvitia(true);
					aListener.onRequestComplete(1, "Account successfully bound to Garvitia");
				}
			}
		});
	}

	/**
	 * The choice between play-now and regular credentials is made inside the sign-in callback. The
	 * stored values are therefore read when FBUtils finishes, not when this method is called.
	 */
	public void doBindWithFacebook(final Activity aActivity, final RequestListener aListener)
	{
		FBUtils.doLogin(aActivity, new FBUtils.FBUtilsListener()
		{
			@Override
			public void onFail(int errCode, String errMessage)
			{
				aListener.onRequestComplete(-1, errMessage);
			}

			@Override
			public void onLoginComplete(String accessToken, String id, String email, String name, String gender, String birthdate, String location)
			{
				String lastToken;
				String lastUserId;

				if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow())
				{
					lastToken = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
					lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
				}
				else
				{
					lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
					lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
				}

				RequestFactory.getInstance(aActivity).postBindFacebookRequest(lastUserId, lastToken, id, accessToken, name, email, new MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						ILog.d(TAG, "OnComplete - doBindWithFacebook");
						// On success only the bound flag is updated here; the play-now flag and
						// the stored username are left unchanged.
						if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener))
						{
							SharedPreferencesManager.getInstance(aActivity).setLastUserIsBoundWithFacebook(true);
							aListener.onRequestComplete(1, "Account successfully bound to Facebook");
						}
					}
				});
			}
		});
	}

	/**
	 * Mirrors doBindWithFacebook using GGUtils. The credentials are again chosen after sign-in
	 * completes, and only the Google-bound flag is set on success.
	 */
	public void doBindWithGoogle(final Activity aActivity, final RequestListener aListener)
	{
		GGUtils.getInstance(aActivity).doLogin(aActivity, new GGUtils.GGUtilsListener()
		{
			@Override
			public void onFail(int errCode, String errMessage)
			{
				aListener.onRequestComplete(-1, errMessage);
			}

			@Override
			public void onLoginComplete(String accessToken, String id, String email, String name)
			{
				String lastToken;
				String lastUserId;

				if (SharedPreferencesManager.getInstance(aActivity).isLastUserPlayNow())
				{
					lastToken = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowToken();
					lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastPlayNowUserId();
				}
				else
				{
					lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
					lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
				}

				RequestFactory.getInstance(aActivity).postBindGoogleRequest(lastUserId, lastToken, id, accessToken, name, email, new MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						ILog.d(TAG, "OnComplete - doBindWithGoogle");
						if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener))
						{
							SharedPreferencesManager.getInstance(aActivity).setLastUserIsBoundWithGoogle(true);
							aListener.onRequestComplete(1, "Account successfully bound to Google");
						}
					}
				});
			}
		});
	}

	/**
	 * Needs no stored session; only the email is sent.
	 */
	public void doForgotPassword(final Activity aActivity, String aEmail, final RequestListener aListener)
	{
		RequestFactory.getInstance(aActivity).postForgotPasswordRequest(aEmail, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doRegisterGarvitia");
				if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener))
				{
					aListener.onRequestComplete(1, "Password reset sent");
				}
			}
		});
	}

	/**
	 * No stored value is cleared by this method. handleSimpleRequest may still overwrite the token
	 * and user id if the logout response carries non-empty ones.
	 */
	public void doLogout(final Activity aActivity, final RequestListener aListener)
	{
		final String lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
		final String lastUserId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();

		RequestFactory.getInstance(aActivity).postLogoutRequest(lastUserId, lastToken, new MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				ILog.d(TAG, "OnComplete - doRegisterGarvitia");
				if (handleSimpleRequest(aStatusCode, aResponse, null, aActivity, aListener))
				{
					aListener.onRequestComplete(1, "Successfully logged out");
				}
			}
		});
	}

	/**
	 * Stays silent on every failure. A validation error, an unparsable body, status 0 or a null
	 * account all leave aListener uncalled. Only a non-zero status that yields an Account reports
	 * 1.
	 */
	private void handleCheckLoginRequest(int aStatusCode, byte[] aResponse, Activity aActivity, LoginListener aListener)
	{
		ILog.d(TAG, "OnComplete - handleLoginRequest");
		String errorMessage = Util.validateResponse(aActivity, aStatusCode, aResponse);
		if (errorMessage == null)
		{
			LoginResponse authResponse = ResponseParser.ToResponse(aResponse, LoginResponse.class);
			if (authResponse == null)
			{
				ILog.d(TAG, "authResponse is null");

			}
			else
			{
				ILog.d(TAG, "handleLoginRequest::OnComplete - status: " + authResponse.getStatus());
				if (authResponse.getStatus() != 0)
				{
					Account account = authResponse.toAccount();
					if (account != null)
					{
						ILog.d(TAG, "handleLoginRequest::OnComplete - account.id: " + account.getId());
						ILog.d(TAG, "handleLoginRequest::OnComplete - finishing");

						aListener.onLoginComplete(1, null, account);
					}
				}
			}
		}

	}

	/**
	 * Util.validateResponse returns null when the status and body are acceptable and an error
	 * message otherwise. A body that cannot be parsed, or that converts to no Account, is reported
	 * with the connection_failed string. Status 0 is the server's error signal; its
	 * ErrorDataResponse message is used when present, with connection_failed as the fallback.
	 */
	private void handleLoginRequest(int aStatusCode, byte[] aResponse, String aPassword, Activity aActivity, LoginListener aListener)
	{
		ILog.d(TAG, "OnComplete - handleLoginRequest");
		String errorMessage = Util.validateResponse(aActivity, aStatusCode, aResponse);
		if (errorMessage != null)
		{
			aListener.onLoginComplete(-1, errorMessage, null);
		}
		else
		{
			LoginResponse authResponse = ResponseParser.ToResponse(aResponse, LoginResponse.class);
			if (authResponse == null)
			{
				ILog.d(TAG, "authResponse is null");
				// The listener always receives exactly one onLoginComplete per call of this
				// method, on every branch.
				aListener.onLoginComplete(-1, aActivity.getString(R.string.connection_failed), null);

			}
			else
			{
				ILog.d(TAG, "handleLoginRequest::OnComplete - status: " + authResponse.getStatus());
				if (authResponse.getStatus() == 0)
				{
					ErrorDataResponse err = authResponse.getErrorDataResponse();
					if (err == null)
					{
						aListener.onLoginComplete(-1, aActivity.getString(R.string.connection_failed), null);
					}
					else
					{
						aListener.onLoginComplete(-1, err.getMessage(), null);
					}
				}
				else
				{
					Account account = authResponse.toAccount();

					if (account == null)
					{
						aListener.onLoginComplete(-1, aActivity.getString(R.string.connection_failed), null);
					}
					else
					{
						ILog.d(TAG, "handleLoginRequest::OnComplete - account.id: " + account.getId());
						ILog.d(TAG, "handleLoginRequest::OnComplete - finishing");

						// The password is set before the account is stored, so the stored copy
						// includes it. Flows that pass null overwrite any password stored earlier
						// with null.
						account.setPassword(aPassword);
						SharedPreferencesManager.getInstance(aActivity).setLastAccount(account);

						// The device update is logged before the listener is told, so it runs even
						// if the listener then moves to another activity.
						LogManager.getInstance().doLogDeviceUpdate(aActivity);
						aListener.onLoginComplete(1, null, account);
					}
				}
			}
		}
	}

	/**
	 * Parses the body as a LoginResponse even for operations that are not logins, so success
	 * requires a non-zero status and a non-null Account. Every failure is reported to aListener
	 * here and returns false. Success returns true without calling aListener, so the caller must
	 * send the success message itself.
	 */
	private boolean handleSimpleRequest(int aStatusCode, byte[] aResponse, String aPassword, Activity aActivity, RequestListener aListener)
	{
		boolean status = false;

		ILog.d(TAG, "OnComplete - handleSimpleRequest");
		String errorMessage = Util.validateResponse(aActivity, aStatusCode, aResponse);
		if (errorMessage != null)
		{
			aListener.onRequestComplete(-1, errorMessage);
		}
		else
		{
			LoginResponse authResponse = ResponseParser.ToResponse(aResponse, LoginResponse.class);
			if (authResponse == null)
			{
				ILog.d(TAG, "authResponse is null");
				aListener.onRequestComplete(-1, aActivity.getString(R.string.connection_failed));

			}
			else
			{
				ILog.d(TAG, "handleSimpleRequest::OnComplete - status: " + authResponse.getStatus());
				if (authResponse.getStatus() == 0)
				{
					ErrorDataResponse err = authResponse.getErrorDataResponse();
					if (err == null)
					{
						aListener.onRequestComplete(-1, aActivity.getString(R.string.connection_failed));
					}
					else
					{
						aListener.onRequestComplete(-1, err.getMessage());
					}
				}
				else
				{
					Account account = authResponse.toAccount();

					if (account == null)
					{
						aListener.onRequestComplete(-1, aActivity.getString(R.string.connection_failed));
					}
					else
					{
						ILog.d(TAG, "OnComplete - finishing");
						// The token and user id are only overwritten when non-empty. For example,
						// a response whose token is "" keeps the previously stored token, and the
						// stored session survives replies that omit it.
						if (account.getToken() != null && !account.getToken().isEmpty())
							SharedPreferencesManager.getInstance(aActivity).setLastToken(account.getToken());

						if (account.getId() != null && !account.getId().isEmpty())
							SharedPreferencesManager.getInstance(aActivity).setLastUserId(account.getId());

						status = true;
					}
				}
			}
		}

		return status;
	}

	/**
	 * Forwards the activity's start to GGUtils. onStop forwards the matching stop, and both take
	 * the activity to obtain the GGUtils instance.
	 */
	public void onStart(Activity aActivity)
	{
		ILog.d(TAG, "onStart");
		GGUtils.getInstance(aActivity).onStart();
	}

	public void onStop(Activity aActivity)
	{
		ILog.d(TAG, "onStop");
		GGUtils.getInstance(aActivity).onStop();
	}

	/**
	 * Only the static reference is dropped. Requests still in flight keep the old instance through
	 * their anonymous callbacks and finish against it.
	 */
	public void onDestroy()
	{
		mSingletonInstance = null;
	}

	/**
	 * Each result goes to both FBUtils and GGUtils unfiltered, leaving the choice by requestCode
	 * to them. The sign-in stages of the login and bind methods depend on the hosting activity
	 * forwarding its results here.
	 */
	public void onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data)
	{
		FBUtils.onActivityResult(requestCode, resultCode, data);
		GGUtils.getInstance(aActivity).onActivityResult(requestCode, resultCode, data);
	}
}
