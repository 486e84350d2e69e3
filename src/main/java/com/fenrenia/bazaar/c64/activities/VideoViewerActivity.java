package com.fenrenia.bazaar.c64.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenrenia.bazaar.c64.R;

/**
 * Plays the video at the "url" extra in a VideoView with standard media controls.
 */
public class VideoViewerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_video_viewer);

        // Requires a "url" string extra; getExtras() is null when the intent has none.
        String url = getIntent().getExtras().getString("url");

        // Find the VideoView
        VideoView videoView = (VideoView) findViewById(R.id.vid_viewer);

        // Creating the MediaController
        MediaController controller = new MediaController(this);
        // Anchoring places the control bar over the video view.
        controller.setAnchorView(videoView);

        Uri video = Uri.parse(url);

        // Setting the media controller to the VideoView
        videoView.setMediaController(controller);

        // Setting the Uri for the Video View
        videoView.setVideoURI(video);

        // Starting the video
        videoView.start();

        super.onCreate(savedInstanceState);
    }
}
