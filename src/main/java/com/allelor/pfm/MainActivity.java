/*
 * Shows the signed-in user's reports from a server as a list of cards, with pull-to-refresh, a
 * month filter, an add-report screen, and a drawer offering update checks and logout. getData
 * queues a Volley POST whose response goes to parseJsonFeed, which rebuilds layout_report_list
 * card by card through generate_report_layout. showProgress, showError, showEmpty and showList
 * switch among four content panels. filter_date is shared state: the month picker callbacks set it
 * and getParams reads it for each request. Logout waits on a background thread, then posts back to
 * the main thread to clear preferences and open the login screen.
 */
package com.allelor.pfm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.allelor.data.Report;
import com.allelor.data.Spot;
import com.allelor.data.User;
import com.allelor.fragments.AppUpdateDialogFragment;
import com.allelor.fragments.ConfirmDialogFragment;
import com.allelor.fragments.CustomProgressDialogFragment;
import com.allelor.fragments.InfoDialogFragment;
import com.allelor.fragments.MonthPickerDialogFragment;
import com.allelor.main.AppController;
import com.allelor.others.UserDetails;
import com.allelor.others.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener interfaces let the confirm, info, month picker and app update dialog fragments
 * report their buttons back to this activity through the callback methods below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        InfoDialogFragment.InfoDialogListener,
        MonthPickerDialogFragment.MonthPickerDialogListener,
        AppUpdateDialogFragment.AppUpdateDialogListener
{
    //region Variables
    private TextView txt_user_title, txtError, txt_reports_counter, txt_current_month;

    /**
     * myProgress counts the sleep steps in beginYourTask. CODE_ADD_REPORT is the request code
     * given to AddNewReportActivity and matched again in onActivityResult.
     */
    private static int myProgress, CODE_ADD_REPORT = 100;

    /**
     * Holds the last step count returned by performTask; the logout loop keeps running while it is
     * below 100.
     */
    private int progressStatus = 0;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the logout thread run on the UI thread and may touch views and start activities.
     */
    private Handler myHandler = new Handler();

    private ScrollView scrollView;
    private RelativeLayout crouton_view;
    /**
     * layout_error, layout_progress, layout_empty and layout_report_list are the four content
     * panels, and each show method leaves exactly one of them visible; btn_report_filter opens the
     * month picker.
     */
    private LinearLayout layout_error, layout_progress, layout_empty, layout_report_list, btn_report_filter;

    private Button btnRetry, btnRefresh;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Shared by the manual update check and by logout; whichever flow shows it also dismisses it,
     * so the two must not overlap.
     */
    private CustomProgressDialogFragment progressDialog;
    private SharedPreferences pref;

    private FloatingActionButton fab_add_new_report;

    /**
     * Empty means no month filter, and getParams then sends no filter field. Otherwise it holds a
     * zero-padded month and a year, such as "03/Y".
     */
    private String filter_date = "";
    /**
     * Keeps the crouton currently shown so that showCrouton can cancel it before showing the next
     * message.
     */
    private Crouton crouton;
    //endregion

    //region Activity override methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //get user preferences
        pref = getSharedPreferences(UserDetails.USER_PREFERENCES, MODE_PRIVATE);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState runs after the
        // listener is set so the icon starts out matching the closed drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View hView = navigationView.getHeaderView(0);
        txt_user_title = (TextView) hView.findViewById(R.id.txt_user_title);
        String user_title = pref.getString(UserDetails.USER_TITLE, "");
        txt_user_title.setText(user_title);

        scrollView = (ScrollView) findViewById(R.id.scrollablContent);
        // Pull-to-refresh is enabled only when the scroll view is at its very top. Anywhere lower,
        // a downward drag scrolls the content and does not start a reload.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                int scrollY = scrollView.getScrollY();
                if(scrollY == 0)
                {
                    refreshLayout.setEnabled(true);
                }
                else
                {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        crouton_view = (RelativeLayout) findViewById(R.id.crouton_layout);

        layout_error = (LinearLayout) findViewById(R.id.layout_error);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
        layout_report_list = (LinearLayout) findViewById(R.id.layout_reports);
        btnRetry = (Button) findViewById(R.id.error_retry);
        // Retry on the error panel reloads with the current filter_date.
        btnRetry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getData();
            }
        });

        btnRefresh = (Button) findViewById(R.id.empty_refresh);
        // Refresh on the empty panel does the same reload.
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getData();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark, R.color.colorPrimaryDark);

        // Setting refreshing before getData makes getData skip the full-screen progress panel, so
        // only the swipe spinner shows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshLayout.setRefreshing(true);
                getData();
            }
        });

        txtError = (TextView) findViewById(R.id.error_text);

        fab_add_new_report = (FloatingActionButton) findViewById(R.id.fab_add_new_report);
        // Started for a result so that onActivityResult can reload the list after a report is
        // added.
        fab_add_new_report.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(MainActivity.this, AddNewReportActivity.class);
                startActivityForResult(intent, CODE_ADD_REPORT);
            }
        });

        txt_reports_counter = (TextView) findViewById(R.id.txt_total_reports);
        txt_current_month = (TextView) findViewById(R.id.txt_current_month);
        // The header starts at the current month in the default locale's month names, but no
        // filter is sent until the user picks a month.
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM yyyy");
        String month_year = month_date.format(new Date());
        txt_current_month.setText(""+month_year);

        btn_report_filter = (LinearLayout) findViewById(R.id.btn_report_filter);
        btn_report_filter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker answers through onDateSelect or now. Both set filter_date and reload.
                MonthPickerDialogFragment.newInstance("Filter report").show(getSupportFragmentManager(), "filter_dialog");
            }
        });

        // First load at creation, shown with the full-screen progress panel because no refresh is
        // running.
        getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The list reloads only when the add screen returned RESULT_OK with a true "refresh"
        // extra. A cancel is only logged.
        if(requestCode == CODE_ADD_REPORT)
        {
            if(resultCode == RESULT_OK)
            {
                boolean should_refresh_list = data.getBooleanExtra("refresh", false);
                if(should_refresh_list)
                {
                    refreshLayout.setRefreshing(true);
                    getData();
                }
            }
            else if(resultCode == RESULT_CANCELED)
            {
                Log.i("result", "cancelled");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, so onOptionsItemSelected is not reached
        // from a menu here.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Other methods
    private void getData()
    {
        // A pull-to-refresh already shows its own spinner, so the progress panel is used only for
        // other loads.
        if(!refreshLayout.isRefreshing())
        {
            showProgress();
        }

        final String url = Utils.url("https://api.example/api/reports/all");

        // A POST with form fields. Volley calls getParams when it builds the body, so the
        // filter_date in effect at send time is the one that goes out.
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Each outcome stops the swipe spinner. Otherwise it would keep spinning
                        // after the request ends.
                        if(refreshLayout.isRefreshing())
                        {
                            refreshLayout.setRefreshing(false);
                        }
                        if (response != null)
                        {
                            Log.i("response", response);
                            parseJsonFeed(response);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A network failure or timeout shows the error panel with its retry button
                        // and also a crouton message.
                        error.printStackTrace();
                        if(refreshLayout.isRefreshing())
                        {
                            refreshLayout.setRefreshing(false);
                        }
                        showError("Unable to connect");
                        showCrouton(R.color.not_connected, "Unable to connect");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // The first and second entries of UserDetails.PFM_AUTH go out as public_key and
                // hash, together with the stored user and department ids. The ids default to empty
                // strings when they are missing.
                params.put("public_key", UserDetails.PFM_AUTH[0]);
                params.put("hash", UserDetails.PFM_AUTH[1]);
                params.put("user_id", pref.getString(UserDetails.USER_ID, ""));
                params.put("department_id", pref.getString(UserDetails.DEPARTMENT_ID, ""));
                // The filter field is added only once a month has been picked.
                if(!filter_date.equals(""))
                {
                    params.put("filter", filter_date);
                }
                return params;
            }
        };
        Log.i("url_report_list", jsonRequest.getUrl());
        // Caching is off so that every refresh reaches the server. Each attempt waits up to 25000
        // ms, with Volley's default retry count and backoff.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        25000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume with no progress dialog. The user sees a dialog only when an update
        // is available.
        check_update(false);
    }

    private void parseJsonFeed(String response)
    {
        // The spinner is stopped here as well, in case the page is parsed with a refresh still
        // showing.
        if(refreshLayout.isRefreshing())
        {
            refreshLayout.setRefreshing(false);
        }

        try
        {
            JSONObject mainObject = new JSONObject(response);
            // success 0 shows the empty panel and success 1 rebuilds the list. Any other value
            // changes only the counter, which is reset to "0" first, and leaves the panels as they
            // were.
            int success = mainObject.getInt("success");
            txt_reports_counter.setText("0");
            if(success == 0)
            {
                showEmpty("NO record found");
            }
            else if(success == 1)
            {
                // Old cards are removed before rebuilding, so repeated loads replace the list
                // instead of adding to it.
                layout_report_list.removeAllViews();
                JSONArray data_array = mainObject.getJSONArray("data");
                txt_reports_counter.setText(""+data_array.length());
                for(int i = 0; i < data_array.length(); i++)
                {
                    JSONObject obj = data_array.getJSONObject(i);
                    Report report = new Report();
                    report.setReport_id(obj.getInt("id"));
                    report.setReport_date(obj.getString("report_date"));
                    report.setRemarks(obj.getString("remarks"));

                    // org.json returns the text "null" for a JSON null. Missing coordinates are
                    // therefore stored as "0.0", so the map button always gets a number.
                    if(!obj.getString("latitude").equals("null"))
                    {
                        report.setLatitude(obj.getString("latitude"));
                    }
                    else
                    {
                        report.setLatitude("0.0");
                    }
                    if(!obj.getString("longitude").equals("null"))
                    {
                        report.setLongitude(obj.getString("longitude"));
                    }
                    else
                    {
                        report.setLongitude("0.0");
                    }

                    User user = new User();
                    // Only the user id is filled in on the User attached to each report.
                    user.setUser_id(obj.getInt("user_id"));
                    report.setUser(user);

                    // A present spot is a nested object that supplies the id and title; the
                    // fallback uses id 0 and title "N/A", which the card shows as text.
                    Spot spot = new Spot();
                    if(obj.getString("spot") != "null")
                    {
                        JSONObject spotObject = obj.getJSONObject("spot");
                        spot.setSpot_id(spotObject.getInt("id"));
                        spot.setSpot_title(spotObject.getString("title"));
                    }
                    else
                    {
                        spot.setSpot_id(0);
                        spot.setSpot_title("N/A");
                    }
                    report.setSpot(spot);

                    // Cards are appended in the order the server listed them. The add button is
                    // made visible only after a successful list load.
                    layout_report_list.addView(generate_report_layout(MainActivity.this, report));
                }
                showList();
                fab_add_new_report.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            // Malformed JSON or a missing required field lands here and shows the error panel with
            // retry, the same as a network failure.
            showError("Unable to identify response, try again");
            showCrouton(R.color.not_connected, "Unable to connect");
            e.printStackTrace();
        }
    }

    /**
     * Inflates one report card and wires its two buttons. The report id and the coordinates are
     * stored as String array tags, and the click listeners read them back from the clicked view.
     */
    public View generate_report_layout(Context context, Report report)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The card is inflated without a parent. The caller adds it to the list.
        View child = inflater.inflate(R.layout.layout_item_report, null);

        //initializing views
        LinearLayout layout_report_item = (LinearLayout) child.findViewById(R.id.layout_report_item);
        TextView txt_date = (TextView) layout_report_item.findViewById(R.id.txt_date);
        TextView txt_spot = (TextView) layout_report_item.findViewById(R.id.txt_spot);
        TextView txt_remarks = (TextView) layout_report_item.findViewById(R.id.txt_remarks);
        AppCompatButton btn_view_report = (AppCompatButton) layout_report_item.findViewById(R.id.btn_view_report);
        AppCompatButton btn_show_on_map = (AppCompatButton) layout_report_item.findViewById(R.id.btn_show_on_map);

        // A one-element tag holding the report id. The click passes it as the string extra
        // "report_id" to ReportDetailActivity.
        btn_view_report.setTag(new String[]{String.valueOf(report.getReport_id())});
        btn_view_report.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String[] ids = (String[]) view.getTag();
                Log.i("report_id", ids[0]);
                Intent intent = new Intent(MainActivity.this, ReportDetailActivity.class);
                Bundle bndl = new Bundle();
                bndl.putString("report_id", ids[0]);
                intent.putExtras(bndl);
                startActivity(intent);
            }
        });

        // The tag holds the latitude and the longitude in that order; parseJsonFeed has already
        // replaced missing values with "0.0".
        btn_show_on_map.setTag(new String[]{String.valueOf(report.getLatitude()), String.valueOf(report.getLongitude())});
        btn_show_on_map.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String[] lat_long = (String[]) view.getTag();
                String latitude = lat_long[0];
                String longitude = lat_long[1];
                Log.i("latitude", latitude);
                Log.i("longitude", longitude);
                // The coordinates are used both as the map position and as the query so that a map
                // app drops a pin there. For example, missing coordinates give
                // "geo:0.0,0.0?q=0.0,0.0".
                Uri uri = Uri.parse("geo:"+latitude+","+longitude+"?q="+latitude+","+longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // When no installed app handles geo URIs, the click does nothing instead of
                // throwing ActivityNotFoundException.
                if(intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
            }
        });

        txt_spot.setText(report.getSpot().getSpot_title());
        txt_remarks.setText(report.getRemarks());
        // The server's "yyyy-MM-dd" date is reformatted by Utils into the "MMMM dd, yyyy" form for
        // display.
        txt_date.setText(Utils.formattedDateFromString("yyyy-MM-dd", "MMMM dd, yyyy", report.getReport_date()));

        return child;
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network is connected or still connecting.
     * getNetworkInfo can return null for a network type the device lacks, hence the null checks.
     */
    public boolean isConnected()
    {
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isMobile = false, isWifi = false;

        if(mobile != null && mobile.isConnectedOrConnecting())
        {
            isMobile = true;
        }
        if(wifi != null && wifi.isConnectedOrConnecting())
        {
            isWifi = true;
        }
        if(isMobile || isWifi)
        {
            return true;
        }
        return false;
    }

    /**
     * Inflates a custom crouton view tinted with the given color resource and cancels any earlier
     * crouton, so at most one message shows at a time in crouton_view.
     */
    private void showCrouton(int color, String text)
    {
        View crouton_text_view = getLayoutInflater().inflate(R.layout.crouton_text_info, null);
        LinearLayout info = (LinearLayout) crouton_text_view.findViewById(R.id.layoutCroutonText);
        info.setBackgroundColor(getResources().getColor(color));
        TextView crouton_text = (TextView) crouton_text_view.findViewById(R.id.txtInfoCrouton);
        crouton_text.setText(text);
        if(crouton != null)
        {
            crouton.cancel();
        }
        crouton = Crouton.make(this, crouton_text_view, crouton_view);
        crouton.show();
    }
    //endregion

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item closes the drawer before acting, so the confirm or progress dialog is not
        // shown over an open drawer. Returning true marks the item as handled.
        if (id == R.id.nav_logout) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            logout();
        }
        if(id == R.id.nav_update)
        {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            check_update(true);
        }

        return true;
    }

    private void check_update(final boolean showProgress)
    {
        // The progress dialog appears only for a manual check. Both listener callbacks dismiss it
        // under the same flag, so a dialog is never dismissed without having been shown.
        if(showProgress)
        {
            progressDialog = CustomProgressDialogFragment.newInstance("Checking for update...");
            progressDialog.show(getSupportFragmentManager(), "progress");
        }
        // AppUpdaterUtils reads a JSON file describing the latest release and compares it with the
        // installed version, then reports through onSuccess or onFailed.
        AppUpdaterUtils appUpdaterUtils = new AppUpdaterUtils(this)
                .setUpdateFrom(UpdateFrom.JSON)
                .setUpdateJSON(Utils.url("http://203.0.113.76/pfm/public/app_update/apk/update.json"))
                .withListener(new AppUpdaterUtils.UpdateListener()
                {
                    @Override
                    public void onSuccess(Update update, Boolean isUpdateAvailable)
                    {
                        if(showProgress)
                        {
                            progressDialog.dismiss();
                        }
                        if (update != null)
                        {
                            Log.i("update", String.valueOf(update.getReleaseNotes()));
                            Log.d("Latest Version", update.getLatestVersion());
                            Log.d("Latest Version Code", update.getLatestVersionCode().toString());
                            Log.d("Release notes", String.valueOf(update.getReleaseNotes()));
                            Log.d("URL", update.getUrlToDownload().toString());
                            Log.d("Is update available?", Boolean.toString(isUpdateAvailable));
                            // An available update always opens the update dialog, even from the
                            // silent resume check. "Up to date" is reported only when the user
                            // asked.
                            if (isUpdateAvailable)
                            {
                                // Html.fromHtml(...).toString() reduces the release heading to
                                // plain text, which is then followed by the release notes. The
                                // "update" action string is passed to the dialog.
                                AppUpdateDialogFragment.newInstance("New update available", "New version is available. Download the latest update to enjoy new features, improvements and bug fixes.\n\n" + Html.fromHtml("<b>Release "+update.getLatestVersion()+"</b>").toString() +"\n"+ update.getReleaseNotes(), "update", false)
                                        .show(getSupportFragmentManager(), "app_update_dialog");
                            }
                            else if(showProgress)
                            {
                                InfoDialogFragment.newInstance("No update available", "You've the latest version of this app installed").show(getSupportFragmentManager(), "info_dialog");
                            }
                        }
                    }

                    @Override
                    public void onFailed(AppUpdaterError error)
                    {
                        Log.d("AppUpdater Error", "Something went wrong");
                        // A silent check fails without telling the user. A manual check shows an
                        // info dialog.
                        if(showProgress)
                        {
                            progressDialog.dismiss();
                            InfoDialogFragment.newInstance("Update", "Unable to connect to server").show(getSupportFragmentManager(), "info_dialog");
                        }
                    }
                });
        appUpdaterUtils.start();
    }

    // Waits in steps on a background thread, then clears the session and returns to login
    public void beginYourTask(final int time)
    {

        // Each step in the loop sleeps `time` milliseconds and adds one to myProgress. Starting
        // from zero, logout's value of 30 gives 100 steps, about 3 seconds, before the final
        // runnable.
        myProgress = 0;

        new Thread(new Runnable() {

            @Override
            public void run()
            {
                while (progressStatus < 100)
                {
                    // performTask sleeps on this background thread, so the UI stays responsive
                    // while the progress dialog is up.
                    progressStatus = performTask();

                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                        }
                    });
                }

                // The final work is posted to the main thread. commit writes the cleared
                // preferences synchronously, so the login screen starts with no stored user.
                myHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                    getApplicationContext()
                            .getSharedPreferences(UserDetails.USER_PREFERENCES, MODE_PRIVATE)
                            .edit().clear().commit();

                    // Dismissing with state loss allowed avoids an exception if the activity saved
                    // its state during the wait.
                    progressDialog.dismissAllowingStateLoss();

                    // Finishing after starting LoginActivity takes this screen off the back stack,
                    // so Back does not return to the report list.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    }
            });
        }

        private int performTask()
        {
            try
            {
                Thread.sleep(time);
            }
            catch (InterruptedException e)
            {
                // An interrupted sleep is only logged, and the step still counts toward the 100.
                e.printStackTrace();
            }

            myProgress++;
            return myProgress;
        }

    }).start();
}

    private void logout()
    {
        // The "logout" action string is passed back to onConfirmYes, which checks for it.
        ConfirmDialogFragment.newInstance("Logout", "Are you sure you want to logout?", "logout", true).show(getSupportFragmentManager(), "logout");
    }

    @Override
    public void onConfirmYes(String action)
    {
        // The progress dialog must be shown before beginYourTask, because the task's final step
        // dismisses it.
        if(action.equals("logout"))
        {
            progressDialog = CustomProgressDialogFragment.newInstance("Logging out...");
            progressDialog.show(getSupportFragmentManager(), "progress");
            beginYourTask(30);
        }
    }

    @Override
    public void onConfirmNo(String action)
    {

    }

    /**
     * Shows only the progress panel, which getData uses while a request runs without a swipe
     * refresh.
     */
    public void showProgress()
    {
        layout_progress.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
        layout_report_list.setVisibility(View.GONE);
        layout_empty.setVisibility(View.GONE);
    }

    /**
     * Shows only the error panel, with the given message and the retry button.
     */
    public void showError(String error)
    {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
        txtError.setText(error);
        layout_report_list.setVisibility(View.GONE);
        layout_empty.setVisibility(View.GONE);
    }

    /**
     * Shows only the empty panel.
     */
    public void showEmpty(String error)
    {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        layout_report_list.setVisibility(View.GONE);
        layout_empty.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the report list panel after parseJsonFeed has filled it.
     */
    public void showList()
    {
        layout_progress.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        layout_report_list.setVisibility(View.VISIBLE);
        layout_empty.setVisibility(View.GONE);
    }

    @Override
    public void onInfoDialogOkClick() {}

    @Override
    public void onDateSelect(String month, String year)
    {
        // The picker's month is zero-based, so one is added and single digits get a leading zero.
        // Month "2" with year "Y" gives month_number 3 and a filter_date of "03/Y".
        int month_number = Integer.parseInt(month) + 1;

        filter_date = "";
        if(month_number < 10)
        {
            filter_date += "0" + String.valueOf(month_number);
        }
        else
        {
            filter_date += String.valueOf(month_number);
        }

        filter_date += "/"+year;

        Log.i("filter", filter_date);
        // Utils.months is indexed with the picker's zero-based month, so the header shows that
        // month's name and the year.
        txt_current_month.setText(""+ Utils.months[Integer.parseInt(month)] +" "+ year);

        getData();
    }

    @Override
    public void now(String month, String year)
    {
        // Builds the same filter_date and header as onDateSelect and reloads, so both picker
        // callbacks filter the list the same way.
        int month_number = Integer.parseInt(month) + 1;

        filter_date = "";
        if(month_number < 10)
        {
            filter_date += "0" + String.valueOf(month_number);
        }
        else
        {
            filter_date += String.valueOf(month_number);
        }

        filter_date += "/"+year;

        Log.i("filter", filter_date);

        txt_current_month.setText(""+ Utils.months[Integer.parseInt(month)] +" "+ year);

        getData();
    }

    @Override
    public void onUpdateNow() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the store listing for this app's package name with ACTION_VIEW.
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onUpdateLater() {

    }

    private void openEditProfileActivity()
    {
    }
}
