/*
 * Covers sign-in, password recovery, stored logins and the profile screen against the
 * ProviderServer. Helpers drive LoginActivity and MainActivityWorkshopOwner through their views
 * and poll with waitUntil, because server replies arrive off the main thread. forgotPassword and
 * changePassword only fill a form and submit it, leaving each test to wait for its outcome.
 * ownerOnProfile signs in and opens drawer item 2. Each test gets its server from setUp and ends
 * with finish().
 */
package com.pelverel.pelverel_business.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.ForgotPasswordFragment;
import com.pelverel.pelverel_business.common.fragment.LoginFragment;
import com.pelverel.pelverel_business.common.fragment.MyProfileFragment;
import com.pelverel.pelverel_business.common.fragment.ResetPasswordFragment;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.loginScreen;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.startNext;
import static com.pelverel.pelverel_business.TestSupport.texts;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ProviderServer server;

    @Before
    public void setUp() {
        server = server();
    }

    /**
     * The cast expects a support FragmentActivity; the container holds the single fragment on
     * screen.
     */
    private static Fragment shown(Activity activity) {
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String string(Activity activity, int id) {
        return activity.getString(id);
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void ownerSignsInToHisScreenWithHisNameInTheDrawer() {
        // signIn returns the activity the login starts. The drawer shows the name upper-cased, and
        // the stored login password is empty afterwards.
        Activity owner = signIn("owner@pelverel.test", "owner123");
        assertTrue(owner instanceof MainActivityWorkshopOwner);
        assertEquals("RAHUL MEHTA", ((TextView) owner.findViewById(R.id.userName)).getText().toString());
        assertEquals("", SharedPreferenceManager.getLoginPassword(owner));
    }

    @Test
    public void mechanicSignsInToTheMechanicScreen() {
        // A mobile number is accepted as the login name and leads to the mechanic's MainActivity.
        assertTrue(signIn("9876500002", "mech123") instanceof MainActivity);
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() {
        // Empty fields are checked on the spot: the dialog exists right after the click, with no
        // wait.
        LoginActivity login = loginScreen("", "x");
        login.findViewById(R.id.rlLogin).performClick();
        assertNotNull(dialogWith(string(login, R.string.enter_email)));

        login = loginScreen("owner@pelverel.test", "");
        login.findViewById(R.id.rlLogin).performClick();
        assertNotNull(dialogWith(string(login, R.string.enter_password)));

        // A wrong password needs the server's reply, hence the wait, and it must leave the login
        // flag unset.
        final LoginActivity wrong = loginScreen("owner@pelverel.test", "wrong");
        wrong.findViewById(R.id.rlLogin).performClick();
        waitUntil("the login error", () -> dialogWith(string(wrong, R.string.error_login)) != null);
        assertFalse(SharedPreferenceManager.isLogined(wrong));
    }

    /**
     * Each call builds a fresh LoginActivity. field chooses the mobile or the email input, and the
     * outcome is still pending when the activity is returned.
     */
    private static LoginActivity forgotPassword(int field, String login) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.tvForgotPassword).performClick();
        waitUntil("the forgot password screen", () -> shown(activity) instanceof ForgotPasswordFragment);
        ((EditText) activity.findViewById(field)).setText(login);
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    private static void forgotPasswordReturnsToLogin(int field, String login, int sentMessage) {
        final LoginActivity activity = forgotPassword(field, login);
        final String sent = string(activity, sentMessage);
        waitUntil("the popup", () -> dialogWith(sent) != null);
        // The popup's OK button leads back to the login fragment.
        dialogWith(sent).findViewById(R.id.tv_okBtn).performClick();
        waitUntil("the login screen", () -> shown(activity) instanceof LoginFragment);
        // back from here leaves the app, and brings back no earlier login screen
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void forgotPasswordByMobileAndByEmailReturnsToLogin() {
        forgotPasswordReturnsToLogin(R.id.forgot_mobile_no, "9876500002", R.string.forgot_sent_mobile);
        forgotPasswordReturnsToLogin(R.id.forgot_email, "arjun@pelverel.test", R.string.forgot_sent_email);
        // Each recovery call reaches the server once, two in all.
        assertEquals(2, server.forgotPasswordLogins().size());
    }

    @Test
    public void forgotPasswordForAnUnknownLoginSaysSo() {
        // Unknown logins get fixed error texts rather than string resources.
        forgotPassword(R.id.forgot_mobile_no, "9000000000");
        waitUntil("the mobile number error", () -> dialogWith("Invalid mobile number.") != null);
        forgotPassword(R.id.forgot_email, "nobody@pelverel.test");
        waitUntil("the e-mail error", () -> dialogWith("Invalid email ID.") != null);
    }

    @Test
    public void aStoredLoginStartsOnThatRolesScreen() {
        // signIn leaves the login stored, so a fresh SplashActivity skips the login and starts
        // that role's main activity. Signing in again as the mechanic replaces the stored role.
        signIn("owner@pelverel.test", "owner123");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivityWorkshopOwner.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        signIn("arjun@pelverel.test", "mech123");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private static MainActivityWorkshopOwner ownerOnProfile() {
        MainActivityWorkshopOwner owner = (MainActivityWorkshopOwner) signIn("owner@pelverel.test", "owner123");
        // Drawer item 2 opens MyProfileFragment for the owner.
        shadowOf((ListView) owner.findViewById(R.id.list_slidermenu)).performItemClick(2);
        waitUntil("the profile", () -> shown(owner) instanceof MyProfileFragment);
        return owner;
    }

    @Test
    public void profileShowsTheUserAndSignsOut() {
        final MainActivityWorkshopOwner owner = ownerOnProfile();
        // texts gathers all text under the profile's view; the joined string doubles as the
        // failure message, so a mismatch shows what was on screen.
        String shownTexts = texts(shown(owner).getView());
        assertTrue(shownTexts, shownTexts.contains("Rahul Mehta") && shownTexts.contains("owner@pelverel.test")
                && shownTexts.contains("+919876500001") && shownTexts.contains("Pelverel Auto Works, 12 MG Road"));

        // Signing out starts LoginActivity, clears the login flag and finishes the owner's
        // activity.
        owner.findViewById(R.id.profile_sign_out).performClick();
        waitUntil("the login screen", () -> shadowOf(owner).peekNextStartedActivity() != null);
        assertTrue(startNext(owner) instanceof LoginActivity);
        assertFalse(SharedPreferenceManager.isLogined(owner));
        assertTrue(owner.isFinishing());
    }

    private static MainActivityWorkshopOwner changePassword(String old, String newPassword, String confirm) {
        // Each call signs in and opens the profile anew, so the three fields are set on a fresh
        // ResetPasswordFragment.
        final MainActivityWorkshopOwner owner = ownerOnProfile();
        owner.findViewById(R.id.profile_change_password).performClick();
        waitUntil("the change password screen", () -> shown(owner) instanceof ResetPasswordFragment);
        ((EditText) owner.findViewById(R.id.old_password)).setText(old);
        ((EditText) owner.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) owner.findViewById(R.id.confirm_password)).setText(confirm);
        owner.findViewById(R.id.reset_password).performClick();
        return owner;
    }

    @Test
    public void changePasswordFromTheProfile() {
        final MainActivityWorkshopOwner owner = changePassword("owner123", "secret9", "secret9");
        waitUntil("the profile again", () -> shown(owner) instanceof MyProfileFragment);
        // passwordOf(1) reads the owner's password as the server now stores it.
        assertEquals("secret9", server.passwordOf(1));
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndAMismatch() {
        final MainActivityWorkshopOwner owner = changePassword("wrong", "secret9", "secret9");
        // A wrong old password raises an alert with the change_password string and leaves the
        // server's password as it was.
        waitUntil("the wrong password alert", () -> dialogWith(string(owner, R.string.change_password)) != null);
        assertEquals("owner123", server.passwordOf(1));

        // A mismatch is caught before any request: its dialog exists right after the click, with
        // no wait.
        changePassword("owner123", "secret9", "secret8");
        assertNotNull(dialogWith(string(owner, R.string.conf_mismatch)));
    }
}
