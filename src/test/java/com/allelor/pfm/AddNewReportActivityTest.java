/*
 * Robolectric tests that drive AddNewReportActivity end to end against the PfmServer returned by
 * Harness.server(), after storing a logged-in user with id 4 and department 2. Helpers open the
 * form, write files into public storage, and operate the image picker, the document choice dialog,
 * the spot dialog, the file picker and the officer list, idling the main looper or waiting where
 * screens load asynchronously. Tests cover loading from server, offline cache or error, filling
 * the form, officer selection across lifecycle changes, location requests, and a full upload that
 * MainActivity then lists.
 */
package com.allelor.pfm;

import static android.Manifest.permission.*;
import static com.allelor.pfm.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.allelor.fragments.CustomProgressDialogFragment;
import com.allelor.others.UserDetails;
import com.allelor.server.PfmServer;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.textfield.TextInputLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import net.yazeed44.imagepicker.ui.PickerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddNewReportActivityTest {
    /**
     * cancelAllCroutons clears croutons still showing or pending so they do not carry into the
     * next test.
     */
    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
    }

    private static AddNewReportActivity open(Intent i) throws Exception {
        // The server and the stored login must exist before the activity is built, because setup()
        // runs it through create, start and resume at once.
        server();
        storeLogin("4", "Asha Verma", "2", "7");
        AddNewReportActivity a = Robolectric.buildActivity(AddNewReportActivity.class, i).setup().get();
        // Waits for the form layout to show, which the first test treats as the sign that loading
        // succeeded.
        waitFor(() -> shown(a.findViewById(R.id.layout_main_add_report)));
        return a;
    }

    private static String t(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File put(String dir, String name) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        f.getParentFile().mkdirs();
        // Each file's content is its own name, so uploaded bytes can be matched to the right
        // source file; mkdirs covers nested names such as Camera/b.png.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    private static <T> T find(View v, Class<T> c) {
        // Depth-first: the view itself is tested first, then each child in order, so the first
        // match in tree order is returned, or null.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Opens the Picker the activity started, ticks the rows and taps Done; returns the list shown. */
    private static ListView pick(Activity a, int... rows) throws Exception {
        PickerActivity p = Robolectric.buildActivity(PickerActivity.class, nextStarted(a)).setup().get();
        ListView l = find(p.getWindow().getDecorView(), ListView.class);
        // Position and id are both the row index, and rows are ticked in the order given.
        for (int r : rows) l.performItemClick(null, r, r);
        ((ViewGroup) l.getParent()).getChildAt(1).performClick();
        return l;
    }

    /**
     * Opens the add-document choice dialog and taps entry which; in the tests below entry 0 leads
     * to the image picker and entry 1 to the file picker.
     */
    private static void choose(AddNewReportActivity a, int which) {
        a.findViewById(R.id.btn_add_document).performClick();
        // Idling lets the dialog fragment tagged document_list be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("document_list");
        ((androidx.appcompat.app.AlertDialog) f.getDialog()).getListView().performItemClick(null, which, which);
    }

    private static void spot(AddNewReportActivity a, String filter) {
        a.findViewById(R.id.layout_spots).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView l = find(d, ListView.class);
        // Three spots before filtering and one after; the tests filter with MILL and with mill and
        // reach the same spot, so matching ignores case.
        assertEquals(3, l.getCount());
        find(d, EditText.class).setText(filter);
        assertEquals(1, l.getCount());
        l.performItemClick(null, 0, 0);
    }

    private static FilePickerDialog file(AddNewReportActivity a) throws Exception {
        choose(a, 1);
        // The file picker is fetched as the latest shown dialog, not from the fragment manager.
        FilePickerDialog d = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ListView l = d.findViewById(com.github.angads25.filepicker.R.id.fileList);
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows already created as list children are scanned, and a row named fixation.pdf is
        // ticked before select is pressed.
        for (int i = 0; i < l.getChildCount(); i++) {
            if (((TextView) l.getChildAt(i).findViewById(com.github.angads25.filepicker.R.id.fname)).getText().toString().equals("fixation.pdf"))
                l.performItemClick(l.getChildAt(i), i, i);
        }
        d.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        return d;
    }

    @Test
    public void loadsFromServerOrOfflineCacheElseShowsError() throws Exception {
        // A successful load leaves the spot and user lists in preferences, which the offline case
        // below depends on.
        open(null);
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(UserDetails.USER_PREFERENCES, 0);
        assertTrue(p.getString(UserDetails.SPOT_LIST, "").contains("Old Mill Plot"));
        assertTrue(p.getString(UserDetails.USERS_LIST, "").contains("Leela Das"));
        String server = System.getProperty("pfm.server");
        // Points requests at a local port the test expects to refuse, so loading fails and the
        // error layout shows; the old value goes back in finally so later tests reach the server.
        System.setProperty("pfm.server", "http://127.0.0.1:1");
        try {
            AddNewReportActivity a = Robolectric.buildActivity(AddNewReportActivity.class).setup().get();
            waitFor(() -> shown(a.findViewById(R.id.layout_error)));
            assertEquals("Unable to connect", t(a, R.id.error_text));

            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With both network types cleared, the activity builds the form from the cached lists,
            // visible right after setup with no wait.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            AddNewReportActivity b = Robolectric.buildActivity(AddNewReportActivity.class).setup().get();
            assertTrue(shown(b.findViewById(R.id.layout_main_add_report)));

            // An empty cached user list is not enough for the form, so the error layout shows even
            // offline.
            p.edit().putString(UserDetails.USERS_LIST, "[]").commit();
            AddNewReportActivity c = Robolectric.buildActivity(AddNewReportActivity.class).setup().get();
            assertTrue(shown(c.findViewById(R.id.layout_error)));
            assertFalse(shown(c.findViewById(R.id.layout_main_add_report)));
        } finally {
            System.setProperty("pfm.server", server);
        }
    }

    @Test
    public void spotImageAndDocumentPickersFillTheForm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Files go into DCIM, a nested Camera folder, Pictures and Downloads; the image picker
        // below lists three entries.
        put(Environment.DIRECTORY_DCIM, "a.jpg");
        put(Environment.DIRECTORY_DCIM, "Camera/b.png");
        put(Environment.DIRECTORY_DCIM, "notes.txt");
        put(Environment.DIRECTORY_PICTURES, "c.jpg");
        put(Environment.DIRECTORY_DOWNLOADS, "fixation.pdf");
        AddNewReportActivity a = open(null);

        spot(a, "MILL");
        assertEquals("Old Mill Plot", t(a, R.id.txt_spot));

        a.findViewById(R.id.btn_add_images).performClick();
        // Ticking rows 0 and 2 adds two image views; closing the first leaves one.
        assertEquals(3, pick(a, 0, 2).getCount());
        ViewGroup images = a.findViewById(R.id.layout_reports_images);
        assertEquals(2, images.getChildCount());
        images.getChildAt(0).findViewById(R.id.file_close).performClick();
        assertEquals(1, images.getChildCount());

        ViewGroup files = a.findViewById(R.id.layout_reports_files);
        FilePickerDialog d = file(a);
        // The file picker opens in the public Downloads folder, where fixation.pdf was written.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                ((TextView) d.findViewById(com.github.angads25.filepicker.R.id.dir_path)).getText().toString());
        assertEquals(1, files.getChildCount());
        assertEquals("pdf", ((TextView) files.getChildAt(0).findViewById(R.id.file_ext)).getText().toString());

        // Choosing the image entry for the document slot leaves only one of the two tapped rows
        // checked, and the slot then holds a png in place of the pdf, still a single file.
        choose(a, 0);
        assertEquals(1, pick(a, 0, 1).getCheckedItemCount());
        assertEquals(1, files.getChildCount());
        assertEquals("png", ((TextView) files.getChildAt(0).findViewById(R.id.file_ext)).getText().toString());
        files.getChildAt(0).findViewById(R.id.file_close).performClick();
        assertEquals(0, files.getChildCount());
    }

    /**
     * Opens the officer list from the form and waits until both officer rows have loaded.
     */
    private static MultiCheckListActivity officers(AddNewReportActivity a) throws Exception {
        a.findViewById(R.id.btn_add_users).performClick();
        MultiCheckListActivity m = Robolectric.buildActivity(MultiCheckListActivity.class, nextStarted(a)).setup().get();
        ViewGroup rows = m.findViewById(R.id.layout_items);
        waitFor(() -> rows.getChildCount() == 2);
        return m;
    }

    private static void tap(MultiCheckListActivity m, int i) {
        ((ViewGroup) m.findViewById(R.id.layout_items)).getChildAt(i).findViewById(R.id.layout_main_list).performClick();
    }

    private static String title(ViewGroup rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.txt_title)).getText().toString();
    }

    /**
     * Taps a menu item in the officer list, then passes that list's result code and intent to the
     * form by hand as an activity result.
     */
    private static void back(AddNewReportActivity a, MultiCheckListActivity m, int item) {
        shadowOf(m).clickMenuItem(item);
        shadowOf(a).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
    }

    @Test
    public void officersLeaveOutUserRestoreSearchToggleAndReturn() throws Exception {
        AddNewReportActivity a = open(null);
        MultiCheckListActivity m = officers(a);
        ViewGroup rows = m.findViewById(R.id.layout_items);
        assertEquals("Ravi Menon", title(rows, 0));
        assertEquals("Leela Das", title(rows, 1));
        EditText search = m.findViewById(R.id.txt_search_item);
        search.setText("R"); // its row is still pending at the next keystroke
        search.setText("LEE");
        // Typing LEE right after R checks that rows from the earlier search do not remain: the
        // wait ends when the last row is the second officer, and exactly one row must be left.
        waitFor(() -> rows.getChildCount() > 0 && title(rows, rows.getChildCount() - 1).equals("Leela Das"));
        assertEquals(1, rows.getChildCount());
        // Ticks the one filtered row, the second officer; clearing the search must keep that tick
        // while both rows return.
        tap(m, 0);
        search.setText("");
        waitFor(() -> rows.getChildCount() == 2);
        tap(m, 0);
        // Done returns both ids, and the form lists the officers in list order even though the
        // second was ticked first.
        back(a, m, R.id.action_done);
        assertEquals(Arrays.asList("5", "6"), shadowOf(m).getResultIntent().getStringArrayListExtra("result"));
        ViewGroup users = a.findViewById(R.id.layout_reports_users);
        assertEquals("Ravi Menon", title(users, 0));
        assertEquals("Leela Das", title(users, 1));

        m = officers(a);
        // Reopening restores the two ticks; unticking both and leaving by Home shows a toast
        // instead of returning an empty selection.
        assertEquals(2, m.getCheckedItems().size());
        tap(m, 0);
        tap(m, 1);
        back(a, m, android.R.id.home);
        assertEquals("No Users selected", ShadowToast.getTextOfLatestToast());

        // left or recreated while the list loads: closing the progress dialog does not throw
        ActivityController<MultiCheckListActivity> left = Robolectric.buildActivity(MultiCheckListActivity.class, m.getIntent())
                .create().start().postCreate(null).resume();
        // This instance is paused, saved and stopped before its list arrives; the wait checks the
        // rows still fill in.
        left.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> ((ViewGroup) left.get().findViewById(R.id.layout_items)).getChildCount() == 2);
        ActivityController<MultiCheckListActivity> turned = Robolectric.buildActivity(MultiCheckListActivity.class, m.getIntent())
                .create().start().postCreate(null).resume();
        MultiCheckListActivity before = turned.get();
        // recreate swaps in a new instance while the old one's load is in flight; the old
        // instance's list must still fill.
        turned.recreate();
        waitFor(() -> ((ViewGroup) before.findViewById(R.id.layout_items)).getChildCount() == 2);
    }

    @Test
    public void locationAskedBeforeConnectingIsFollowedUntilTheScreenCloses() throws Exception {
        server();
        storeLogin("4", "Asha Verma", "2", "7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // resumed, with the main looper not run yet, so the client is still connecting
        ActivityController<AddNewReportActivity> c = Robolectric.buildActivity(AddNewReportActivity.class).create().start().postCreate(null).resume();
        // Asking before the location client connects gives the retry toast, yet once loading ends
        // a location listener is registered.
        c.get().findViewById(R.id.btn_get_location).performClick();
        assertEquals("Unable to get location, try again", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shown(c.get().findViewById(R.id.layout_main_add_report)));
        assertFalse(lm.getLocationUpdateListeners().isEmpty());
        // Destroying the activity must remove every location listener it registered.
        c.pause().stop().destroy();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void submitChecksEachFieldThenUploadsAndMainListsTheReport() throws Exception {
        PfmServer s = server();
        storeLogin("4", "Asha Verma", "2", "7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        File a1 = put(Environment.DIRECTORY_DCIM, "a.jpg"), b1 = put(Environment.DIRECTORY_DCIM, "b.png");
        File fix = put(Environment.DIRECTORY_DOWNLOADS, "fixation.pdf");
        // MainActivity's report count is read first so the new report can be checked as one more.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shown(main.findViewById(R.id.layout_progress)));
        int before = Integer.parseInt(t(main, R.id.txt_total_reports));
        main.findViewById(R.id.fab_add_new_report).performClick();
        // The intent MainActivity launched is reused so the later result goes back to that same
        // request.
        Intent add = nextStarted(main);
        AddNewReportActivity a = open(add);
        int stored = s.reports.size();
        View submit = a.findViewById(R.id.btn_add_report);

        // Each submit below fixes one missing field and expects the next check's message, giving
        // the order remarks, images, documents, spot, location.
        submit.performClick();
        assertEquals("Remarks required", ((TextInputLayout) a.findViewById(R.id.inputLayout_report_remarks)).getError().toString());
        // nanoTime makes the remarks unique, so the list check can only match this report.
        String remarks = "Upload check " + System.nanoTime();
        ((EditText) a.findViewById(R.id.txt_report_remarks)).setText(remarks);
        submit.performClick();
        assertEquals("Please add at least 1 image", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_add_images).performClick();
        pick(a, 0, 1);
        submit.performClick();
        assertEquals("Please add at least 1 file/image", ShadowToast.getTextOfLatestToast());
        file(a);
        submit.performClick();
        assertEquals("Select spot from list", ShadowToast.getTextOfLatestToast());
        spot(a, "mill");
        submit.performClick();
        assertEquals("Location coordinates required", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, s.reports.size());

        // Reset so the permission toast read next is known to come from this click.
        ShadowToast.reset();
        a.findViewById(R.id.btn_get_location).performClick();
        // Without location permission the button asks the user to enable it in settings instead of
        // reading a position.
        assertEquals("Enable Location permission from settings", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(26.85);
        l.setLongitude(80.95);
        l.setTime(System.currentTimeMillis());
        // A last known GPS fix lets the button fill the coordinates right away.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        a.findViewById(R.id.btn_get_location).performClick();
        assertEquals("26.85", t(a, R.id.txt_report_latitude));
        assertEquals("80.95", t(a, R.id.txt_report_longitude));

        MultiCheckListActivity m = officers(a);
        tap(m, 0);
        tap(m, 1);
        back(a, m, R.id.action_done);

        submit.performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        CustomProgressDialogFragment pd = (CustomProgressDialogFragment) a.getSupportFragmentManager().findFragmentByTag("attachments");
        waitFor(a::isFinishing);
        // The dialog's arguments keep its last text, showing the upload reached 100%.
        assertEquals("Uploading...\n100%", pd.getArguments().getString("text"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("refresh", false));

        PfmServer.Report r = s.reports.get(s.reports.size() - 1);
        // Spot 12 comes from the chosen spot, user 4 and department 2 from the stored login, then
        // the coordinates, remarks and both officer ids.
        assertEquals(Arrays.asList("12", "4", "2", "26.85", "80.95", remarks, Arrays.asList("5", "6")),
                Arrays.asList(r.spotId, r.userId, r.departmentId, r.latitude, r.longitude, r.remarks, r.users));
        assertEquals(2, r.images.size());
        assertEquals(1, r.fixations.size());
        // Bytes are compared against the source files: images in pick order, and the pdf as the
        // one fixation.
        assertArrayEquals(Files.readAllBytes(a1.toPath()), r.files.get(r.images.get(0)));
        assertArrayEquals(Files.readAllBytes(b1.toPath()), r.files.get(r.images.get(1)));
        assertArrayEquals(Files.readAllBytes(fix.toPath()), r.files.get(r.fixations.get(0)));

        // Handing the add screen's result to MainActivity makes it reload: the total rises by one
        // and a row carries these remarks.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, result);
        waitFor(() -> t(main, R.id.txt_total_reports).equals(String.valueOf(before + 1)));
        ViewGroup list = main.findViewById(R.id.layout_reports);
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++)
            listed |= ((TextView) list.getChildAt(i).findViewById(R.id.txt_remarks)).getText().toString().equals(remarks);
        assertTrue(listed);
    }
}
