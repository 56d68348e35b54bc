// Stand-in for me.iwf.photopicker (not served): opens PhotoPagerActivity on the chosen photo of the list.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class PhotoPreview {
    private final Intent intent = new Intent();

    public static PhotoPreview builder() {
        return new PhotoPreview();
    }

    public PhotoPreview setPhotos(ArrayList<String> photos) {
        intent.putStringArrayListExtra("photos", photos);
        return this;
    }

    public PhotoPreview setCurrentItem(int index) {
        intent.putExtra("current", index);
        return this;
    }

    // Accepted; the preview has no delete button.
    public PhotoPreview setShowDeleteButton(boolean show) {
        return this;
    }

    public void start(Activity activity) {
        activity.startActivity(intent.setClass(activity, PhotoPagerActivity.class));
    }
}
