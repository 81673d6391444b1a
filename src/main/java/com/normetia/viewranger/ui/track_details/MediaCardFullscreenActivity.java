/*
 * Opens a screen whose only view is a UrlImageView, loaded from the URL that createIntent puts in
 * the intent extra. A click listener on that view finishes the activity.
 */
package com.normetia.viewranger.ui.track_details;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.normetia.viewranger.ui.views.UrlImageView;

/**
 * Shows one image of a track's media card (Flickr, Picasa, Twitter) full screen, on black; a tap
 * closes it.
 */
public class MediaCardFullscreenActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, MediaCardFullscreenActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UrlImageView imageView = new UrlImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER keeps the image's aspect ratio and shows all of it, with the black background
        // filling the rest.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without the extra the screen stays black, and a tap still closes it.
        if (url != null) {
            imageView.setImageUrl(url);
        }
    }
}
