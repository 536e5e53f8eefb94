/*
 * Stand-in for the Google sign-in, which can't be had here: the same screen as the Facebook
 * stand-in (account id, name and email; OK or Cancel), under Google's package.
 */
package com.google.android.gms.auth.api.signin;

import com.facebook.login.StandInLoginActivity;

public class StandInSignInActivity extends StandInLoginActivity {
}
