/*
 * Full-screen image viewer: an ImageView built in code is loaded by Glide from the URL extra, with
 * the shared placeholder and error images.
 */
package com.eltenex.botontimekuadmin.act.main;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.eltenex.botontimekuadmin.hlp.Utility;

/**
 * Shows the image at EXTRA_URL.
 */
public class ImageAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // Lets the view's bounds follow the image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        setContentView(imageView);
        Glide.with(this).load(getIntent().getStringExtra(Utility.EXTRA_URL)).apply(Utility.defaultRequestOptions()).into(imageView);
    }
}
