/*
 * Opens a window that dims whatever is behind it and shows, for the tune in the "tune" extra, an
 * optional video button followed by its artwork images. Each image is sized to 320 by 200 dp and
 * loaded by DownloadImageTask. Tapping the video button starts VideoViewerActivity with the tune's
 * video URL.
 */
package com.fenrenia.bazaar.c64.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrenia.bazaar.c64.G;
import com.fenrenia.bazaar.c64.R;
import com.fenrenia.bazaar.c64.datastructures.Tune;
import com.fenrenia.bazaar.c64.tasks.DownloadImageTask;

public class ImageViewerActivity extends Activity {
    private static final String TAG = ImageViewerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on dimming behind this window; the dimAmount of 0.7 set below controls how dark it
        // gets.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount=0.7f;
        this.getWindow().setAttributes(lp);

        setContentView(R.layout.image_viewer);

        Intent intent = getIntent();
        final Tune tune = intent.getExtras().getParcelable("tune");

        // count is used only for the debug log; the loop below reads getArtworkCount again.
        int count = tune.getArtworkCount();

        if (G.DEBUG) {
            Log.d(TAG, "Image count: " + count);
        }

        LinearLayout largeView = (LinearLayout) findViewById(R.id.ll_viewer_large);

        // Add video, if present, to ScrollView.

        if (tune.getVideoUrl() != null) {
            // Add video trigger view to ScrollView.
            ImageView videoTriggerView = (ImageView) LayoutInflater.from(this).inflate(R.layout.layout_image_viewer_item, null);
            videoTriggerView.setImageResource(R.drawable.button_youtube);
            // The view must be added before getLayoutParams, because a view inflated with no root
            // has no layout params until its parent supplies LinearLayout ones.
            largeView.addView(videoTriggerView);

            float density = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) videoTriggerView.getLayoutParams();
            // 320 by 200 dp in pixels; at density 1.5 that is 480 by 300.
            layoutParams.width = (int) (320 * density);
            layoutParams.height = (int) (200 * density);
            videoTriggerView.setLayoutParams(layoutParams);

            videoTriggerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ImageViewerActivity.this, VideoViewerActivity.class);
                    intent.putExtra("url", tune.getVideoUrl());
                    Log.d(TAG, "videoUrl: " + tune.getVideoUrl());
                    startActivity(intent);
                }
            });
        }

        // Load artwork and insert into ImageViews in the ScrollView.
        for (int i = 0; i < tune.getArtworkCount(); i++) {
            // Add artwork image view to ScrollView.
            ImageView imageView = (ImageView) LayoutInflater.from(this).inflate(R.layout.layout_image_viewer_item, null);
            // Added before the layout params are read, for the same reason as the video button.
            largeView.addView(imageView);

            // Load image from yap.li
            DownloadImageTask task = new DownloadImageTask((ImageView) imageView.findViewById(R.id.img_viewer));
            float density = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = (int) (320 * density);
            layoutParams.height = (int) (200 * density);
            imageView.setLayoutParams(layoutParams);
            // The decode size matches the view's pixel size, so each bitmap is requested at the
            // size it is shown.
            task.setDimensions((int) (320 * density), (int) (200 * density));
            task.execute("http://yap.li/" + tune.getArtwork(i));
        }

    }
}
