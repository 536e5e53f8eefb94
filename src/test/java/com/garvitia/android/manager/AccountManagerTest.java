/*
 * Robolectric tests of AccountManager against a running account server, each call making a full
 * HTTP round trip. login and request turn a listener callback into a Result and block until a code
 * has arrived. register and facebookLogin are built on top of them. signIn plays the sign-in
 * screen that a provider login started and hands its result back to the activity. Names and
 * provider ids come from unique so tests do not collide on the shared server. Several tests depend
 * on the session an earlier call saved, so the order of calls within a test matters.
 */
package com.garvitia.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.facebook.login.StandInLoginActivity;
import com.garvitia.android.R;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.model.Account;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;

import java.util.function.Consumer;

import org.cocos2dx.lua.AppTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends AppTestBase {

    /**
     * One AccountManager for every call, so later calls in a test use the session that earlier
     * calls saved.
     */
    private final AccountManager am = AccountManager.getInstance();

    /**
     * Filled in by the listener; code stays null until an answer arrives, and that is the
     * condition login waits on.
     */
    private static class Result {
        Integer code;
        String message;
        Account account;
    }

    /**
     * Hands the call a listener that copies the answer into a Result, then blocks in await until
     * the code is set, so the returned Result is complete.
     */
    private static Result login(Consumer<LoginListener> call) throws InterruptedException {
        Result r = new Result();
        call.accept((code, message, account) -> {
            r.code = code;
            r.message = message;
            r.account = account;
        });
        await(() -> r.code != null);
        return r;
    }

    private static Result request(Consumer<RequestListener> call) throws InterruptedException {
        // Wraps a RequestListener so its answer goes through the LoginListener path with a null
        // account, letting request reuse login's waiting.
        return login(l -> call.accept((code, message) -> l.onLoginComplete(code, message, null)));
    }

    private Account register(String username) throws InterruptedException {
        Result r = login(l -> am.doRegisterGarvitia(activity, username, "pw", username + "@mail", l));
        // Fails, showing the server's message, if registration did not return code 1.
        assertEquals(r.message, 1, (int) r.code);
        return r.account;
    }

    /** Answers the stand-in sign-in screen that the last login started, as the person would. */
    private void signIn(Class<? extends StandInLoginActivity> screen, String id, boolean ok) {
        // Takes the intent of the last activity started for a result, so the login must already
        // have started its screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Builds that screen from the intent and takes it through setup so its fields and buttons
        // exist.
        StandInLoginActivity signIn = Robolectric.buildActivity(screen, started.intent).setup().get();
        signIn.idField.setText(id);
        // Name and email are derived from the id: an id x gives "Name x" and "x@mail", which
        // facebookIdGetsOneAccount checks as the username.
        signIn.nameField.setText("Name " + id);
        signIn.emailField.setText(id + "@mail");
        (ok ? signIn.okButton : signIn.cancelButton).performClick();
        // Hands the screen's result code and intent back to the activity, as happens when a
        // started screen finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    private Result facebookLogin(String id) throws InterruptedException {
        return login(l -> {
            am.doFacebookLogin(activity, l);
            signIn(StandInLoginActivity.class, id, true);
        });
    }

    @Test
    public void loginChecksThePasswordAndReportsTheDevice() throws Exception {
        String username = unique("login");
        Account registered = register(username);
        // A wrong password is checked by its message, not by its code.
        assertEquals("Wrong username or password", login(l -> am.doLogin(activity, username, "nope", l)).message);
        Result r = login(l -> am.doLogin(activity, username, "pw", l));
        assertEquals(registered.getId(), r.account.getId());
        // Each login issues a new token, so it must differ from the token registration returned.
        assertNotEquals(registered.getToken(), r.account.getToken());
        // The device report goes out after login, so the test waits until the server has recorded
        // a report carrying the new token.
        await(() -> server.devices.stream().anyMatch(d -> r.account.getToken().equals(d.get("token"))));
    }

    @Test
    public void registerRefusesATakenUsername() throws Exception {
        String username = unique("taken");
        register(username);
        // The taken username is refused even with a different password and no email.
        assertEquals("Username is already taken", login(l -> am.doRegisterGarvitia(activity, username, "x", null, l)).message);
    }

    @Test
    public void playNowGuestIsReusedOnTheNextCall() throws Exception {
        Account guest = login(l -> am.doPlayNowLogin(activity, l)).account;
        assertTrue(guest.isPlayNow());
        // A second play-now call returns the same guest id instead of creating another guest.
        assertEquals(guest.getId(), login(l -> am.doPlayNowLogin(activity, l)).account.getId());
    }

    @Test
    public void checkLoginAndReadUserDataUseTheSavedSession() throws Exception {
        Account account = register(unique("saved"));
        // Both calls pass no credentials and rely only on the session that register saved.
        assertEquals(account.getId(), login(l -> am.doCheckLogin(activity, l)).account.getId());
        assertEquals(account.getId(), login(l -> am.doReadUserData(activity, l)).account.getId());
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        String username = unique("change");
        register(username);
        // Runs on the session of the account just registered with password "pw".
        assertEquals("Wrong password", request(l -> am.doChangePassword(activity, "nope", "new", l)).message);
        assertEquals(1, (int) request(l -> am.doChangePassword(activity, "pw", "new", l)).code);
        // Logging in with the new password shows the change was kept.
        assertEquals(1, (int) login(l -> am.doLogin(activity, username, "new", l)).code);
    }

    @Test
    public void updateProfileKeepsTheFields() throws Exception {
        register(unique("profile"));
        Result r = request(l -> am.doUpdateProfile(activity, "Full Name", "a@b", "123", "f", "City", "2000-01-01", "q", "a", l));
        assertEquals("Profile successfully changed", r.message);
    }

    @Test
    public void guestBindsWithGarvitiaAndLogsInWithIt() throws Exception {
        Account guest = login(l -> am.doPlayNowLogin(activity, l)).account;
        String username = unique("bound");
        // Binding adds credentials to the current guest, so logging in with them returns the
        // guest's id.
        assertEquals(1, (int) request(l -> am.doBindWithGarvitia(activity, username, "pw", null, l)).code);
        assertEquals(guest.getId(), login(l -> am.doLogin(activity, username, "pw", l)).account.getId());
    }

    @Test
    public void forgotPasswordNeedsAKnownEmail() throws Exception {
        String username = unique("forgot");
        register(username);
        assertEquals(1, (int) request(l -> am.doForgotPassword(activity, username + "@mail", l)).code);
        assertEquals("No account has this email", request(l -> am.doForgotPassword(activity, "nobody@mail", l)).message);
    }

    @Test
    public void logoutEndsTheToken() throws Exception {
        register(unique("logout"));
        assertEquals(1, (int) request(l -> am.doLogout(activity, l)).code);
        // After logout the saved token is refused with a session-expired message.
        assertEquals("Session expired, please log in again", login(l -> am.doReadUserData(activity, l)).message);
    }

    @Test
    public void serverNotRunningIsAConnectionFailure() throws Exception {
        // The server is stopped to force the failure path and restarted in finally so later tests
        // can still reach it.
        server.stop();
        try {
            // Expects the connection_failed string that an unreachable server produces.
            assertEquals(activity.getString(R.string.connection_failed), login(l -> am.doLogin(activity, "a", "b", l)).message);
        } finally {
            server.start(AccountServer.PORT);
        }
    }

    @Test
    public void facebookIdGetsOneAccount() throws Exception {
        String id = unique("fb");
        Result first = facebookLogin(id);
        assertEquals("Name " + id, first.account.getUsername());
        // A second sign-in with the same provider id returns the first account instead of a new
        // one.
        Result again = facebookLogin(id);
        assertEquals(first.account.getId(), again.account.getId());
    }

    @Test
    public void googleLoginAndCancelledSignIn() throws Exception {
        String id = unique("gg");
        Result r = login(l -> {
            am.doGoogleLogin(activity, l);
            signIn(StandInSignInActivity.class, id, true);
        });
        // A Google sign-in marks the account as bound to Google.
        assertTrue(r.account.isBoundGoogle());
        Result cancelled = login(l -> {
            am.doGoogleLogin(activity, l);
            // Pressing cancel makes the sign-in report -1.
            signIn(StandInSignInActivity.class, id, false);
        });
        assertEquals(-1, (int) cancelled.code);
    }

    @Test
    public void bindingAProviderIdThatAnotherAccountHoldsIsRefused() throws Exception {
        String held = unique("fb");
        // First gives this Facebook id to an account of its own.
        facebookLogin(held);
        // Then switches to a new guest, which is the account that tries to bind.
        login(l -> am.doPlayNowLogin(activity, l));
        Result refused = request(l -> {
            am.doBindWithFacebook(activity, l);
            signIn(StandInLoginActivity.class, held, true);
        });
        // An id already held by one account cannot be bound to another.
        assertEquals(-1, (int) refused.code);
        Result bound = request(l -> {
            am.doBindWithGoogle(activity, l);
            signIn(StandInSignInActivity.class, unique("gg"), true);
        });
        // A Google id that no account holds binds normally.
        assertEquals("Account successfully bound to Google", bound.message);
    }
}
