/*
 * Drives LoginActivity against the local PfmServer by filling the username and password fields and
 * clicking the login button through submit. A seeded account must open MainActivity and store its
 * user record. Empty fields must show inline errors without starting a request, and a wrong
 * password must show a refusal and leave the user logged out.
 */
package com.allelor.pfm;

import static com.allelor.pfm.Harness.hasText;
import static com.allelor.pfm.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.allelor.others.UserDetails;
import com.google.android.material.textfield.TextInputLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Harness.server();
        // Each test gets a fresh activity, taken through create, start and resume so its views
        // exist before submit touches them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Croutons are queued apart from the activity, so any left from one test are dropped
        // before the next.
        Crouton.cancelAllCroutons();
    }

    private void submit(String username, String password) {
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void seededAccountStoresTheUserAndOpensMain() throws Exception {
        submit("asha", "field123");
        // The login runs off the main thread, so nextStarted keeps idling the main looper until
        // the activity starts MainActivity.
        assertEquals(MainActivity.class.getName(), Harness.nextStarted(login).getComponent().getClassName());
        SharedPreferences pref = login.getSharedPreferences(UserDetails.USER_PREFERENCES, 0);
        assertTrue(pref.getBoolean(UserDetails.IS_USER_LOGIN, false));
        // Joins the four stored values with bars so that one assertion checks user id 4, the
        // title, department 2 and district 7 together.
        assertEquals("4|Asha Verma|2|7", pref.getString(UserDetails.USER_ID, "") + "|" + pref.getString(UserDetails.USER_TITLE, "")
                + "|" + pref.getString(UserDetails.DEPARTMENT_ID, "") + "|" + pref.getString(UserDetails.DISTRICT_ID, ""));
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndAWrongPasswordTheRefusal() throws Exception {
        submit("", "field123");
        assertEquals("Username required", ((TextInputLayout) login.findViewById(R.id.input_layout_username)).getError().toString());
        assertNull(((TextInputLayout) login.findViewById(R.id.input_layout_password)).getError());
        submit("asha", "");
        assertEquals("Password required", ((TextInputLayout) login.findViewById(R.id.input_layout_password)).getError().toString());
        // No progress fragment after the two empty submissions shows that validation stopped them
        // before any request.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("progress"));

        submit("asha", "wrong");
        waitFor(() -> hasText(login.findViewById(R.id.crouton_layout), "Invalid username or password"));
        // The refused login leaves the logged-in flag at its false default.
        assertFalse(login.getSharedPreferences(UserDetails.USER_PREFERENCES, 0).getBoolean(UserDetails.IS_USER_LOGIN, false));
    }
}
