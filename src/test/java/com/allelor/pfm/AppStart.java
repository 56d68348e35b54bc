package com.allelor.pfm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher activity in Robolectric against the server stand-in and prints the screen it
 * reaches. With -Dpfm.user and -Dpfm.password it logs in on the login screen and prints the report list.
 * Run as: mvn -B test -Dtest=AppStart [-Dpfm.user=asha -Dpfm.password=field123]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Harness.server();
        Activity screen = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        String user = System.getProperty("pfm.user");
        if (screen instanceof LoginActivity && user != null) {
            ((EditText) screen.findViewById(R.id.txt_username)).setText(user);
            ((EditText) screen.findViewById(R.id.txt_password)).setText(System.getProperty("pfm.password", ""));
            screen.findViewById(R.id.btn_login).performClick();
            screen = follow(screen);
        }
        Thread.sleep(1500);
        Harness.waitFor(() -> true);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static Activity follow(Activity from) throws Exception {
        Intent next = Harness.nextStarted(from);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
