/*
 * Starts the app at SplashActivity with no stored login and checks that LoginActivity is the next
 * screen requested. It then builds the login screen from that same intent and checks it has the
 * sign-in button and both input fields.
 */
package com.pelverel.pelverel_business;

import android.app.Activity;
import android.widget.EditText;

import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.common.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashWithoutStoredLoginOpensTheLoginForm() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity also removes the intent from the shadow's record, so it can be
        // read only once.
        android.content.Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.rlLogin));
        assertNotNull((EditText) login.findViewById(R.id.etUserId));
        assertNotNull((EditText) login.findViewById(R.id.etPassword));
    }
}
