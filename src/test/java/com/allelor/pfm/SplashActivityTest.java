package com.allelor.pfm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void opensLoginWhenLoggedOutAndMainWhenLoggedIn() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted(splash).getComponent().getClassName());

        Harness.storeLogin("4", "Asha Verma", "2", "7");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), Harness.nextStarted(splash).getComponent().getClassName());
    }
}
