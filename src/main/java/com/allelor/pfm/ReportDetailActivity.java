/*
 * Shows one report fetched from the server by the ID passed in the launching intent: its date,
 * spot, coordinates, remarks, attached images, fixation files and assigned officers. onCreate
 * binds the views and calls getData, which posts a Volley request; the response goes to
 * parseJsonFeed, which fills the text views and builds one row per attachment or officer before
 * switching to the detail panel. Four panels (progress, error, empty, detail) are toggled by the
 * show* methods. Tapping an attachment's download button either opens an existing copy from the
 * public Downloads folder or enqueues it with DownloadManager, storing the URL and name in fields
 * that downloadAttachment and its completion receiver read later.
 */
package com.allelor.pfm;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.allelor.custom_views.RowLayout;
import com.allelor.data.FixationDocument;
import com.allelor.data.Image;
import com.allelor.data.Report;
import com.allelor.data.Spot;
import com.allelor.data.User;
import com.allelor.fragments.InfoDialogFragment;
import com.allelor.main.AppController;
import com.allelor.others.UserDetails;
import com.allelor.others.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPreview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the info dialog listener so the permission-denied dialog shown from the download
 * buttons can call back into this activity.
 */
public class ReportDetailActivity extends AppCompatActivity implements InfoDialogFragment.InfoDialogListener {
    /**
     * Pull-to-refresh container; the scroll listener enables it only while the content is scrolled
     * to the top.
     */
    private SwipeRefreshLayout refreshLayout;
    private FrameLayout crouton_view;
    private LinearLayout layout_error, layout_progress, layout_empty, layout_report_detail;
    private Button btnRetry;
    private Button btnRefresh;
    private TextView txtError;
    private ScrollView scrollView;
    private Crouton crouton;
    private TextView txt_report_date, txt_report_spot, txt_report_latitude, txt_report_longitude, txt_report_remarks,
            txt_images_count, txt_fixation_document_count, txt_users_count;
    private RowLayout row_layout_images, row_layout_fixation_document, row_layout_users;
    private LinearLayout btn_show_on_map;
    private SharedPreferences pref;
    /**
     * Report to show, taken from the "report_id" intent extra and sent as a request parameter;
     * stays empty when the intent carries no extras.
     */
    private String report_id = "";
    /**
     * Full URLs for each image attachment, appended as each response is parsed.
     */
    private ArrayList<String> images_paths = new ArrayList<>();
    /**
     * Full URLs for each fixation document, appended in the same way.
     */
    private ArrayList<String> file_paths = new ArrayList<>();

    //download file
    private BroadcastReceiver receiverDownloadComplete;
    private BroadcastReceiver receiverNotificationClicked;
    /**
     * Completion receiver for the download currently awaited; null when no download is pending,
     * which onDestroy and downloadAttachment check before unregistering.
     */
    private BroadcastReceiver receiver;
    private DownloadManager downloadManager;
    /**
     * ID returned by DownloadManager.enqueue, compared with the ID carried by each completion
     * broadcast.
     */
    private long myDownloadReference;
    /**
     * Set by a download button tap just before downloadAttachment runs, together with file_name.
     * They are kept in fields because, on Android M and later, the download starts from the
     * permission callback after the tap handler has returned.
     */
    private String file_url = "";
    private String file_name = "";
    /**
     * Coordinates of the loaded report as text: empty before any report is parsed and "0.0" when
     * the server sent null, both of which the map button treats as no location.
     */
    private String latitude = "";
    private String longitude = "";

    /**
     * Binds views and listeners, reads the report ID, then starts the first load; getData must
     * come last because it reads refreshLayout and the panels assigned here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Holds the signed-in user's ID and department, read again for each request in getData.
        pref = getSharedPreferences(UserDetails.USER_PREFERENCES, MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.report_id = bundle.getString("report_id");
        }

        crouton_view = findViewById(R.id.crouton_layout);
        layout_error = (LinearLayout) findViewById(R.id.layout_error);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
        layout_report_detail = (LinearLayout) findViewById(R.id.layout_report_detail);

        btnRetry = (Button) findViewById(R.id.error_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        btnRefresh = (Button) findViewById(R.id.empty_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        txtError = (TextView) findViewById(R.id.error_text);

        //register the view for scroll view to prevent it to conflict with refresh layout
        scrollView = (ScrollView) findViewById(R.id.scrollablContent);
        // Enabling refresh only at scroll position 0 lets the user scroll back up through the
        // content without a downward drag starting a reload.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (scrollView.getScrollY() == 0) {
                            refreshLayout.setEnabled(true);
                        } else {
                            refreshLayout.setEnabled(false);
                        }

                    }
                });

        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark, R.color.colorPrimaryDark);
        // Swipe-driven reloads keep the spinner instead of the progress panel, because getData
        // skips showProgress while isRefreshing is true.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                getData();
            }
        });

        txt_report_date = (TextView) findViewById(R.id.txt_report_date);
        txt_report_spot = (TextView) findViewById(R.id.txt_report_spot);
        txt_report_remarks = (TextView) findViewById(R.id.txt_report_remarks);
        txt_report_latitude = (TextView) findViewById(R.id.txt_report_latitude);
        txt_report_longitude = (TextView) findViewById(R.id.txt_report_longitude);
        txt_images_count = (TextView) findViewById(R.id.images_count);
        txt_fixation_document_count = (TextView) findViewById(R.id.fixation_document_count);
        txt_users_count = (TextView) findViewById(R.id.users_count);

        row_layout_images = (RowLayout) findViewById(R.id.row_layout_images);
        row_layout_fixation_document = (RowLayout) findViewById(R.id.row_layout_fixation_document);
        row_layout_users = (RowLayout) findViewById(R.id.row_layout_users);

        btn_show_on_map = (LinearLayout) findViewById(R.id.btn_show_on_map);
        btn_show_on_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both coordinates must be non-empty and neither may be the "0.0" value that
                // parseJsonFeed sets for a null; otherwise the tap does nothing.
                if (!latitude.equals("") && !longitude.equals("") && !latitude.equals("0.0") && !longitude.equals("0.0")) {
                    Log.i("latitude", latitude);
                    Log.i("longitude", longitude);
                    // The geo URI centres the map on the point and the q parameter repeats it so
                    // map apps place a marker there; latitude "12.5" and longitude "7.25" give
                    // geo:12.5,7.25?q=12.5,7.25.
                    Uri IntentUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, IntentUri);
                    // Starting the intent only when some app resolves it avoids
                    // ActivityNotFoundException on devices without a map app.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        getData();
    }


    /**
     * Loads the report for the first launch, the retry and refresh buttons and pull-to-refresh.
     * The request runs on the app's shared Volley queue, and Volley calls both listeners on the
     * main thread, so they update views directly.
     */
    public void getData() {
        // A pull-to-refresh already shows its own spinner, so the full-screen progress panel is
        // only shown for button or first-launch loads.
        if (!refreshLayout.isRefreshing()) {
            showProgress();
        }

        StringRequest request = new StringRequest(Request.Method.POST, Utils.url("https://reports.example/api/reports/show"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The spinner is stopped in both listeners so it stops when the request
                        // ends, whatever the result.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        if (response != null) {
                            Log.i("response", response);
                            parseJsonFeed(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                showError("Unable to connect");
                showCrouton(R.color.not_connected, "Unable to connect");
            }
        }) {
            // Form parameters for the POST body: the two entries of UserDetails.PFM_AUTH, the
            // stored user and department IDs (empty strings when not stored) and the report ID.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("public_key", UserDetails.PFM_AUTH[0]);
                params.put("hash", UserDetails.PFM_AUTH[1]);
                params.put("user_id", pref.getString(UserDetails.USER_ID, ""));
                params.put("department_id", pref.getString(UserDetails.DEPARTMENT_ID, ""));
                params.put("report_id", report_id);
                return params;
            }
        };

        Log.i("url_report_detail", request.getUrl());
        // Caching is off so every refresh reaches the server instead of replaying an earlier
        // response.
        request.setShouldCache(false);
        // Each attempt waits up to 25 seconds; Volley's default retry count and backoff multiplier
        // decide how many further attempts follow and how their timeouts grow.
        int socketTimeout = 25000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Parses the server reply. A "success" of 0 shows the empty panel and 1 fills the detail
     * panel; any other value leaves the panels as they were. A missing key or malformed JSON
     * raises JSONException, which shows the same error as a network failure.
     */
    private void parseJsonFeed(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);

            int success = jsonObj.getInt("success");

            if (success == 0) {
                showEmpty("NO record found");
            } else if (success == 1) {
                JSONArray dataarray = jsonObj.getJSONArray("data");
                // Only the first element of "data" is read; an empty array throws JSONException
                // and lands in the error branch.
                JSONObject feedObj = dataarray.getJSONObject(0);

                final Report report = new Report();

                report.setReport_id(feedObj.getInt("id"));
                report.setReport_date(feedObj.getString("report_date"));
                report.setRemarks(feedObj.getString("remarks"));

                // org.json's getString returns the text "null" for a JSON null, so that string is
                // the marker checked here, and such coordinates become "0.0".
                if (!feedObj.getString("latitude").equals("null")) {
                    report.setLatitude(feedObj.getString("latitude"));
                } else {
                    report.setLatitude("0.0");
                }

                if (!feedObj.getString("longitude").equals("null")) {
                    report.setLongitude(feedObj.getString("longitude"));
                } else {
                    report.setLongitude("0.0");
                }

                // Copied into the fields the map button reads, so the button acts on the
                // coordinates of the most recently parsed report.
                latitude = report.getLatitude();
                longitude = report.getLongitude();

                User user = new User();
                user.setUser_id(feedObj.getInt("user_id"));
                report.setUser(user);

                Spot spot = new Spot();
                // A null spot is shown as "N/A" with ID 0; otherwise "spot" must be a JSON object
                // with "id" and "title".
                if (!feedObj.getString("spot").equals("null")) {
                    JSONObject spotObj = feedObj.getJSONObject("spot");
                    spot.setSpot_id(spotObj.getInt("id"));
                    spot.setSpot_title(spotObj.getString("title"));
                } else {
                    spot.setSpot_id(0);
                    spot.setSpot_title("N/A");
                }

                report.setSpot(spot);

                // Converts the server's yyyy-MM-dd date into a long form with the full month name,
                // the day and the year.
                txt_report_date.setText(Utils.formattedDateFromString("yyyy-MM-dd", "MMMM dd, yyyy", report.getReport_date()));
                txt_report_spot.setText(report.getSpot().getSpot_title());
                txt_report_latitude.setText("" + report.getLatitude());
                txt_report_longitude.setText("" + report.getLongitude());
                txt_report_remarks.setText(report.getRemarks());

                JSONArray jsonArrayImages = feedObj.getJSONArray("images");
                List<Image> images = new ArrayList<Image>();

                JSONArray jsonArrayFixationDoc = feedObj.getJSONArray("fixations");
                List<FixationDocument> documents = new ArrayList<FixationDocument>();

                JSONArray jsonArrayUsers = feedObj.getJSONArray("users");
                List<User> users = new ArrayList<User>();

                // All three arrays are parsed before any row layout is touched, so a JSONException
                // in any entry leaves the earlier rows in place and switches to the error panel.
                for (int i = 0; i < jsonArrayImages.length(); i++) {
                    JSONObject imgObj = jsonArrayImages.getJSONObject(i);
                    Image image = new Image();
                    image.setImage_id(imgObj.getInt("id"));
                    image.setImage_title(imgObj.getString("title"));
                    image.setImage_path(imgObj.getString("file"));
                    images.add(image);

                    // Each stored URL is the server file name appended to the report image folder
                    // URL and passed through Utils.url.
                    images_paths.add(Utils.url("http://203.0.113.10/app/uploads/report_images/" +
                            images.get(i).getImage_path()));
                }

                for (int i = 0; i < jsonArrayFixationDoc.length(); i++) {
                    JSONObject fixtionObj = jsonArrayFixationDoc.getJSONObject(i);
                    FixationDocument document = new FixationDocument();
                    document.setDocument_id(fixtionObj.getInt("id"));
                    document.setDocument_title(fixtionObj.getString("title"));
                    document.setDocument_path(fixtionObj.getString("file"));
                    documents.add(document);

                    file_paths.add(Utils.url("http://203.0.113.10/app/uploads/report_fixation/" +
                            documents.get(i).getDocument_path()));
                }

                for (int i = 0; i < jsonArrayUsers.length(); i++) {
                    JSONObject userObj = jsonArrayUsers.getJSONObject(i);
                    User userAssign = new User();
                    userAssign.setUser_title(userObj.getString("title"));
                    users.add(userAssign);
                }

                // Each row section is cleared before filling so a refresh replaces the old rows;
                // with no entries the label reads "No ..." and the row layout is hidden. Three
                // images, for example, give "3 images attached" and three tiles.
                if (images.size() > 0) {
                    txt_images_count.setText(images.size() + " images attached");
                    row_layout_images.removeAllViews();
                    for (int i = 0; i < images.size(); i++) {
                        row_layout_images.addView(generate_image_layout(this, i, images.get(i)));
                    }
                    row_layout_images.setVisibility(View.VISIBLE);
                } else {
                    txt_images_count.setText("No images attached");
                    row_layout_images.removeAllViews();
                    row_layout_images.setVisibility(View.GONE);
                }

                // Only each officer's title is read; the list is also attached to the Report
                // object.
                if (users.size() > 0) {
                    report.setUserList(users);
                    txt_users_count.setText(users.size() + " officers");
                    row_layout_users.removeAllViews();
                    for (int i = 0; i < users.size(); i++) {
                        row_layout_users.addView(addUsers(this, users.get(i)));
                    }
                    row_layout_users.setVisibility(View.VISIBLE);
                } else {
                    txt_users_count.setText("No officers");
                    row_layout_users.removeAllViews();
                    row_layout_users.setVisibility(View.GONE);
                }

                if (documents.size() > 0) {
                    txt_fixation_document_count.setText(documents.size() + " files attached");
                    row_layout_fixation_document.removeAllViews();
                    for (int i = 0; i < documents.size(); i++) {
                        row_layout_fixation_document.addView(generate_document_layout(this, i, documents.get(i)));
                    }
                    row_layout_fixation_document.setVisibility(View.VISIBLE);
                } else {
                    txt_fixation_document_count.setText("No files attached");
                    row_layout_fixation_document.removeAllViews();
                    row_layout_fixation_document.setVisibility(View.GONE);
                }

                // The detail panel is revealed only after every field and row has been filled.
                showList();
            }
        } catch (JSONException e) {
            // The error text matches the network failure case, so a malformed reply and a lost
            // connection look the same to the user.
            showError("Unable to connect");
            showCrouton(R.color.not_connected, "Unable to connect");
            e.printStackTrace();
        }
    }

    /**
     * Builds one officer row from the shared list-row layout; tapping it shows the officer's title
     * in a long toast.
     */
    private View addUsers(Context context, User user) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.layout_items_list_row, null);

        LinearLayout layout_main = (LinearLayout) v.findViewById(R.id.layout_item);
        layout_main.setClickable(true);
        // The title travels in the view tag, and the click listener reads it back from the tapped
        // view.
        layout_main.setTag(new String[]{user.getUser_title()});
        layout_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] s = (String[]) v.getTag();
                Toast.makeText(getApplicationContext(), s[0], Toast.LENGTH_LONG).show();
            }
        });

        TextView txtTitle = (TextView) layout_main.findViewById(R.id.txt_title);
        txtTitle.setText(user.getUser_title());

        return v;
    }


    /**
     * The toolbar's up arrow finishes this screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one image attachment tile: the tile opens an in-app preview, the download button
     * opens or fetches a local copy, and Glide loads the thumbnail from the server with a default
     * image shown until it arrives. The index i is stored in the tag next to the path, while the
     * preview always opens a one-photo list.
     */
    private View generate_image_layout(Context context, final int i, final Image image) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.layout_image_item, null);

        LinearLayout fileImageMain = (LinearLayout) v.findViewById(R.id.layout_file_main);
        fileImageMain.setTag(new String[]{image.getImage_path(), String.valueOf(i)});
        fileImageMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] s = (String[]) v.getTag();

                // Only the extensions jpeg, jpg and png, as returned by Utils.getFileExt, open the
                // preview; any other extension shows a toast asking to download.
                String ext = Utils.getFileExt(s[0]);
                if (ext.equals("jpeg") || ext.equals("jpg") || ext.equals("png")) {
                    ArrayList<String> photos = new ArrayList<>();

                    photos.add(Utils.url("http://203.0.113.10/app/uploads/report_images/" + s[0]));

                    // The preview is given a one-item list starting at index 0, with its delete
                    // button hidden.
                    PhotoPreview.builder()
                            .setPhotos(photos)
                            .setCurrentItem(0)
                            .setShowDeleteButton(false)
                            .start(ReportDetailActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), "Download the file to view", Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView fileImage = (ImageView) fileImageMain.findViewById(R.id.file_image);
        LinearLayout fileClose = (LinearLayout) fileImageMain.findViewById(R.id.file_close);
        LinearLayout fileDownload = (LinearLayout) fileImageMain.findViewById(R.id.file_download);
        fileDownload.setTag(new String[]{image.getImage_path()});
        fileDownload.setVisibility(View.VISIBLE);
        // Opens the attachment when a file with the same name is already in the public Downloads
        // folder, otherwise downloads it there.
        fileDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] s = (String[]) v.getTag();

                //check if file exists to open it otherwise download it

                int resIntent = 0;

                // These fields must be set before downloadAttachment runs; tapping another
                // attachment's button before the permission prompt resolves overwrites them, so
                // the last tap decides what is downloaded.
                file_url = Utils.url("http://203.0.113.10/app/uploads/report_images/" + s[0]);
                file_name = s[0];

                // Names that would resolve outside the Downloads folder end the tap here, before
                // any file check or download.
                if (!isInsideDownloads(file_name)) {
                    return;
                }

                // Any file with this name counts as the local copy; its content is not compared
                // with the server's.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name);
                if (file.exists()) {
                    //file exists
                    resIntent = 1;
                    Log.i("status File", "found");
                } else {
                    //file does not exists
                    resIntent = 0;
                    Log.i("status File", "not found");
                }

                // On Android M and later WRITE_EXTERNAL_STORAGE is a runtime permission, so the
                // download waits for TedPermission to report a grant; older versions grant it at
                // install and download at once.
                if (resIntent == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        TedPermission.with(ReportDetailActivity.this)
                                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        downloadAttachment();
                                    }

                                    @Override
                                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                                        // The dialog's message is the first denied permission
                                        // name, and only one permission is requested here.
                                        InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance("Permission", deniedPermissions.get(0));
                                        infoDialogFragment.show(getSupportFragmentManager(), "permission");
                                    }
                                }).check();
                    } else {
                        downloadAttachment();
                    }
                } else {
                    // The file is handed to other apps through a chooser, with the MIME type from
                    // Utils.getMimeType so the offered apps match the file's type.
                    Log.i("path", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file_name).getAbsolutePath());
                    //open file
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    File fileOpen = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file_name);
// set uri of downloaded file in Intent, Also set the type of file in intent, This will help to select the most appropriate app to open intent
                    target.setDataAndType(Uri.fromFile(fileOpen), Utils.getMimeType(fileOpen.getAbsolutePath()));

                    Intent intent = Intent.createChooser(
                            target, "Choose an application to open with:");
                    // If no activity can be started, the ActivityNotFoundException is caught and a
                    // toast is shown instead of the activity crashing.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "No app installed for this type of file.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        TextView fileExt = (TextView) fileImageMain.findViewById(R.id.file_ext);
        fileExt.setText(Utils.getFileExt(image.getImage_path()));

        // The thumbnail comes from the same folder URL as the preview and download, with the
        // default image drawable as placeholder.
        Glide.with(this)
                .load(Utils.url("http://203.0.113.10/app/uploads/report_images/" + image.getImage_path()))
                .crossFade()
                .placeholder(R.drawable.ic_default_image)
                .dontAnimate()
                .into(fileImage);

        return v;
    }

    /**
     * Resolves the Downloads folder and the folder joined with name to canonical paths, which
     * removes "." and ".." segments and follows symbolic links, then requires the second to start
     * with the first plus a separator. With base /sdcard/Download, "a.pdf" gives
     * /sdcard/Download/a.pdf and passes, while "../a.pdf" gives /sdcard/a.pdf and fails.
     */
    private boolean isInsideDownloads(String name) {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            // The added separator stops a sibling folder whose name merely begins with the base
            // folder's name from matching; an I/O failure during resolution counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Enqueues file_url for download into the public Downloads folder under file_name and
     * registers a receiver for its completion. It is reached either directly from a tap handler or
     * from the permission callback, so it reads the shared fields instead of taking arguments.
     */
    private void downloadAttachment() {
        // The check is repeated here because the fields may have changed since the tap handler's
        // own check.
        if (!isInsideDownloads(file_name)) {
            return;
        }
        // DownloadManager runs the transfer as a system service, so it continues independently of
        // this activity; only the completion receiver is tied to it.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(file_url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(file_name);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);
        request.setVisibleInDownloadsUi(true);
        // Both mobile data and Wi-Fi are allowed, so the transfer is not limited to Wi-Fi.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // The returned ID identifies this download in the completion broadcast.
        myDownloadReference = downloadManager.enqueue(request);

        //show a notification and open the downloads screen when the download is complete

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Only the newest download is awaited, so its receiver replaces the one before
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // On a match the receiver opens the system downloads screen straight away, posts a
        // notification that reopens it, then unregisters itself.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an ID yields -1.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts for other downloads leave the receiver registered and
                // waiting.
                if (myDownloadReference == reference) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ReportDetailActivity.this);
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    startActivity(i);
                    PendingIntent pIntent = PendingIntent.getActivity(ReportDetailActivity.this, 0, i, 0);
                    mBuilder.setContentIntent(pIntent);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

                    mBuilder.setContentTitle(file_name);
                    mBuilder.setContentText("Download completed!");
                    mBuilder.setSubText("Click to open the Downloads Folder!");
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed notification ID 0 means each completed download replaces the
                    // previous notification instead of adding another.
                    mNotificationManager.notify(0, mBuilder.build());
                    unregisterReceiver(this);
                    // Clearing the field keeps onDestroy and the next downloadAttachment call from
                    // unregistering a receiver that is no longer registered, which would throw
                    // IllegalArgumentException.
                    receiver = null;
                }
            }
        };

        registerReceiver(receiver, filter);
    }

    /**
     * Builds one fixation document tile in the same way as generate_image_layout, but with URLs
     * under the fixation folder and the default file drawable as the thumbnail placeholder.
     */
    private View generate_document_layout(Context context, final int i, final FixationDocument document) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.layout_image_item, null);

        LinearLayout fileImageMain = (LinearLayout) v.findViewById(R.id.layout_file_main);
        fileImageMain.setTag(new String[]{document.getDocument_path(), String.valueOf(i)});

        // Documents whose extension is jpeg, jpg or png open in the same one-photo preview; others
        // only show a toast.
        fileImageMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] s = (String[]) v.getTag();

                String ext = Utils.getFileExt(s[0]);
                if (ext.equals("jpeg") || ext.equals("jpg") || ext.equals("png")) {
                    ArrayList<String> photos = new ArrayList<>();

                    photos.add(Utils.url("http://203.0.113.10/app/uploads/report_fixation/" + s[0]));

                    PhotoPreview.builder()
                            .setPhotos(photos)
                            .setCurrentItem(0)
                            .setShowDeleteButton(false)
                            .start(ReportDetailActivity.this);

                } else {
                    Toast.makeText(getApplicationContext(), "Download file to view", Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView fileImage = (ImageView) fileImageMain.findViewById(R.id.file_image);
        LinearLayout fileClose = (LinearLayout) fileImageMain.findViewById(R.id.file_close);
        LinearLayout fileDownload = (LinearLayout) fileImageMain.findViewById(R.id.file_download);
        fileDownload.setTag(new String[]{document.getDocument_path()});
        fileDownload.setVisibility(View.VISIBLE);
        // Same open-or-download logic as the image tile; both write the shared file_url and
        // file_name fields, so a single awaited download covers either kind.
        fileDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] s = (String[]) v.getTag();

                //check if file exists to open it otherwise download it

                int resIntent = 0;

                file_url = Utils.url("http://203.0.113.10/app/uploads/report_fixation/" + s[0]);
                file_name = s[0];

                if (!isInsideDownloads(file_name)) {
                    return;
                }

                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name);
                if (file.exists()) {
                    //file exists
                    resIntent = 1;
                    Log.i("status File", "found");
                } else {
                    //file does not exists
                    resIntent = 0;
                    Log.i("status File", "not found");
                }

                if (resIntent == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        TedPermission.with(ReportDetailActivity.this)
                                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        downloadAttachment();
                                    }

                                    @Override
                                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                                        InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance("Permission", deniedPermissions.get(0));
                                        infoDialogFragment.show(getSupportFragmentManager(), "permission");
                                    }
                                }).check();
                    } else {
                        downloadAttachment();
                    }
                } else {
                    Log.i("path", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file_name).getAbsolutePath());
                    //open file
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    File fileOpen = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file_name);
// set uri of downloaded file in Intent, Also set the type of file in intent, This will help to select the most appropriate app to open intent
                    target.setDataAndType(Uri.fromFile(fileOpen), Utils.getMimeType(fileOpen.getAbsolutePath()));

                    Intent intent = Intent.createChooser(
                            target, "Choose an application to open with:");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "No app installed for this type of file.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        TextView fileExt = (TextView) fileImageMain.findViewById(R.id.file_ext);
        fileExt.setText(Utils.getFileExt(document.getDocument_path()));

        Glide.with(this)
                .load(Utils.url("http://203.0.113.10/app/uploads/report_fixation/" + document.getDocument_path()))
                .crossFade()
                .placeholder(R.drawable.ic_default_file)
                .dontAnimate()
                .into(fileImage);

        return v;
    }

    /**
     * Unregisters a receiver still waiting for a download; the download itself continues in
     * DownloadManager, but no notification follows once this activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Shows a coloured banner inside crouton_view; a banner already showing is cancelled first, so
     * repeated errors do not stack.
     */
    private void showCrouton(int resColor, String msg) {
        View croutonView = getLayoutInflater().inflate(R.layout.crouton_text_info, null);
        LinearLayout layout_main = (LinearLayout) croutonView.findViewById(R.id.layoutCroutonText);
        layout_main.setBackgroundColor(getResources().getColor(resColor));
        TextView txtCroutonInfo = (TextView) croutonView.findViewById(R.id.txtInfoCrouton);
        txtCroutonInfo.setText(msg);

        if (crouton != null) {
            crouton.cancel();
        }

        crouton = Crouton.make(this, croutonView, crouton_view);
        crouton.show();
    }

    /**
     * No action follows when the permission dialog's OK is tapped; the user can tap the download
     * button again.
     */
    @Override
    public void onInfoDialogOkClick() {

    }

    /**
     * Each show* method makes exactly one of the four panels visible and hides the other three.
     */
    public void showProgress() {
        layout_progress.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
        layout_report_detail.setVisibility(View.GONE);
        layout_empty.setVisibility(View.GONE);
    }

    /**
     * The error panel carries the given message, and its retry button calls getData.
     */
    public void showError(String msg) {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
        txtError.setText(msg);
        layout_report_detail.setVisibility(View.GONE);
        layout_empty.setVisibility(View.GONE);
    }

    /**
     * The empty panel's refresh button calls getData again.
     */
    public void showEmpty(String msg) {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        layout_report_detail.setVisibility(View.GONE);
        layout_empty.setVisibility(View.VISIBLE);
    }

    /**
     * The detail panel is shown once parseJsonFeed has filled it.
     */
    public void showList() {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        layout_report_detail.setVisibility(View.VISIBLE);
        layout_empty.setVisibility(View.GONE);
    }
}
