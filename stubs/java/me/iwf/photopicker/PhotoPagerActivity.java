// Stand-in for me.iwf.photopicker (not served): shows the current photo of the list, loaded with Glide.
package me.iwf.photopicker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class PhotoPagerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        setContentView(image);
        Glide.with(this).load(getIntent().getStringArrayListExtra("photos").get(getIntent().getIntExtra("current", 0)))
                .into(image);
    }
}
