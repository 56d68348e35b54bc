/*
 * Shows a checkable list of tags or users parsed from a JSON array, lets the user filter it by
 * typing, and hands the checked entries back to the calling screen. onCreate chooses the JSON (the
 * intent extra, else the saved preference), the kind of list and any ids to pre-check, then starts
 * LongOperation, which parses item_list off the UI thread and adds one row per item. item_list is
 * the shared state: each row flips the checked flag of its own Item, the search rebuilds rows from
 * it through SearchOperation, and getCheckedItems reads it when the screen closes with back, up or
 * done.
 */
package com.allelor.pfm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.allelor.custom_views.RowLayout;
import com.allelor.data.Item;
import com.allelor.fragments.CustomProgressDialogFragment;
import com.allelor.others.UserDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCheckListActivity extends AppCompatActivity {

    /**
     * Container whose children are the visible rows; it is emptied and refilled on load and on
     * every search change, while the selection itself lives on the Items in item_list.
     */
    private LinearLayout layout_items;
    private LinearLayout layout_no_record;
    /**
     * JSON array text to parse; it stays empty when neither the intent extra nor the preference
     * holds one, and then LongOperation parses nothing and the list stays empty.
     */
    private String json_list = "";
    /**
     * Either "tags" or "users", which decides the title, the JSON keys read and, for users,
     * leaving out the logged-in user; any other value matches no switch case, so item_list stays
     * empty.
     */
    private String tag = "";
    /**
     * Holds every parsed entry, including those hidden by the current filter, so checked flags
     * survive searching; the search and getCheckedItems both read it.
     */
    private ArrayList<Item> item_list = new ArrayList<>();
    private List<String> items_added = new ArrayList<>();
    private EditText txt_search_item;
    private ImageButton btn_clear_search;
    private RowLayout layout_items_row;
    private SharedPreferences pref;
    /**
     * Ids to show pre-checked, compared as strings against String.valueOf(item.getId()); it stays
     * empty unless the caller sets is_prev.
     */
    private ArrayList<String> prev_selected = new ArrayList<>();
    private ProgressBar search_progress;
    /**
     * Gates both showing and dismissing the wait dialog; when false, progressDialogFragment is
     * never created.
     */
    private boolean progress_show = true;
    /**
     * Used only in the "No ... selected" message on up navigation; it stays empty for a tag that
     * matches no case.
     */
    private String item_type = "";
    /**
     * Counts the keystrokes, so rows from an earlier one are dropped.
     */
    private int search_count = 0;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_multi_check_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pref = this.getSharedPreferences(UserDetails.USER_PREFERENCES, MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An empty "list" extra falls back to the JSON stored in the user preferences under
            // the same key "list".
            if (!extras.getString("list").equals("")) {
                json_list = extras.getString("list");
            } else {
                json_list = pref.getString("list", "");
            }
            tag = extras.getString("tag");
            switch (tag) {
                case "tags":
                    getSupportActionBar().setTitle("Select Tags");
                    item_type = "Tags";
                    break;
                case "users":
                    getSupportActionBar().setTitle("Select Users");
                    item_type = "Users";
                    break;
            }
            // Pre-checked ids are taken only when is_prev is true; they are read before
            // LongOperation starts, because the parse marks matching items as checked.
            if(extras.getBoolean("is_prev")){
                prev_selected = extras.getStringArrayList("previous");
            }
        }
        layout_items = (LinearLayout) findViewById(R.id.layout_items);
        layout_no_record = (LinearLayout) findViewById(R.id.layout_no_record);
        txt_search_item = (EditText) findViewById(R.id.txt_search_item);
        // The watcher uses btn_clear_search and search_progress, which are looked up further down
        // in onCreate; nothing in onCreate changes the text before they are set.
        txt_search_item.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke clears the rows and rebuilds them from item_list. Each row is
                // rebuilt through its own SearchOperation, so rows are appended in whatever order
                // those tasks post their results. Rows of an earlier keystroke are not added.
                search_count++;
                // Non-empty text keeps only items whose lower-cased title contains the lower-cased
                // text; for example, typing "An" becomes "an", which matches "Anna" and "Dan" but
                // not "Bob".
                if (s.length() > 0) {
                    search_progress.setVisibility(View.VISIBLE);
                    btn_clear_search.setVisibility(View.VISIBLE);
                    String searchString = txt_search_item.getText().toString().toLowerCase(Locale.getDefault());
                    Log.i("search", searchString);
                    layout_items.removeAllViews();
                    // exists is decided here on the main thread from the matches themselves, not
                    // from the rows, which arrive later from the tasks.
                    boolean exists = false;
                    for (Item items : item_list) {
                        if (items.getTitle().toLowerCase().contains(searchString)) {
                            new SearchOperation().execute(items);
                            exists = true;
                        }

                    }
                    if (!exists) {
                        layout_no_record.setVisibility(View.VISIBLE);
                    } else {
                        layout_no_record.setVisibility(View.GONE);
                    }
                    search_progress.setVisibility(View.GONE);

                } else if (s.length() == 0) {
                    btn_clear_search.setVisibility(View.GONE);
                    layout_no_record.setVisibility(View.GONE);
                    layout_items.removeAllViews();
                    for (int i = 0; i < item_list.size(); i++) {
                        Item items = item_list.get(i);
                        new SearchOperation().execute(items);
                    }
                }
            }
        });
        // Clearing sets the text to empty, which runs afterTextChanged with length 0 and so
        // restores the full list.
        btn_clear_search = (ImageButton) findViewById(R.id.btn_clear_search);
        btn_clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_search_item.setText("");
            }
        });

        search_progress = (ProgressBar) findViewById(R.id.search_progress);
        // Starts the parse; the empty string argument is not read by doInBackground, which works
        // from json_list and tag.
        new LongOperation().execute("");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with RESULT_CANCELED and reports only whether anything is checked, as the
        // boolean "items"; the ids are not returned this way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            if(getCheckedItems().size()==0){
                b.putBoolean("items",false);
            }
            else{
                b.putBoolean("items",true);
            }
            intent.putExtras(b);
            setResult(RESULT_CANCELED, intent);
            finish();
            // Returning true consumes the key, so the default back handling does not run as well.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Parses a JSON array on the calling thread and rebuilds item_list and the rows in one pass,
     * marking ids found in prev_selected as checked; an empty string or an unknown tag changes
     * nothing. Unlike LongOperation, it keeps the logged-in user and, for users, takes the title
     * from "name" and the detail from "department".
     */
    private void displayList(String response) {
        if (!response.equals("")) {
            switch (tag) {
                case "tags":
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // item_list is replaced before the loop, so a JSONException part way
                        // through leaves only the elements completed before the failing one, both
                        // in the list and on screen.
                        item_list = new ArrayList<>(jsonArray.length());
                        layout_items.removeAllViews();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Item item = new Item();
                            item.setId(jsonObject.getString("tag_id"));
                            item.setTitle(jsonObject.getString("tag_title"));
                            item.setIcon(R.drawable.ic_person);
                            if (prev_selected.contains(String.valueOf(item.getId()))) {
                                item.setChecked(true);
                            }
                            Log.i("id", jsonObject.getString("tag_id"));
                            Log.i("title", jsonObject.getString("tag_title"));
                            item_list.add(item);
                            layout_items.addView(generateListView(this, item));
                        }
                    } catch (JSONException j) {
                        j.printStackTrace();
                    }
                    break;

                case "users":
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        item_list = new ArrayList<>(jsonArray.length());
                        layout_items.removeAllViews();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Item item = new Item();
                            item.setId(jsonObject.getString("user_id"));
                            item.setTitle(jsonObject.getString("name"));
                            item.setDetail(jsonObject.getString("department"));
                            item.setIcon(R.drawable.ic_person);
                            if (prev_selected.contains(String.valueOf(item.getId()))) {
                                item.setChecked(true);
                            }
                            Log.i("id", jsonObject.getString("user_id"));
                            Log.i("title", jsonObject.getString("user_title"));
                            item_list.add(item);
                            layout_items.addView(generateListView(this, item));
                        }
                        Log.i("list_size", String.valueOf(item_list.size()));


                    } catch (JSONException j) {
                        j.printStackTrace();
                    }
                    break;

            }
        }
    }

    /**
     * Builds the same row as generateListView, with the same tap toggling; see there for how a row
     * is bound to its Item.
     */
    private View generateUserView(Context context, final Item item) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View addView = layoutInflater.inflate(R.layout.layout_item_multi_select, null);
        final LinearLayout layout_row = (LinearLayout) addView.findViewById(R.id.layout_main_list);
        ImageView icon_list = (ImageView) layout_row.findViewById(R.id.icon_list);
        icon_list.setImageResource(item.getIcon());
        final TextView txt_title = (TextView) layout_row.findViewById(R.id.txt_title);
        txt_title.setText(item.getTitle());
        if (item.getDetail() != null && !item.getDetail().equals("")) {
            TextView txt_detail = (TextView) layout_row.findViewById(R.id.txt_detail);
            txt_detail.setText(item.getDetail());
            txt_detail.setVisibility(View.VISIBLE);
        }

        final ImageView icon_check = (ImageView) layout_row.findViewById(R.id.icon_check);
        icon_check.setImageResource(item.isChecked() ? R.drawable.ic_check_completed : R.drawable.ic_check_pending);

        layout_row.setTag(new String[]{String.valueOf(item.getId()), String.valueOf(item.getTitle())});
        layout_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setChecked(!item.isChecked());
                icon_check.setImageResource(item.isChecked() ? R.drawable.ic_check_completed : R.drawable.ic_check_pending);
            }
        });
        return addView;
    }

    /**
     * Inflates one row and binds it to that Item object: the check icon shows item.isChecked(),
     * and a tap flips the flag on the Item itself. The choice therefore lives in item_list rather
     * than in the view, and it survives the rows being rebuilt by a search.
     */
    private View generateListView(Context context, final Item item) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; the caller adds the returned view to layout_items.
        View addView = layoutInflater.inflate(R.layout.layout_item_multi_select, null);
        final LinearLayout layout_row = (LinearLayout) addView.findViewById(R.id.layout_main_list);
        ImageView icon_list = (ImageView) layout_row.findViewById(R.id.icon_list);
        icon_list.setImageResource(item.getIcon());
        final TextView txt_title = (TextView) layout_row.findViewById(R.id.txt_title);
        txt_title.setText(item.getTitle());
        // The detail line stays at its layout default unless the item has a non-empty detail;
        // LongOperation sets no detail, so only users parsed by displayList show one.
        if (item.getDetail() != null && !item.getDetail().equals("")) {
            TextView txt_detail = (TextView) layout_row.findViewById(R.id.txt_detail);
            txt_detail.setText(item.getDetail());
            txt_detail.setVisibility(View.VISIBLE);
        }

        final ImageView icon_check = (ImageView) layout_row.findViewById(R.id.icon_check);
        icon_check.setImageResource(item.isChecked() ? R.drawable.ic_check_completed : R.drawable.ic_check_pending);

        // The row's tag carries the id and the title as strings, for example {"7", "Anna"}.
        layout_row.setTag(new String[]{String.valueOf(item.getId()), String.valueOf(item.getTitle())});
        layout_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the icon change together; the icon has to be redrawn here because a
                // tap does not rebuild the row.
                item.setChecked(!item.isChecked());
                icon_check.setImageResource(item.isChecked() ? R.drawable.ic_check_completed : R.drawable.ic_check_pending);
            }
        });
        return addView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_items, menu);
        return true;
    }

    /**
     * Walks item_list in its order and returns the Items whose flag is set, including those hidden
     * by the filter; an empty result means nothing is checked.
     */
    public List<Item> getCheckedItems(){
        List<Item> checkedItems = new ArrayList<>();
        for (int i = 0; i < item_list.size(); i++) {
            if (item_list.get(i).isChecked()) {
                checkedItems.add(item_list.get(i));
            }
        }
        return checkedItems;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up returns RESULT_CANCELED; the bundle carries "message" only when nothing is checked,
        // for example "No Tags selected", and is empty otherwise.
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            if(getCheckedItems().size()==0){
                b.putString("message","No " + item_type + " selected");
            }
            intent.putExtras(b);
            setResult(RESULT_CANCELED,intent);
            finish();
            return true;
        }

        else if (id == R.id.action_done) {
            // Done returns RESULT_OK with the checked ids as strings under "result", in item_list
            // order; an empty list is still sent when nothing is checked.
            List<Item> checkedItems = getCheckedItems();
                final ArrayList<String> results = new ArrayList<>();
                for(int i=0;i<checkedItems.size();i++){
                    results.add(String.valueOf(checkedItems.get(i).getId()));
                }

                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putStringArrayList("result",results);
                intent.putExtras(b);
                setResult(RESULT_OK,intent);
                finish();
        }

        // The done branch has no return of its own, so after finish() it also reaches this call.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the list at startup. onPreExecute, on the UI thread, shows the wait dialog and empties
     * the rows. doInBackground then parses json_list into item_list off the UI thread, and
     * onPostExecute, back on the UI thread, adds one row per item and dismisses the dialog.
     */
    private class LongOperation extends AsyncTask<String, Void, ArrayList<Item>> {

        CustomProgressDialogFragment progressDialogFragment;

        @Override
        protected ArrayList<Item> doInBackground(String... params) {
            // With an empty json_list, or a tag that matches no case, the existing item_list is
            // returned unchanged; at startup it is empty, so no rows appear.
            if (!json_list.equals("")) {

                switch (tag) {
                    case "tags":
                        try {
                            JSONArray jsonArray = new JSONArray(json_list);
                            // item_list is replaced here, off the UI thread; a JSONException stops
                            // the loop and keeps only the elements parsed before it.
                            item_list = new ArrayList<>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Item item = new Item();
                                item.setId(jsonObject.getString("tag_id"));
                                item.setTitle(jsonObject.getString("tag_title"));
                                item.setIcon(R.drawable.ic_person);
                                if (prev_selected.contains(String.valueOf(item.getId()))) {
                                    item.setChecked(true);
                                }
                                Log.i("id", jsonObject.getString("tag_id"));
                                Log.i("title", jsonObject.getString("tag_title"));
                                item_list.add(item);

                            }

                        } catch (JSONException j) {
                            j.printStackTrace();
                        }

                        break;

                    case "users":
                        try {
                            JSONArray jsonArray = new JSONArray(json_list);
                            item_list = new ArrayList<>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // The logged-in user is left out of the list
                                if (pref.getString(UserDetails.USER_ID, "").equals(jsonObject.getString("user_id"))) {
                                    continue;
                                }
                                Item item = new Item();
                                item.setId(jsonObject.getString("user_id"));
                                // Users parsed here take their title from "user_title" and get no
                                // detail line.
                                item.setTitle(jsonObject.getString("user_title"));
                                item.setIcon(R.drawable.ic_person);
                                if (prev_selected.contains(String.valueOf(item.getId()))) {
                                    item.setChecked(true);
                                }
                                Log.i("id", jsonObject.getString("user_id"));
                                Log.i("title", jsonObject.getString("user_title"));
                                item_list.add(item);

                            }
                            Log.i("list_size", String.valueOf(item_list.size()));


                        } catch (JSONException j) {
                            j.printStackTrace();
                        }

                        break;
                }

            }
            return item_list;
        }

        @Override
        protected void onPostExecute(final ArrayList<Item> items) {
            // items is the same list object as item_list, so these rows are bound to the Items
            // that the search and getCheckedItems read later.
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                layout_items.addView(generateListView(MultiCheckListActivity.this, item));
            }
            // progress_show is checked first because progressDialogFragment is created only when
            // it is true; isAdded skips a dialog that is not attached.
            if (progress_show && progressDialogFragment.isAdded()) {
                // This is dismissed in onPostExecute, which runs on the UI thread after the
                // background parse, also when the screen was left or recreated meanwhile.
                progressDialogFragment.dismissAllowingStateLoss();
            }
        }


        @Override
        protected void onPreExecute() {
            if (progress_show) {
                progressDialogFragment = CustomProgressDialogFragment.newInstance("Please wait...");
                progressDialogFragment.show(getSupportFragmentManager(), "p_dialog");
            }
            // The rows are emptied before the parse, so onPostExecute starts from an empty
            // container.
            layout_items.removeAllViews();

        }
    }

    /**
     * Builds one row for one Item and adds it only if no keystroke has happened since the task was
     * created.
     */
    private class SearchOperation extends AsyncTask<Item, Void, View> {
        /**
         * Captured when the task object is constructed, right after afterTextChanged has raised
         * search_count; for example, tasks from the first keystroke hold 1, and once a second
         * keystroke raises the counter to 2, their late rows fail the check in onPostExecute.
         */
        private final int search = search_count;

        @Override
        protected View doInBackground(Item... items) {
            // Only items[0] is used, because the search creates one task per matching item.
            return generateListView(MultiCheckListActivity.this, items[0]);
        }

        @Override
        protected void onPostExecute(final View v) {

            if (search == search_count) {
                layout_items.addView(v);
            }

        }


        @Override
        protected void onPreExecute() {


        }
    }
}
