// Stand-in for com.ajithvgiri.searchdialog (not served): a dialog with a filter box over the list; a tap reports the item and its position in the full list.
package com.ajithvgiri.searchdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SearchableDialog {
    private final Activity activity;
    private final List<SearchListItem> items;
    private final String title;
    private final List<SearchListItem> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private OnSearchItemSelected listener;

    public SearchableDialog(Activity activity, List<SearchListItem> items, String title) {
        this.activity = activity;
        this.items = items;
        this.title = title;
    }

    public void setOnItemSelected(OnSearchItemSelected listener) {
        this.listener = listener;
    }

    public void show() {
        EditText filter = new EditText(activity);
        filter.setHint("Search");
        ListView list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        filter(null);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(filter);
        layout.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(layout).create();
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchListItem item = shown.get(position);
                dialog.dismiss();
                if (listener != null) listener.onClick(items.indexOf(item), item);
            }
        });
        dialog.show();
    }

    private void filter(String query) {
        shown.clear();
        adapter.clear();
        for (SearchListItem item : items) {
            if (query == null || item.getTitle().toLowerCase().contains(query.toLowerCase())) {
                shown.add(item);
                adapter.add(item.getTitle());
            }
        }
    }
}
