// Stand-in for net.yazeed44.imagepicker (not served): holds the pick settings and listener for PickerActivity (a listener cannot travel in an Intent).
package net.yazeed44.imagepicker.util;

import android.app.Activity;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.ui.PickerActivity;

import java.util.ArrayList;

public class Picker {
    // The pick in progress, read by PickerActivity.
    public static Picker pending;

    public final PickListener listener;
    public final int themeResId;
    public int fabColor, limit = Integer.MAX_VALUE;
    public boolean videosEnabled;
    private final Activity activity;

    private Picker(Activity activity, PickListener listener, int themeResId) {
        this.activity = activity;
        this.listener = listener;
        this.themeResId = themeResId;
    }

    public void startActivity() {
        pending = this;
        activity.startActivity(new Intent(activity, PickerActivity.class));
    }

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    public static class Builder {
        private final Picker picker;

        public Builder(Activity activity, PickListener listener, int themeResId) {
            picker = new Picker(activity, listener, themeResId);
        }

        // Colours the Done button.
        public Builder setFabBackgroundColor(int color) {
            picker.fabColor = color;
            return this;
        }

        // Accepted; the rows use the platform's check marks.
        public Builder setImageCheckColor(int color) {
            return this;
        }

        public Builder setLimit(int limit) {
            picker.limit = limit;
            return this;
        }

        public Builder setVideosEnabled(boolean enabled) {
            picker.videosEnabled = enabled;
            return this;
        }

        public Picker build() {
            return picker;
        }
    }
}
