// Stand-in for net.yazeed44.imagepicker (not served): lists the image (and video) files of DCIM and Pictures to tick up to the limit; Done delivers them, back cancels.
package net.yazeed44.imagepicker.ui;

import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PickerActivity extends AppCompatActivity {
    private final ArrayList<String> paths = new ArrayList<>();
    private Picker picker;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        picker = Picker.pending;
        if (picker.themeResId != 0) setTheme(picker.themeResId);
        super.onCreate(savedInstanceState);
        // Only files under DCIM and Pictures are listed, found by walking those folders, whereas
        // the library lists the images known to the device's media store.
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        ArrayList<String> names = new ArrayList<>();
        for (String p : paths) names.add(new File(p).getName());
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.isItemChecked(position) && list.getCheckedItemCount() > picker.limit) {
                    list.setItemChecked(position, false);
                    Toast.makeText(PickerActivity.this, "You can pick up to " + picker.limit, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button done = new Button(this);
        done.setText("Done");
        if (picker.fabColor != 0) done.setBackgroundColor(picker.fabColor);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ImageEntry> picked = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    // imageId is the path's hashCode rather than the media store id the library
                    // gives, so two different paths can get the same id.
                    if (checked.get(i)) picked.add(new ImageEntry(paths.get(i).hashCode(), paths.get(i)));
                }
                finish(picked);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done);
        setContentView(layout);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) scan(f);
            else if (name.matches(".*\\.(jpe?g|png|gif|webp|bmp)")
                    || picker.videosEnabled && name.matches(".*\\.(mp4|3gp|mkv|webm)")) paths.add(f.getAbsolutePath());
        }
    }

    // Nothing ticked counts as a cancel.
    private void finish(ArrayList<ImageEntry> picked) {
        Picker.pending = null;
        if (picked.isEmpty()) picker.listener.onCancel();
        else picker.listener.onPickedSuccessfully(picked);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish(new ArrayList<ImageEntry>());
    }
}
