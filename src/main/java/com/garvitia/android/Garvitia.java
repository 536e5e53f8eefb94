/*
 * Gives a game its account calls. login builds a dialog whose five buttons each start one kind of
 * sign-in on AccountManager. All of them, and the saved-session check, report to one shared
 * LoginListener. logout and topup send the request and turn the answer into a code for the
 * caller's listener, and topup's answer arrives on the main thread. The session lives in
 * SharedPreferencesManager: login reads the last token to decide whether to try it, and topup
 * sends the saved user id and token. The last two calls only add views to the activity's content
 * view.
 */
package com.garvitia.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvitia.android.common.Util;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.manager.net.RequestFactory.MOkHttpListener;
import com.garvitia.android.manager.net.ResponseParser;
import com.garvitia.android.manager.net.response.LoginResponse;
import com.garvitia.android.model.Account;
import com.garvitia.android.model.Payment;

/**
 * The SDK's entry point: its login screen, floating action, banner, logout and top-up.
 */
public class Garvitia
{
	/**
	 * Created by the first getInstance call and then shared by every caller.
	 */
	private static Garvitia mSingletonInstance = null;

	private Garvitia()
	{
	}

	/**
	 * Creates the one instance lazily; later calls return it whatever activity they pass.
	 */
	public static Garvitia getInstance(Activity aActivity)
	{
		if (mSingletonInstance == null)
			mSingletonInstance = new Garvitia();

		return mSingletonInstance;
	}

	/**
	 * Shows the login screen. A success closes it and calls onAuthenticated(1, account); a failure
	 * shows its message and the screen stays open. A saved session is checked as the screen opens.
	 */
	public void login(final Activity aActivity, final AuthenticationListener aListener)
	{
		final Dialog dialog = new Dialog(aActivity);
		dialog.setTitle(R.string.garvitia_login_title);
		dialog.setContentView(R.layout.garvitia_login);
		final EditText username = dialog.findViewById(R.id.garvitia_username);
		final EditText password = dialog.findViewById(R.id.garvitia_password);
		final EditText email = dialog.findViewById(R.id.garvitia_email);
		final TextView message = dialog.findViewById(R.id.garvitia_message);
		final AccountManager accountManager = AccountManager.getInstance();

		// One listener serves every button and the saved-session check, so whichever answer first
		// brings code 1 closes the dialog. Any other code leaves the dialog open with the message
		// written into it.
		final LoginListener loginListener = new LoginListener()
		{
			@Override
			public void onLoginComplete(int aCode, String aMessage, Account aAccount)
			{
				// Only 1 counts as success; every other code is shown as a failure, including the
				// -1 a cancelled provider sign-in gives.
				if (aCode == 1)
				{
					dialog.dismiss();
					// The literal 1 passed here always equals aCode, since this branch runs only
					// for 1.
					aListener.onAuthenticated(1, aAccount);
				}
				else
				{
					message.setText(aMessage);
				}
			}
		};

		// Dispatches on the view id so one listener can serve all five buttons. The fields are
		// read at click time, so whatever text is current gets sent.
		View.OnClickListener onClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				int id = aView.getId();
				if (id == R.id.garvitia_login)
					accountManager.doLogin(aActivity, username.getText().toString(), password.getText().toString(), loginListener);
				else if (id == R.id.garvitia_register)
					accountManager.doRegisterGarvitia(aActivity, username.getText().toString(), password.getText().toString(), email.getText().toString(), loginListener);
				else if (id == R.id.garvitia_play_now)
					accountManager.doPlayNowLogin(aActivity, loginListener);
				else if (id == R.id.garvitia_facebook)
					accountManager.doFacebookLogin(aActivity, loginListener);
				else if (id == R.id.garvitia_google)
					accountManager.doGoogleLogin(aActivity, loginListener);
			}
		};
		// Each of these ids must exist in garvitia_login. Otherwise findViewById returns null and
		// setOnClickListener throws before the dialog is shown.
		for (int id : new int[] { R.id.garvitia_login, R.id.garvitia_register, R.id.garvitia_play_now, R.id.garvitia_facebook, R.id.garvitia_google })
			dialog.findViewById(id).setOnClickListener(onClick);

		// Shown before the saved-session check starts, so that check's answer has an open dialog
		// to dismiss or write into.
		dialog.show();

		String lastToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
		// A null or empty token means there is no session to resume, so the user has to press a
		// button.
		if (lastToken != null && !lastToken.isEmpty())
			accountManager.doCheckLogin(aActivity, loginListener);
	}

	public void logout(Activity aActivity, final AuthenticationListener aListener)
	{
		// The server's code is passed straight through with a null account, because a logged-out
		// user has none.
		AccountManager.getInstance().doLogout(aActivity, new RequestListener()
		{
			@Override
			public void onRequestComplete(int aCode, String aMessage)
			{
				aListener.onAuthenticated(aCode, null);
			}
		});
	}

	/**
	 * Posts the order with the signed-in user's id and token. The listener gets 1 only for a paid
	 * order, 0 for an unpaid one and -1 when the server refused or could not be reached.
	 */
	public void topup(final Activity aActivity, String aOrderId, String aServerId, String aServerName, String aRoleLevel, String aRoleId, String aRoleName, String aGoodsId,
			String aGoodsName, String aExtBase64Encode, final TopupListener aListener)
	{
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(aActivity);
		// Sends whatever id and token the last sign-in saved; post leaves out any that are null.
		RequestFactory.getInstance(aActivity).postTopupRequest(prefs.getLastUserId(), prefs.getLastToken(), aOrderId, aServerId, aServerName, aRoleLevel, aRoleId, aRoleName,
				aGoodsId, aGoodsName, aExtBase64Encode, new MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						// The body is parsed only after validateResponse accepts a 200 with a
						// body, so a failed connection or a non-200 status leaves status null. At
						// this stage the body is read only for its status field.
						LoginResponse status = Util.validateResponse(aActivity, aStatusCode, aResponse) == null ? ResponseParser.ToResponse(aResponse, LoginResponse.class) : null;
						// A refusal (status 0) or an unreadable answer gives -1 and no payment, so
						// Payment is never parsed from a refused body.
						if (status == null || status.getStatus() == 0)
						{
							aListener.onTopupComplete(-1, null);
							return;
						}
						// The same bytes are parsed a second time, now as Payment, to read the
						// paid flag.
						Payment payment = ResponseParser.ToResponse(aResponse, Payment.class);
						aListener.onTopupComplete(payment.isPaid() ? 1 : 0, payment);
					}
				});
	}

	/**
	 * A small floating button on the activity's window.
	 */
	public void showFloatingAction(Activity aActivity)
	{
		// Passing the content view as root, with no attach flag, adds the button at once. Each
		// call adds one more button.
		aActivity.getLayoutInflater().inflate(R.layout.garvitia_floating_action, aActivity.findViewById(android.R.id.content));
	}

	/**
	 * A banner over the activity, closed by a tap.
	 */
	public void openBanner(Activity aActivity)
	{
		ViewGroup content = aActivity.findViewById(android.R.id.content);
		// Inflated with attachToRoot false so the click listener can be set before addView, while
		// the content view still supplies the layout params.
		View banner = aActivity.getLayoutInflater().inflate(R.layout.garvitia_banner, content, false);
		// A tap removes the tapped banner from its parent, so each openBanner call adds one banner
		// that one tap closes.
		banner.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				((ViewGroup) aView.getParent()).removeView(aView);
			}
		});
		content.addView(banner);
	}
}
