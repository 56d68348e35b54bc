/*
 * Checks ReportDetailActivity against the local PfmServer, using reports created by upload, which
 * posts a multipart form straight to the server. A test reaches the detail screen either from a
 * card in MainActivity or through detail with a report_id extra, then waits for the detail, empty
 * or error panel to become visible. Robolectric shadows of the package manager, toasts, download
 * manager, notifications and application let the tests check which intents start, which downloads
 * are queued and when the completion receiver is registered.
 */
package com.allelor.pfm;

import static com.allelor.pfm.Harness.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allelor.others.UserDetails;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.iwf.photopicker.PhotoPagerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportDetailActivityTest {
    private Activity a;
    private ActivityController<ReportDetailActivity> controller;

    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
    }

    /** Stores a report by a multipart POST as the upload does; names ending in pdf go as fixations. */
    private static int upload(String... files) throws Exception {
        // The URL comes from pfm.server, so uploads go wherever the current server setting points.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("pfm.server") + "/api/reports/store").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xB");
        // Name and value pairs: each even index holds a field name and the following odd index its
        // value, with the credentials taken from UserDetails.PFM_AUTH.
        String[] f = {"public_key", UserDetails.PFM_AUTH[0], "hash", UserDetails.PFM_AUTH[1], "user_id", "4", "department_id", "2",
                "spot_id", "12", "users", "5,6", "latitude", "26.85", "longitude", "80.94", "remarks", "Fence mended."};
        StringBuilder s = new StringBuilder();
        // Each pair becomes a part framed by the boundary xB with CRLF line ends, as
        // multipart/form-data requires.
        for (int i = 0; i < f.length; i += 2)
            s.append("--xB\r\nContent-Disposition: form-data; name=\"" + f[i] + "\"\r\n\r\n" + f[i + 1] + "\r\n");
        // Every file part carries the one-byte body x. A name ending in pdf, such as c.pdf, goes
        // under report_fixation, and any other name, such as a.jpg, goes under report_images[].
        for (String n : files)
            s.append("--xB\r\nContent-Disposition: form-data; name=\"" + (n.endsWith("pdf") ? "report_fixation" : "report_images[]")
                    + "\"; filename=\"" + n + "\"\r\n\r\nx\r\n");
        c.getOutputStream().write((s + "--xB--\r\n").getBytes("UTF-8"));
        // Reading the response completes the request, and the JSON reply gives the new report's
        // id.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("report_id");
    }

    private Activity open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume, so its first load has begun
        // when open returns.
        controller = Robolectric.buildActivity(ReportDetailActivity.class, intent).setup();
        a = controller.get();
        return a;
    }

    /**
     * Stores the login before opening the screen with the id as a String extra, then waits for the
     * given panel to show.
     */
    private void detail(String id, int panel) throws Exception {
        storeLogin("4", "Asha Verma", "2", "7");
        open(new Intent().putExtra("report_id", id));
        await(panel);
    }

    private void await(final int panel) throws Exception {
        waitFor(() -> shown(a.findViewById(panel)));
    }

    private String t(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds a view inside the i-th child of a row layout, which holds one child per attachment or
     * officer.
     */
    private View item(int row, int i, int id) {
        return ((ViewGroup) a.findViewById(row)).getChildAt(i).findViewById(id);
    }

    /**
     * Registers an activity for VIEW intents with the geo scheme, so that show-on-map finds an app
     * to start.
     */
    private static void mapsApp() throws Exception {
        ComponentName maps = new ComponentName("com.maps", "com.maps.Map");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, f);
    }

    @Test
    public void cardButtonsOpenDetailOfUploadedReportAndMap() throws Exception {
        server();
        storeLogin("4", "Asha Verma", "2", "7");
        // Uploads two images and one PDF; the new report is dated today, as the detail check below
        // expects.
        int id = upload("a.jpg", "b.gif", "c.pdf");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first card, which is expected to be the report just uploaded.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.layout_reports)).getChildCount() > 0);
        View card = ((ViewGroup) main.findViewById(R.id.layout_reports)).getChildAt(0);
        card.findViewById(R.id.btn_show_on_map).performClick();
        // With no app registered for geo intents yet, the map button starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        mapsApp();
        card.findViewById(R.id.btn_show_on_map).performClick();
        // The geo URI carries the uploaded coordinates both as the location and as the query.
        assertEquals("geo:26.85,80.94?q=26.85,80.94", shadowOf(main).getNextStartedActivity().getDataString());
        card.findViewById(R.id.btn_view_report).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), view.getComponent().getClassName());
        // The card passes the report id as a String extra, not an int.
        assertEquals("" + id, view.getStringExtra("report_id"));

        open(view);
        await(R.id.layout_report_detail);
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(new Date()), t(R.id.txt_report_date));
        // Spot 12 from the upload resolves to its name, and users 5 and 6 count as two officers,
        // listed in that order below.
        assertEquals(asList("Old Mill Plot", "26.85", "80.94", "Fence mended.", "2 images attached", "1 files attached", "2 officers"),
                asList(t(R.id.txt_report_spot), t(R.id.txt_report_latitude), t(R.id.txt_report_longitude), t(R.id.txt_report_remarks),
                        t(R.id.images_count), t(R.id.fixation_document_count), t(R.id.users_count)));
        // The gif counts as an image like the jpg, and the single PDF is the only fixation
        // document.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.row_layout_images)).getChildCount());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.row_layout_fixation_document)).getChildCount());
        assertEquals("Ravi Menon", ((TextView) item(R.id.row_layout_users, 0, R.id.txt_title)).getText().toString());
        assertEquals("Leela Das", ((TextView) item(R.id.row_layout_users, 1, R.id.txt_title)).getText().toString());
        a.findViewById(R.id.btn_show_on_map).performClick();
        assertEquals("geo:26.85,80.94?q=26.85,80.94", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void noAttachmentsUnknownIdNoServerAndReloads() throws Exception {
        server();
        String server = System.getProperty("pfm.server");
        detail("2", R.id.layout_report_detail);
        assertEquals("No images attached", t(R.id.images_count));
        assertEquals("No files attached", t(R.id.fixation_document_count));
        mapsApp();
        a.findViewById(R.id.btn_show_on_map).performClick();
        // Even with a maps app registered, the map button of report 2 starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        // An id one past the report just uploaded does not exist yet, so the empty panel shows;
        // the next upload is expected to take that id, so refresh then finds it.
        detail("" + (upload() + 1), R.id.layout_empty);
        upload();
        a.findViewById(R.id.empty_refresh).performClick();
        await(R.id.layout_report_detail);

        System.setProperty("pfm.server", "http://127.0.0.1:1");
        try {
            // The finally block restores the server address even if the error panel never shows,
            // so the retry below and later tests reach the server.
            detail("2", R.id.layout_error);
        } finally {
            System.setProperty("pfm.server", server);
        }
        a.findViewById(R.id.error_retry).performClick();
        await(R.id.layout_report_detail);
    }

    @Test
    public void previewAndDownload() throws Exception {
        server();
        String server = System.getProperty("pfm.server");
        // The fourth file name holds a parent-directory step and, since it ends in pdf, becomes
        // the second fixation document.
        detail("" + upload("a.jpg", "b.gif", "c.pdf", "../out.pdf"), R.id.layout_report_detail);
        item(R.id.row_layout_images, 0, R.id.layout_file_main).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPagerActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets the image URL built from the server address and the report_images
        // upload folder.
        assertEquals(asList(server + "/app/uploads/report_images/a.jpg"), preview.getStringArrayListExtra("photos"));
        item(R.id.row_layout_images, 1, R.id.layout_file_main).performClick();
        // The gif opens no preview and asks for a download through a toast instead.
        assertEquals("Download the file to view", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        item(R.id.row_layout_fixation_document, 0, R.id.layout_file_main).performClick();
        assertEquals("Download file to view", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Grants permission to write storage up front so the download buttons below can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        item(R.id.row_layout_fixation_document, 1, R.id.file_download).performClick();
        // The file whose name holds a parent-directory step queues no download.
        assertEquals(0, dm.getRequestCount());
        item(R.id.row_layout_fixation_document, 0, R.id.file_download).performClick();
        assertEquals(1, dm.getRequestCount());
        assertEquals(server + "/app/uploads/report_fixation/c.pdf", shadowOf(dm.getRequest(0)).getUri().toString());
        // The request saves the file under its own name in the public Downloads folder.
        assertEquals(new File(downloads, "c.pdf").getPath(), shadowOf(dm.getRequest(0)).getDestination().getPath());

        downloads.mkdirs();
        new File(downloads, "a.jpg").createNewFile();
        // a.jpg already exists in Downloads, so the button opens a chooser to view that file
        // instead of downloading it again, and the request count stays at 1.
        item(R.id.row_layout_images, 0, R.id.file_download).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(new File(downloads, "a.jpg")), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        assertEquals(1, dm.getRequestCount());

        // a second download before the first completes: its receiver replaces the first one
        item(R.id.row_layout_images, 1, R.id.file_download).performClick();
        assertEquals(2, dm.getRequestCount());
        // A count of one means the second download's receiver took the first one's place.
        assertEquals(1, downloadReceivers());
        ShadowNotificationManager nm = shadowOf((NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE));
        // A completion for id 2 posts no notification, while id 1 posts the completion
        // notification and leaves no receiver registered.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.size());
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download completed!", shadowOf(nm.getAllNotifications().get(0)).getContentText());
        assertEquals(0, downloadReceivers());

        // leaving the screen during a download unregisters its receiver
        item(R.id.row_layout_images, 1, R.id.file_download).performClick();
        assertEquals(1, downloadReceivers());
        // Destroying the activity while a download is pending unregisters its receiver.
        controller.destroy();
        assertEquals(0, downloadReceivers());
    }

    private static int downloadReceivers() {
        // Asks the application's shadow which registered receivers match a download-complete
        // intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size();
    }
}
