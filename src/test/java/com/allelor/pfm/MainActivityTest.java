/*
 * Opens MainActivity as the user stored by Harness.storeLogin and checks its monthly report list
 * against the local PfmServer. Each test builds the activity through start, which waits for the
 * progress panel to hide, then clicks the filter dialog, drawer items or error retry and waits on
 * the main looper. Tests that point pfm.server at a port with no listener rely on tearDown to
 * restore it. setUp resets the server's latestVersionCode because the update test changes it.
 */
package com.allelor.pfm;

import static com.allelor.pfm.Harness.dialog;
import static com.allelor.pfm.Harness.hasText;
import static com.allelor.pfm.Harness.shown;
import static com.allelor.pfm.Harness.text;
import static com.allelor.pfm.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.allelor.others.UserDetails;
import com.google.android.material.navigation.NavigationView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server is started once and shared by every test in the JVM, so a version code set by
        // one test would otherwise carry into the next.
        Harness.server().latestVersionCode = 2;
        // Stores user 4 in department 2 and district 7 as logged in, so MainActivity starts with a
        // user whose reports it loads.
        Harness.storeLogin("4", "Asha Verma", "2", "7");
    }

    @After
    public void tearDown() throws Exception {
        Crouton.cancelAllCroutons();
        // Runs even when a test fails after switching to the unreachable address, so later tests
        // reach the server again.
        System.setProperty("pfm.server", "http://127.0.0.1:" + Harness.server().port());
    }

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Returns only once the first load is over, which the progress panel signals by leaving
        // VISIBLE.
        waitFor(() -> !shown(main.findViewById(R.id.layout_progress)));
        return main;
    }

    /**
     * month is the month picker's zero-based value, so 2 selects March and 0 selects January, as
     * the labels checked after each call show.
     */
    private void selectMonth(int month, int year) throws Exception {
        main.findViewById(R.id.btn_report_filter).performClick();
        waitFor(() -> dialog(main, "filter_dialog") != null);
        ((NumberPicker) dialog(main, "filter_dialog").findViewById(R.id.month_picker)).setValue(month);
        ((NumberPicker) dialog(main, "filter_dialog").findViewById(R.id.year_picker)).setValue(year);
        // The positive button applies the picked month and starts a reload; the wait below lets it
        // finish before the caller reads the labels.
        dialog(main, "filter_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shown(main.findViewById(R.id.layout_progress)));
    }

    private String label(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** How many reports the server holds for Asha this month. */
    private static String thisMonthsCount() throws Exception {
        // Report dates are matched on their year-month prefix, so any day of the current month
        // counts.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        // Counts department 2 reports that user 4 either wrote or is listed among, which is the
        // set the app's total is expected to equal.
        return String.valueOf(Harness.server().reports.stream().filter(r -> r.departmentId.equals("2") && r.date.startsWith(month)
                && (r.userId.equals("4") || r.users.contains("4"))).count());
    }

    private void drawerItem(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void monthFilterListsTheMonthsReportsAsCards() throws Exception {
        start();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertEquals("Asha Verma", text(nav.getHeaderView(0), R.id.txt_user_title));

        // Picker value 2 with year 2026 selects March 2026, for which the server is expected to
        // hold three of this user's reports, one card each.
        selectMonth(2, 2026);
        assertEquals("March 2026", label(R.id.txt_current_month));
        assertEquals("3", label(R.id.txt_total_reports));
        ViewGroup cards = (ViewGroup) main.findViewById(R.id.layout_reports);
        assertTrue(shown(cards));
        assertEquals(3, cards.getChildCount());
        assertEquals("March 20, 2026", text(cards.getChildAt(0), R.id.txt_date));
        assertEquals("North Canal Bank", text(cards.getChildAt(0), R.id.txt_spot));
        assertEquals("Canal bank planting done.", text(cards.getChildAt(0), R.id.txt_remarks));

        selectMonth(0, 2026);
        assertEquals("January 2026", label(R.id.txt_current_month));
        // A month with no reports shows the empty panel and a total of 0.
        assertTrue(shown(main.findViewById(R.id.layout_empty)));
        assertEquals("0", label(R.id.txt_total_reports));

        main.findViewById(R.id.btn_report_filter).performClick();
        waitFor(() -> dialog(main, "filter_dialog") != null);
        // The neutral button returns the filter to the current month.
        dialog(main, "filter_dialog").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The label is compared with the current month formatted in the default locale, in the
        // form the app is expected to use.
        waitFor(() -> label(R.id.txt_current_month).equals(new SimpleDateFormat("MMMM yyyy").format(new Date())));
        waitFor(() -> !shown(main.findViewById(R.id.layout_progress)));
        assertEquals(thisMonthsCount(), label(R.id.txt_total_reports));
    }

    @Test
    public void unreachableServerShowsTheErrorPanelAndRetryReloads() throws Exception {
        // Port 1 on the loopback address has no listener here, so the first load fails with a
        // connection error.
        System.setProperty("pfm.server", "http://127.0.0.1:1");
        start();
        assertTrue(shown(main.findViewById(R.id.layout_error)));
        waitFor(() -> hasText(main.findViewById(R.id.crouton_layout), "Unable to connect"));

        System.setProperty("pfm.server", "http://127.0.0.1:" + Harness.server().port());
        // Retry reloads after the property points back at the running server, which hides the
        // error panel.
        main.findViewById(R.id.error_retry).performClick();
        waitFor(() -> !shown(main.findViewById(R.id.layout_progress)));
        assertFalse(shown(main.findViewById(R.id.layout_error)));
        assertEquals(thisMonthsCount(), label(R.id.txt_total_reports));

        System.setProperty("pfm.server", "http://127.0.0.1:1");
        // With the server unreachable again, the manual update check reports the failure in the
        // info dialog.
        drawerItem(R.id.nav_update);
        waitFor(() -> dialog(main, "info_dialog") != null);
        assertTrue(hasText(dialog(main, "info_dialog").getWindow().getDecorView(), "Unable to connect to server"));
    }

    @Test
    public void updateCheckSaysThereIsNoneOrOffersANewerVersion() throws Exception {
        Harness.server().latestVersionCode = 1;
        start();
        // Waits for the check made at start to log its result, so it has finished before the
        // drawer item starts another one.
        waitFor(() -> !ShadowLog.getLogsForTag("Is update available?").isEmpty());
        drawerItem(R.id.nav_update);
        waitFor(() -> dialog(main, "info_dialog") != null);
        // A latest version code of 1 is expected to give the no-update message, and 2 an offer.
        assertTrue(hasText(dialog(main, "info_dialog").getWindow().getDecorView(), "No update available"));

        Harness.server().latestVersionCode = 2;
        drawerItem(R.id.nav_update);
        // Waits until the offer dialog is up and the check's progress dialog is gone.
        waitFor(() -> dialog(main, "app_update_dialog") != null && dialog(main, "progress") == null);
        dialog(main, "app_update_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = Harness.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.allelor.pfm", store.getDataString());
    }

    @Test
    public void logoutClearsThePreferencesAndOpensLogin() throws Exception {
        start();
        drawerItem(R.id.nav_logout);
        waitFor(() -> dialog(main, "logout") != null);
        dialog(main, "logout").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true); // runs the click
        controller.pause().saveInstanceState(new Bundle()).stop(); // the app is left during the wait
        // The confirmed logout starts LoginActivity and empties the whole preferences file, not
        // only the login flag.
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted(main).getComponent().getClassName());
        assertTrue(main.getSharedPreferences(UserDetails.USER_PREFERENCES, 0).getAll().isEmpty());
    }
}
