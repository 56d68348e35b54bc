/*
 * Checks which screen SplashActivity opens next: LoginActivity when no login is stored,
 * MainActivity after Harness.storeLogin, and nothing at all for an instance destroyed right after
 * setup.
 */
package com.allelor.pfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void opensLoginWhenLoggedOutAndMainWhenLoggedIn() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This first check depends on no login being stored yet, so storeLogin has to stay below
        // it.
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted(splash).getComponent().getClassName());

        Harness.storeLogin("4", "Asha Verma", "2", "7");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), Harness.nextStarted(splash).getComponent().getClassName());

        // left during the delay: no screen opens after it
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop().destroy();
        // Gives Harness.waitFor repeated turns, every 50 ms for 1.5 seconds of wall-clock time,
        // before checking that no activity was started.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Harness.waitFor(() -> true);
            Thread.sleep(50);
        }
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
