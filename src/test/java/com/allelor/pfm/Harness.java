package com.allelor.pfm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import com.allelor.others.UserDetails;
import com.allelor.server.PfmServer;

import java.util.concurrent.Callable;

/** Shared by the tests and the start: the server stand-in, a stored login, and waiting for the app's threads. */
public final class Harness {
    private static PfmServer server;

    /** Starts the server stand-in once on a free port and points pfm.server at it. */
    public static PfmServer server() throws Exception {
        if (server == null) {
            server = PfmServer.start(0);
            System.setProperty("pfm.server", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Stores a login as LoginActivity does for a seeded account. */
    public static void storeLogin(String userId, String title, String departmentId, String districtId) {
        RuntimeEnvironment.getApplication().getSharedPreferences(UserDetails.USER_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(UserDetails.USER_ID, userId).putString(UserDetails.USER_TITLE, title)
                .putString(UserDetails.DEPARTMENT_ID, departmentId).putString(UserDetails.DISTRICT_ID, districtId)
                .putBoolean(UserDetails.IS_USER_LOGIN, true).commit();
    }

    /** Runs the main looper until the condition holds, letting background threads work in between. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a shown view under root displays exactly this text. */
    public static boolean hasText(View root, String text) {
        if (!root.isShown()) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (hasText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The AlertDialog of the dialog fragment shown under this tag, or null. */
    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Waits until the activity starts another one and returns its intent. */
    public static Intent nextStarted(final android.app.Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}
