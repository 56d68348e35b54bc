/*
 * Builds a new field report from a form: date, spot, remarks, images, one fixation document,
 * tagged users and GPS coordinates, and uploads it as a multipart POST through a background upload
 * service. On start it loads the spot list and then, chained from that parse, the district user
 * list, either from the server or from preferences when offline. The form becomes visible only
 * once at least one user has been parsed. Location runs in its own chain: the client connects,
 * onConnected checks device settings, and a passing check or an accepted resolution dialog calls
 * getLocation. The upload receiver registered between onResume and onPause closes the progress
 * dialog and, on completion, finishes with a refresh flag for the caller.
 */
package com.allelor.pfm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.ajithvgiri.searchdialog.OnSearchItemSelected;
import com.ajithvgiri.searchdialog.SearchListItem;
import com.ajithvgiri.searchdialog.SearchableDialog;
import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.textfield.TextInputLayout;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.allelor.custom_views.RowLayout;
import com.allelor.data.FixationDocument;
import com.allelor.fragments.ConfirmDialogFragment;
import com.allelor.fragments.CustomProgressDialogFragment;
import com.allelor.fragments.ListChoiceDialogFragment;
import com.allelor.main.AppController;
import com.allelor.others.Hashing;
import com.allelor.others.UserDetails;
import com.allelor.others.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;
import net.yazeed44.imagepicker.util.Picker.PickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback target for the location client's connection events, for location
 * updates, for the list-choice dialog that picks the fixation document source and for the confirm
 * dialog.
 */
public class AddNewReportActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ListChoiceDialogFragment.ListChoiceDialogListener,
        ConfirmDialogFragment.ConfirmDialogListener {


    /**
     * The latitude and longitude views are both the display and the data source: the submit check
     * and the upload parameters read their text back, so whatever getLocation writes there is what
     * gets sent.
     */
    TextView txt_report_date, txt_spot, txt_latitude, txt_longitude, txtError;
    CustomProgressDialogFragment progressDialogFragment;

    private LinearLayout layout_spot, layout_progress, layout_error, layout_main_add_report;
    private EditText txt_remarks;
    private RowLayout layout_reports_images, layout_reports_files, layout_reports_users;
    private ImageButton btn_add_images, btn_add_files, btn_add_users, btn_get_location, btn_drop_spot;
    private AppCompatButton btn_submit;
    private TextInputLayout inputLayout_remarks;
    private UploadRequest request;
    private Realm realm;
    private Button btnRetry;
    /**
     * Raw JSON strings read from preferences in onCreate; an empty string means nothing has been
     * cached yet.
     */
    private String spot_list = "", users_list = "";
    private SharedPreferences pref;
    private FrameLayout crouton_view;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    SearchableDialog searchableDialog;
    /**
     * Feeds the searchable spot dialog, which show_spot_list opens only while this list is
     * non-empty.
     */
    List<SearchListItem> spotListItems = new ArrayList<>();
    /**
     * Null until the first image pick; submit rejects both null and an empty list, and every later
     * pick replaces the whole list.
     */
    private ArrayList<ImageEntry> image_uris;
    /**
     * Holds at most one document in practice, because both document pickers clear the list before
     * adding their single choice.
     */
    private ArrayList<FixationDocument> fixationDocumentList = new ArrayList<>();
    /**
     * Maps spot id as a string to spot title; request_add_report finds the id by looking up the
     * title shown in txt_spot, so the id sent depends on this map matching the dialog's titles.
     */
    private LinkedHashMap<String, String> spot_list_map = new LinkedHashMap<>();
    /**
     * Maps user id to display title; parseSpotList resets it, parseUserList fills it, and addUsers
     * reads it to label each chosen user.
     */
    private LinkedHashMap<String, String> list_users = new LinkedHashMap<>();

    /**
     * Request code for the user picker, kept apart from the location settings code 1000 so
     * onActivityResult can tell the two results apart.
     */
    private static int USER_CODE = 101;
    /**
     * Full users JSON array, set only by parseUserList and handed unchanged to
     * MultiCheckListActivity as the "list" extra.
     */
    private JSONArray usersArray;
    /**
     * User ids chosen in MultiCheckListActivity; replaced on each OK result and joined with commas
     * when the report is sent.
     */
    private ArrayList<String> selected_users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The keyboard starts hidden; requestFocus later switches the window to always-visible
        // when a view accepts focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        pref = getSharedPreferences(UserDetails.USER_PREFERENCES, Context.MODE_PRIVATE);

        // Opened here and closed in onDestroy, so the instance lives exactly as long as the
        // activity.
        realm = Realm.getDefaultInstance();
        // The pattern gives the full month name, two-digit day, four-digit year and 12-hour time
        // with an AM/PM marker; the formatted text is shown and passed as the report date on
        // submit.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
        String current_date = sdf.format(new Date());
        txt_report_date = (TextView) findViewById(R.id.txt_report_date);
        txt_report_date.setText(current_date);

        inputLayout_remarks = (TextInputLayout) findViewById(R.id.inputLayout_report_remarks);

        layout_spot = (LinearLayout) findViewById(R.id.layout_spots);
        // Tapping the spot row or the drop button below both open the same searchable dialog.
        layout_spot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_spot_list();
            }
        });
        btn_drop_spot = (ImageButton) findViewById(R.id.btn_drop_spot);
        btn_drop_spot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_spot_list();
            }
        });
        crouton_view = (FrameLayout) findViewById(R.id.crouton_layout);

        layout_error = (LinearLayout) findViewById(R.id.layout_error);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_main_add_report = (LinearLayout) findViewById(R.id.layout_main_add_report);

        btnRetry = (Button) findViewById(R.id.error_retry);
        // Retry reruns the whole chain, spots first and then users, so a failure in either request
        // recovers with one tap.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });

        layout_reports_images = (RowLayout) findViewById(R.id.layout_reports_images);

        layout_reports_files = (RowLayout) findViewById(R.id.layout_reports_files);
        layout_reports_users = (RowLayout) findViewById(R.id.layout_reports_users);

        txtError = (TextView) findViewById(R.id.error_text);
        txt_spot = (TextView) findViewById(R.id.txt_spot);
        // The client is built for the location API with this activity as the connection and
        // failure listener.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        if (mGoogleApiClient != null) {
            // connect() returns before the connection exists, so the log line only records that a
            // connection was requested; the real work starts in onConnected.
            mGoogleApiClient.connect();
            Log.i("google api client", "connected");
        } else {
            Log.i("google api client", "not connected");
        }

        // Missing keys fall back to empty strings, which the branch below treats as having no
        // cached spots.
        spot_list = pref.getString(UserDetails.SPOT_LIST, "");
        users_list = pref.getString(UserDetails.USERS_LIST, "");

        // Use the cached lists only when offline
        if (!spot_list.equals("") && spot_list != null && !isConnected()) {
            // Passing true makes parseSpotList read the cached users_list instead of calling the
            // users endpoint.
            parseSpotList(spot_list, true);
        } else {
            // Online, or with no cached spots, fresh lists are fetched and a successful parse
            // rewrites both cache entries.
            getData();
        }

        btn_add_images = (ImageButton) findViewById(R.id.btn_add_images);
        btn_add_images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is asked first; the picker allows up to 10 items with videos
                // enabled, and MyPickListener replaces the whole image set on each pick.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Picker picker = new Picker.Builder(AddNewReportActivity.this, new MyPickListener(), R.style.MIP_theme)
                                .setFabBackgroundColor(getResources().getColor(R.color.accent_green))
                                .setImageCheckColor(getResources().getColor(R.color.colorContent))
                                .setLimit(10)
                                .setVideosEnabled(true)
                                .build();
                        picker.startActivity();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Toast.makeText(AddNewReportActivity.this, "Enable Storage permission from settings", Toast.LENGTH_SHORT).show();
                    }
                };
                TedPermission.with(AddNewReportActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setGotoSettingButtonText("settings")
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();

            }
        });

        btn_add_files = (ImageButton) findViewById(R.id.btn_add_document);
        btn_add_files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After storage permission the user chooses between two sources; the dialog tag
                // "document" routes the choice to onItemClickDialog, whose string comparisons must
                // match these two labels exactly.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        ListChoiceDialogFragment.newInstance("Fixation document", new CharSequence[]{"Image/Video", "File"}, "document")
                                .show(getSupportFragmentManager(), "document_list");
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Toast.makeText(AddNewReportActivity.this, "Enable Storage permission from settings", Toast.LENGTH_SHORT).show();
                    }
                };
                TedPermission.with(AddNewReportActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setGotoSettingButtonText("settings")
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();

            }
        });

        btn_add_users = (ImageButton) findViewById(R.id.btn_add_users);
        btn_add_users.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw users JSON plus the previous selection; is_prev becomes true only
                // when at least one user was already chosen, so the picker can pre-check those
                // ids. The result comes back under USER_CODE.
                Intent i = new Intent(AddNewReportActivity.this, MultiCheckListActivity.class);
                Bundle b = new Bundle();
                b.putString("list", usersArray.toString());
                b.putString("tag", "users");
                b.putBoolean("is_prev", false);
                if (selected_users.size() > 0) {
                    b.putStringArrayList("previous", selected_users);
                    b.putBoolean("is_prev", true);
                }
                i.putExtras(b);
                startActivityForResult(i, USER_CODE);
            }
        });


        txt_remarks = (EditText) findViewById(R.id.txt_report_remarks);
        btn_submit = (AppCompatButton) findViewById(R.id.btn_add_report);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in a fixed order (remarks, images, document, spot, coordinates) and
                // the first failure stops the submit; remarks made only of whitespace count as
                // empty.
                if (txt_remarks.getText().toString().trim().equals("")) {
                    inputLayout_remarks.setError("Remarks required");
                    requestFocus(txt_remarks);
                    return;
                } else {
                    // Clears an error left by an earlier failed attempt once remarks are present.
                    inputLayout_remarks.setErrorEnabled(false);
                }

                if (image_uris == null || image_uris.size() == 0) {
                    Toast.makeText(getApplicationContext(), "Please add at least 1 image", Toast.LENGTH_SHORT).show();
                    requestFocus(layout_reports_images);
                    return;
                }

                // The fixation document is required separately from the report images, so a submit
                // needs at least one of each.
                if (fixationDocumentList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "Please add at least 1 file/image", Toast.LENGTH_SHORT).show();
                    requestFocus(layout_reports_files);
                    return;
                }

                // The placeholder text is compared literally; any title set by the spot dialog
                // passes this check.
                if (txt_spot.getText().toString().equals("Select spot from list")) {
                    Toast.makeText(getApplicationContext(), "Select spot from list", Toast.LENGTH_LONG).show();
                    return;
                }

                // Coordinates whose text is exactly "0.0" count as missing; this is the text
                // String.valueOf gives for a zero fix.
                if (txt_latitude.getText().toString().equals("0.0") || txt_longitude.getText().equals("0.0")) {
                    Toast.makeText(getApplicationContext(), "Location coordinates required", Toast.LENGTH_LONG).show();
                    return;
                }


                // Only the spot title is passed; request_add_report turns it back into an id
                // through spot_list_map.
                request_add_report(AddNewReportActivity.this, txt_report_date.getText().toString(), txt_spot.getText().toString(), txt_remarks.getText().toString());
            }
        });

        btn_get_location = (ImageButton) findViewById(R.id.btn_get_location);
        btn_get_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both coarse and fine location are requested; once granted, getLocation reads the
                // last known fix right away.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        getLocation(true);
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Toast.makeText(AddNewReportActivity.this, "Enable Location permission from settings", Toast.LENGTH_SHORT).show();
                    }
                };
                TedPermission.with(AddNewReportActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setGotoSettingButtonText("settings")
                        .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                        .check();
            }
        });
        // These views are looked up at the end of onCreate; the listeners that read them only run
        // after onCreate returns, so they are assigned by then.
        txt_latitude = (TextView) findViewById(R.id.txt_report_latitude);
        txt_longitude = (TextView) findViewById(R.id.txt_report_longitude);
    }

    /**
     * Inflates one labelled row per chosen user id; an id missing from list_users shows the text
     * "null", since null concatenated with "" yields that string.
     */
    private View addUsers(final Context context, final String userId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater
                .inflate(R.layout.layout_items_list_row, null);
        LinearLayout layoutItem = layout.findViewById(R.id.layout_item);
        layoutItem.setClickable(true);
        layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), list_users.get(userId).toString(), Toast.LENGTH_LONG).show();
            }
        });
        TextView txt_title = layoutItem.findViewById(R.id.txt_title);
        txt_title.setText(list_users.get(userId) + "");
        return layout;
    }

    /**
     * Fills the coordinate fields from the fused provider's last known fix; when there is none it
     * either reconnects, which reruns the settings check through onConnected, or asks for fresh
     * updates.
     */
    private void getLocation(boolean show) {
        progressDialogFragment = CustomProgressDialogFragment.newInstance("Please wait...");
        // Returns early only when neither fine nor coarse permission is granted; either one is
        // enough to continue.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Enable Location permission from settings", Toast.LENGTH_SHORT).show();
            return;
        }

        // The last known location is returned at once without waiting for a new fix, and it can be
        // null, for example right after location services were switched on.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            txt_latitude.setText(String.valueOf(mLastLocation.getLatitude()));
            txt_longitude.setText(String.valueOf(mLastLocation.getLongitude()));
        } else {
            Log.i("Current Location", "No data for location found");
            Toast.makeText(getApplicationContext(), "Unable to get location, try again", Toast.LENGTH_LONG).show();
            // A client that is not connected yet reads the location again from onConnected.
            if (!mGoogleApiClient.isConnected())
                mGoogleApiClient.connect();
            else
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, this);
        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        settingRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("location", "connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, "Connection Failed!", Toast.LENGTH_SHORT).show();
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 90000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("Current Location", "Location services connection failed with code " + connectionResult.getErrorCode());
        }

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        uploadReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uploadReceiver.unregister(this);
    }

    /**
     * Builds and starts the multipart upload for the report: it resolves the spot id, joins the
     * user ids, adds the form fields and attaches every image and the fixation document.
     */
    private void request_add_report(Context context, String report_date, String spot, String remarks) {
        String spot_id = Utils.getKeyFromValue(spot_list_map, spot).toString();
        Log.i("spot_id", spot_id);
        String users = "";
        // Joins ids with commas and no trailing comma: ["4","9","12"] gives "4,9,12", ["4"] gives
        // "4", and an empty selection sends an empty string.
        for (int i = 0; i < selected_users.size(); i++) {
            users += selected_users.get(i);
            if (selected_users.size() > 1) {
                if (i < selected_users.size() - 1) {
                    users += ",";
                }
            }
        }
        Log.i("users", users);
        // The dialog cannot be cancelled and is dismissed only by the receiver's error or
        // completion callback, or by the catch block below.
        progressDialogFragment = CustomProgressDialogFragment.newInstance("Please wait...");
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.show(getSupportFragmentManager(), "attachments");
        // Each submit gets a fresh random upload id; the receiver's callbacks do not compare it,
        // so they react to any upload they are sent.
        request = new UploadRequest(getApplicationContext(), UUID.randomUUID().toString(), Utils.url("https://fieldapp.example/api/reports/store"));
        request.setMethod("POST");
        // The two entries of UserDetails.PFM_AUTH go out as public_key and hash, the same pair
        // getData sends to the spot endpoint.
        request.addParameter("public_key", UserDetails.PFM_AUTH[0]);
        request.addParameter("hash", UserDetails.PFM_AUTH[1]);
        // User and department come from preferences and fall back to empty strings when missing.
        request.addParameter("user_id", pref.getString(UserDetails.USER_ID, ""));
        request.addParameter("department_id", pref.getString(UserDetails.DEPARTMENT_ID, ""));
        request.addParameter("spot_id", spot_id);
        request.addParameter("users", users);
        request.addParameter("latitude", txt_latitude.getText().toString());
        request.addParameter("longitude", txt_longitude.getText().toString());
        request.addParameter("remarks", remarks);
        // Images go under the array field "report_images[]", each named by the SHA-1 of its picker
        // image id plus the original extension, all with the image/x-rgb MIME type, videos
        // included.
        for (int i = 0; i < image_uris.size(); i++) {
            String extension = Utils.getFileExt(image_uris.get(i).path);
            request.addFileToUpload(image_uris.get(i).path, "report_images[]",
                    Hashing.SHA1(String.valueOf(image_uris.get(i).imageId)) + "." + extension, "image/x-rgb");
        }

        // The document is named by the SHA-1 of its full path plus its extension and sent as
        // application/octet-stream under "report_fixation".
        for (int i = 0; i < fixationDocumentList.size(); i++) {
            String extension = Utils.getFileExt(fixationDocumentList.get(i).getDocument_path());
            request.addFileToUpload(fixationDocumentList.get(i).getDocument_path(), "report_fixation",
                    Hashing.SHA1(String.valueOf(fixationDocumentList.get(i).getDocument_path())) + "." + extension, "application/octet-stream");
        }

        // Sets the system notification's icon, title, in-progress text, success text and error
        // text for this upload.
        request.setNotificationConfig(R.mipmap.ic_launcher, getString(R.string.app_name), "Uploading Attachment",
                "Attachment Uploaded Successfully!", "Unable to add report", false);

        // If the upload cannot start, the catch dismisses the progress dialog and shows the
        // message, so the screen is not left blocked.
        try {
            UploadService.startUpload(request);
        } catch (Exception e) {
            progressDialogFragment.dismiss();
            Toast.makeText(getApplicationContext(), "Upload Request. " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built when the activity is constructed and registered in onResume; every callback touches
     * progressDialogFragment, which request_add_report sets before the upload starts.
     */
    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            // The progress value from the service is shown as a percentage under "Uploading...".
            progressDialogFragment.setProgressText("Uploading...\n" + progress + "%");
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            exception.printStackTrace();
            progressDialogFragment.dismiss();
            Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            // The server response code and message are only logged here; the activity then returns
            // RESULT_OK with refresh=true so the caller can reload its list.
            progressDialogFragment.dismiss();
            Log.i("AndroidUploadService", "Upload with ID " + uploadId + " has been completed with HTTP " + serverResponseCode
                    + ". Response from server: " + serverResponseMessage);
            Toast.makeText(getApplicationContext(), "Report added successfully!", Toast.LENGTH_LONG).show();
            Intent returnIntent = new Intent();
            Bundle b = new Bundle();
            b.putBoolean("refresh", true);
            returnIntent.putExtras(b);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

    };

    /**
     * Switches to the progress layout and POSTs for the district's spots; a non-null response goes
     * to parseSpotList with is_cached false, which then chains into the users request.
     */
    private void getData() {
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Utils.url("https://fieldapp.example/api/spots/spot_list"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Log.i("response", response);
                            parseSpotList(response, false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showError("Unable to connect");
                        showCrouton(R.color.not_connected, "Unable to connect");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("public_key", UserDetails.PFM_AUTH[0]);
                params.put("hash", UserDetails.PFM_AUTH[1]);
                params.put("district_id", pref.getString(UserDetails.DISTRICT_ID, ""));
                return params;
            }
        };
        Log.i("url_spot_list", stringRequest.getUrl());
        // Volley's response cache is turned off so each call reaches the server.
        stringRequest.setShouldCache(false);
        // Allows 25 seconds for the first attempt, then uses Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);

    }

    /**
     * Reads the spot response, from the network or the cache, caches it when success is 1, and
     * continues with the user list; a success of 0 shows an error, and any other value leaves the
     * progress layout on screen.
     */
    private void parseSpotList(String spot_list, boolean is_cached) {

        try {
            JSONObject jsonObject = new JSONObject(spot_list);
            int success = jsonObject.getInt("success");
            if (success == 0) {

                showError("Unable to get spot list, try again");
            } else if (success == 1) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(UserDetails.SPOT_LIST, spot_list);
                // commit() writes synchronously, so the cache is stored before parsing goes on; a
                // cached parse simply writes the same string back.
                editor.commit();
                JSONArray spot_array = jsonObject.getJSONArray("data");
                spotListItems = new ArrayList<>();
                // The user map is reset here so a retry does not keep users from an earlier load;
                // parseUserList fills it next.
                list_users = new LinkedHashMap<>();
                for (int i = 0; i < spot_array.length(); i++) {
                    JSONObject spotObject = spot_array.getJSONObject(i);
                    // The same spot_id is read as an int for the dialog item and as a string for
                    // the map key, so a value of 7 becomes item id 7 and key "7".
                    SearchListItem searchListItem = new SearchListItem(spotObject.getInt("spot_id"), spotObject.getString("spot_title"));
                    spotListItems.add(searchListItem);
                    // spot_list_map is never cleared, so a repeated load overwrites titles for ids
                    // it sees again and keeps any others.
                    spot_list_map.put(spotObject.getString("spot_id"), spotObject.getString("spot_title"));
                }
                // Network loads fetch users from the server; cached loads parse the users string
                // read in onCreate.
                if (!is_cached)
                    get_users_list();
                else parseUserList(users_list);
            }
        } catch (JSONException e) {
            showCrouton(R.color.not_connected, "Unable to connect");
            showError("Unable to connect");
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as getData, but it goes to the users endpoint with the IPMS_AUTH pair; a
     * failure shows only the error layout, without a crouton.
     */
    private void get_users_list() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Utils.url("https://staffdir.example/api/users/district_wise_users"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Log.i("response", response);
                            parseUserList(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showError("Unable to connect");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("public_key", UserDetails.IPMS_AUTH[0]);
                params.put("hash", UserDetails.IPMS_AUTH[1]);
                params.put("district_id", pref.getString(UserDetails.DISTRICT_ID, ""));
                return params;
            }
        };
        Log.i("url_users", stringRequest.getUrl());
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Parses a users JSON array, caches it only when it has at least one entry, and fills
     * list_users; the form is shown only when list_users ends up non-empty, otherwise the error
     * layout is shown.
     */
    private void parseUserList(String user_list) {
        try {
            // Text that is not a JSON array, such as an empty cache, throws here and leaves
            // list_users empty, so the screen falls through to the error layout.
            usersArray = new JSONArray(user_list);
            if (usersArray.length() > 0) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(UserDetails.USERS_LIST, user_list);
                editor.commit();

                for (int i = 0; i < usersArray.length(); i++) {
                    JSONObject userObject = usersArray.getJSONObject(i);
                    // A repeated user_id keeps its first position in the linked map but takes the
                    // title of its last occurrence.
                    list_users.put(userObject.getString("user_id"), userObject.getString("user_title"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (list_users.size() > 0) {
            showList();
        } else {
            showError("Unable to connect");
        }
    }

    /**
     * Reports online when either the mobile or the Wi-Fi network is connected or still connecting;
     * other network types are not checked.
     */
    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobile = false, isWifi = false;
        if (mobile != null && mobile.isConnectedOrConnecting()) {
            isMobile = true;
        }
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            isWifi = true;
        }
        return (isMobile || isWifi);
    }


    /**
     * Builds a new dialog on every open from the current spotListItems; picking an item only sets
     * the title text, and the id is worked out again from that title when submitting.
     */
    private void show_spot_list() {
        if (spotListItems.size() > 0) {
            searchableDialog = new SearchableDialog(AddNewReportActivity.this, spotListItems, "Select Spot");
            searchableDialog.show();
            searchableDialog.setOnItemSelected(new OnSearchItemSelected() {
                @Override
                public void onClick(int position, SearchListItem items) {
                    Log.i("ID", String.valueOf(items.getId()));
                    Log.i("title", items.getTitle());
                    txt_spot.setText(items.getTitle());
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes without setting a result, so the caller gets no refresh
        // flag.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the crouton currently shown so that a new one can cancel it first instead of stacking.
     */
    Crouton crouton;

    /**
     * Inflates a banner with the given background colour resource and text and shows it inside the
     * crouton_layout frame rather than over the toolbar.
     */
    private void showCrouton(int color, String text) {
        View view = getLayoutInflater().inflate(R.layout.crouton_text_info, null);
        LinearLayout layoutBg = (LinearLayout) view.findViewById(R.id.layoutCroutonText);
        layoutBg.setBackgroundColor(getResources().getColor(color));
        TextView textView = (TextView) view.findViewById(R.id.txtInfoCrouton);
        textView.setText(text);
        if (crouton != null)
            crouton.cancel();
        crouton = Crouton.make(this, view, crouton_view);
        crouton.show();
    }

    /**
     * The three layouts act as one state switch: exactly one of progress, error or the form is
     * visible after each of these methods, except showEmpty, which hides all three.
     */
    public void showProgress() {
        layout_progress.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
        layout_main_add_report.setVisibility(View.GONE);
    }

    public void showError(String error) {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
        txtError.setText(error);
        layout_main_add_report.setVisibility(View.GONE);
    }

    public void showEmpty(String noData) {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        layout_main_add_report.setVisibility(View.GONE);
    }

    public void showList() {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        layout_main_add_report.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the report-image picker: each successful pick replaces the whole selection and
     * redraws the image row from scratch.
     */
    private class MyPickListener implements PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            layout_reports_images.removeAllViews();
            // The new list is only given a capacity here, so the logged size is 0 until the loop
            // adds entries.
            image_uris = new ArrayList<>(images.size());
            Log.i("image_size", image_uris.size() + "");
            for (int i = 0; i < images.size(); i++) {
                layout_reports_images.addView(generate_image_layout(AddNewReportActivity.this, images.get(i)));
                image_uris.add(i, images.get(i));
            }
            // Moves focus to the document row as the next field to fill.
            requestFocus(layout_reports_files);
        }

        @Override
        public void onCancel() {

        }

    }

    /**
     * Inflates a thumbnail with a close control for one report image; closing removes that entry
     * and rebuilds every thumbnail from image_uris so the row and the list stay in step.
     */
    private View generate_image_layout(final Context context, final ImageEntry image) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater
                .inflate(R.layout.layout_image_item, null);
        LinearLayout layoutFileMain = (LinearLayout) layout.findViewById(R.id.layout_file_main);
        ImageView fileImg = (ImageView) layoutFileMain.findViewById(R.id.file_image);
        LinearLayout layoutClose = (LinearLayout) layoutFileMain.findViewById(R.id.file_close);
        layoutClose.setVisibility(View.VISIBLE);
        layoutClose.setTag(new String[]{String.valueOf(image.imageId)});
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image_uris.remove(image);
                Log.i("image_size", image_uris.size() + "");
                layout_reports_images.removeAllViews();
                for (int i = 0; i < image_uris.size(); i++) {
                    layout_reports_images.addView(generate_image_layout(AddNewReportActivity.this, image_uris.get(i)));
                }
            }
        });
        TextView txtFileExt = (TextView) layoutFileMain.findViewById(R.id.file_ext);
        txtFileExt.setText(Utils.getFileExt(image.path));

        // Glide shows a default image placeholder until the file at the path loads.
        Glide.with(this).load(image.path)
                .crossFade()
                .placeholder(R.drawable.ic_default_image)
                .dontAnimate()
                .into(fileImg);
        return layout;
    }

    /**
     * Same thumbnail layout for the fixation document; removing it empties fixationDocumentList,
     * so submit will then ask for a file again.
     */
    private View generate_file_layout(final Context context, final FixationDocument document) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater
                .inflate(R.layout.layout_image_item, null);
        LinearLayout layoutFileMain = layout.findViewById(R.id.layout_file_main);
        ImageView fileImg = layoutFileMain.findViewById(R.id.file_image);
        LinearLayout layoutClose = layoutFileMain.findViewById(R.id.file_close);
        layoutClose.setVisibility(View.VISIBLE);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixationDocumentList.remove(document);
                Log.i("file_size", fixationDocumentList.size() + "");
                layout_reports_files.removeAllViews();
                for (int i = 0; i < fixationDocumentList.size(); i++) {
                    layout_reports_files.addView(generate_file_layout(AddNewReportActivity.this, fixationDocumentList.get(i)));
                }
            }
        });
        TextView txtFileExt = layoutFileMain.findViewById(R.id.file_ext);
        txtFileExt.setText(Utils.getFileExt(document.getDocument_path()));

        Glide.with(this).load(document.getDocument_path())
                .crossFade()
                .placeholder(R.drawable.ic_default_file)
                .dontAnimate()
                .into(fileImg);
        return layout;
    }

    /**
     * Opens a single-file picker limited to PDF, Word and common image extensions, starting in the
     * public Downloads folder with its parent as the root the user can browse up to.
     */
    private void openFilePicker() {
        DialogProperties properties = new DialogProperties();
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setPositiveBtnName("Select");
        dialog.setNegativeBtnName("Cancel");
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.extensions = new String[]{"pdf", "doc", "docx", "jpg", "jpeg", "png"};
        properties.offset = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        properties.root = properties.offset.getParentFile();
        // The properties are filled after the dialog is constructed, so setProperties is what
        // applies them.
        dialog.setProperties(properties);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] filePaths) {
                // Only the first path is used and any earlier document is replaced; the title is
                // the part after the last slash, so "/storage/emulated/0/Download/plan.pdf" gives
                // "plan.pdf".
                layout_reports_files.removeAllViews();
                fixationDocumentList.clear();
                File f = new File(filePaths[0]);
                FixationDocument document = new FixationDocument();
                document.setDocument_path(f.getAbsolutePath());
                document.setDocument_title(f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1));
                fixationDocumentList.add(document);
                layout_reports_files.addView(generate_file_layout(AddNewReportActivity.this, document));
                requestFocus(layout_reports_files);
            }
        });
        dialog.show();
    }

    /**
     * When the view takes focus, the soft input mode switches to always-visible; this happens for
     * the image and document rows as well as for the remarks field.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onItemClickDialog(CharSequence text, String tag) {
        // Only choices from the dialog tagged "document" are handled, and the text must match one
        // of the two labels offered in onCreate.
        if (tag.equals("document")) {
            if (text.equals("File")) {
                openFilePicker();
            } else if (text.equals("Image/Video")) {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // This picker is limited to one item, and its result replaces the fixation
                        // document rather than adding to the report images.
                        Picker picker = new Picker.Builder(AddNewReportActivity.this, new PickListener() {
                            @Override
                            public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
                                Log.i("image", images.get(0).path);
                                layout_reports_files.removeAllViews();
                                fixationDocumentList.clear();
                                File f = new File(images.get(0).path);
                                FixationDocument document = new FixationDocument();
                                document.setDocument_title(f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1));
                                document.setDocument_path(f.getAbsolutePath());
                                fixationDocumentList.add(document);
                                layout_reports_files.addView(generate_file_layout(AddNewReportActivity.this, document));
                                requestFocus(layout_reports_files);

                            }
                            @Override
                            public void onCancel() {
                            }
                        }, R.style.MIP_theme)
                                .setFabBackgroundColor(getResources().getColor(R.color.accent_green))
                                .setImageCheckColor(getResources().getColor(R.color.colorContent))
                                .setLimit(1)
                                .setVideosEnabled(true)
                                .build();
                        picker.startActivity();

                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Toast.makeText(AddNewReportActivity.this, "Enable Storage permission from settings", Toast.LENGTH_SHORT).show();
                    }
                };
                TedPermission.with(AddNewReportActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setGotoSettingButtonText("settings")
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();
            }
        }
    }

    @Override
    public void onConfirmYes(String tag) {
        if (tag.equals("offline_report")) {
        }
    }

    @Override
    public void onConfirmNo(String tag) {
    }

    /**
     * Closes Realm, and removes location updates and disconnects only when the client is still
     * connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Describes the desired location quality (10 second interval, 1 second fastest, high accuracy)
     * and asks Play services whether device settings meet it; mLocationRequest is also reused by
     * getLocation when it asks for updates.
     */
    public void settingRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {

                final Status status = result.getStatus();
                final LocationSettingsStates States = result.getLocationSettingsStates();
                // Settings that already pass read the location at once; a fixable mismatch opens
                // the system dialog under code 1000; settings that cannot be changed end the chain
                // with no message.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        getLocation(false);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(AddNewReportActivity.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two results: code 1000 from the location settings dialog, and USER_CODE from the
        // user picker.
        final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
        if (requestCode == 1000) {
            switch (resultCode) {
                // Accepting the settings dialog reads the location again, and a fix may still be
                // missing right after location services are enabled.
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    getLocation(false);
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Location Service not Enabled", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
        if (requestCode == USER_CODE) {
            if (resultCode == RESULT_OK) {
                // An OK result replaces the selection with a copy of the returned ids and redraws
                // every user row.
                ArrayList<String> result = data.getStringArrayListExtra("result");
                selected_users = new ArrayList<>(result.size());
                selected_users.addAll(result);
                layout_reports_users.removeAllViews();
                for (int i = 0; i < result.size(); i++) {
                    Log.i("id", result.get(i));
                    layout_reports_users.addView(addUsers(this, result.get(i)));
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("result", "cancelled");
                // A cancelled picker can return an optional message, which is shown only when
                // present.
                if (data.getStringExtra("message") != null) {
                    Toast.makeText(getApplicationContext(), data.getStringExtra("message"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
