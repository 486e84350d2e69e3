/*
 * Shows one tune, passed in the "tune" extra, with several parts. Its description has *word* runs
 * colored, and a list of related tunes comes from a JsonAdapter queried with the tune's tags minus
 * the ",!main" part. A horizontal strip holds an optional video button and artwork images loaded
 * by DownloadImageTask. Clicking a related tune opens the same stream, select-use and download
 * dialog chain as BrowseActivity, with currentTune and purpose shared between them. The
 * description is hidden in landscape, both at creation and on configuration change. An error alert
 * closes the activity.
 */
package com.fenrenia.bazaar.c64.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrenia.bazaar.c64.C64Application;
import com.fenrenia.bazaar.c64.G;
import com.fenrenia.bazaar.c64.JsonAdapter;
import com.fenrenia.bazaar.c64.R;
import com.fenrenia.bazaar.c64.StreamPlayerDialog;
import com.fenrenia.bazaar.c64.datastructures.Tune;
import com.fenrenia.bazaar.c64.listeners.ErrorListener;
import com.fenrenia.bazaar.c64.listeners.StreamPlayerListener;
import com.fenrenia.bazaar.c64.tasks.DownloadImageTask;
import com.fenrenia.bazaar.c64.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailsActivity extends BaseActivity implements StreamPlayerListener, ErrorListener {
    private static final String TAG = DetailsActivity.class.getSimpleName();
    /**
     * Backing list for jsonAdapter, which loads the related tunes.
     */
    private final ArrayList<Tune> arrayList = new ArrayList<Tune>();
    protected JsonAdapter jsonAdapter = null;
    /**
     * Tune from the last related-list click, read by the stream and download dialogs; it is
     * separate from the tune being shown.
     */
    private Tune currentTune = null;
    /**
     * Index into set_as_popup_entries passed to DownloadTask; it is reset to 2 when the select-use
     * dialog is created.
     */
    private int purpose = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_viewer);

        // Get tune object passed as parameter.
        Intent intent = getIntent();
        // Requires the launching intent to carry extras with a Tune parcelable under "tune", as
        // BrowseActivity supplies.
        final Tune tune = intent.getExtras().getParcelable("tune");

        TextView txtDescription = (TextView) findViewById(R.id.txt_description);
        C64Application application = (C64Application)this.getApplication();
        txtDescription.setTypeface(application.getTypeface());

        // Matches an asterisk, zero or more word characters and another asterisk; in "play *fast*
        // now" it finds "*fast*" at offsets 5 to 11.
        Pattern pattern = Pattern.compile("\\*\\w*\\*");
        Matcher matcher = pattern.matcher(tune.description);

        // The view's text is the same string the matcher scans, so match offsets can be used
        // directly as span positions in the editable buffer.
        txtDescription.setText(SpannableString.valueOf(tune.description));
        Editable editable = txtDescription.getEditableText();

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            if (G.DEBUG) {
                Log.d(TAG, "Found match: " + tune.description.substring(start, end));
            }
            // Colors each match, asterisks included, light blue; flags 0 gives the default span
            // behavior.
            editable.setSpan(new ForegroundColorSpan(Color.rgb(160, 160, 255)), start, end, 0);
        }

        // Sets the view's text to the edited buffer so the added color spans are applied.
        txtDescription.setText(editable);

        // Strip main tag.
        String tags = tune.tags.substring(0, tune.tags.indexOf(",!main"));

        // The tags passed here are everything before ",!main"; for example, "chip,demo,!main"
        // becomes "chip,demo".
        jsonAdapter = new JsonAdapter(arrayList, this, tags, JsonAdapter.DISPLAY_DETAIL);
        jsonAdapter.setErrorListener(this);
        final ListView listView = (ListView) findViewById(R.id.lst_detail_tunes);
        listView.setAdapter(jsonAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This tune is the clicked related entry, not the tune the screen describes.
                Tune tune = (Tune) view.getTag();
                Log.d(TAG, "post: " + tune.toString());
                currentTune = tune;
                if (G.DEBUG) {
                    Log.d(TAG, "Content with ID '" + tune.md5 + "' selected");
                }
                // The first call creates the dialog; later calls reuse it, and onPrepareDialog
                // refreshes its tune.
                showDialog(C64Application.ID_DIALOG_STREAM);
            }
        });

        // The video button and artwork images are appended here in order, so the video button
        // comes first when present.
        LinearLayout largeView = (LinearLayout) findViewById(R.id.hsv_viewer_layout);

        // Add video, if present, to ScrollView.
        if (tune.getVideoUrl() != null) {
            // Add video trigger view to ScrollView.
            ImageView videoTriggerView = (ImageView) LayoutInflater.from(this).inflate(R.layout.layout_image_viewer_item, null);
            videoTriggerView.setImageResource(R.drawable.button_youtube);
            largeView.addView(videoTriggerView);

            // Opens VideoViewerActivity with the tune's video URL under the "url" extra.
            videoTriggerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DetailsActivity.this, VideoViewerActivity.class);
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

            // Load image from yap.li
            DownloadImageTask task = new DownloadImageTask((ImageView) imageView.findViewById(R.id.img_viewer));
            // Converts the 200 by 125 dp target to pixels; at density 2.0 the task gets 400 by
            // 250.
            float density = getResources().getDisplayMetrics().density;
            task.setDimensions((int) (200 * density), (int)(125 * density));

            // The view is added at once, and the downloaded bitmap fills it later when the task
            // finishes.
            largeView.addView(imageView);

            // Each artwork path from the tune is appended to the fixed image host.
            task.execute("http://yap.li/" + tune.getArtwork(i));
        }

        // If audio is already playing when the screen opens, the mini player strip is shown at
        // once.
        if (C64Application.getMediaPlayer().isPlaying()) {
            onPlayerStart();
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.btn_stop);
        stopButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the shared player, then hides the strip through the same method the dialog
                // callback uses.
                C64Application.getMediaPlayer().stop();
                onPlayerStop();
            }
        });

        // Hide the description in landscape orientation.
        int orientation = getResources().getConfiguration().orientation;
        // Sets the initial visibility, because onConfigurationChanged runs only on later changes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs only when the activity handles orientation changes itself; otherwise it is recreated,
     * and onCreate applies the same rule.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (G.DEBUG) {
            Log.d(TAG, "onConfigurationChanged");
        }

        TextView txtDescription = (TextView) findViewById(R.id.txt_description);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setVisibility(View.VISIBLE);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Same managed-dialog chain as BrowseActivity, built around this activity's
            // currentTune and purpose.
            case C64Application.ID_DIALOG_STREAM: {
                StreamPlayerDialog streamPlayer = new StreamPlayerDialog(this, this);
                streamPlayer.setSelectedRingtone(currentTune);
                return streamPlayer;
            }
            case C64Application.ID_DIALOG_DOWNLOAD_PROGRESS: {
                // The ringtone URL is the base path plus the clicked tune's md5 and .m4a.
                String url = "http://downloads.example/bazaar/content/ringtones/" + currentTune.md5 + ".m4a";
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Downloading...");
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(true);

                if (G.DEBUG) {
                    Log.d(TAG, "Starting download task with purpose: " + purpose);
                }
                // The task gets the progress dialog, the clicked tune and the purpose chosen in
                // the select-use dialog.
                final DownloadTask task = new DownloadTask(this, progressDialog, currentTune, purpose);
                task.execute(url);

                // Cancelling the progress dialog cancels the download task, allowing its thread to
                // be interrupted.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (G.DEBUG) {
                            Log.d(TAG, "ProgressDialog onCancel");
                        }
                        // cancel AsyncTask
                        task.cancel(true);
                    }
                });

                return progressDialog;
            }
            case C64Application.ID_DIALOG_SELECT_USE: {
                // Resets the preselected use to entry 2 each time this dialog is created.
                purpose = 2;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setSingleChoiceItems(R.array.set_as_popup_entries, purpose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (G.DEBUG) {
                            Log.d(TAG, "Setting purpose to: " + which);
                        }
                        purpose = which;
                    }
                });
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Forces the stream dialog to be rebuilt next time, then starts the
                        // download and stops playback.
                        removeDialog(C64Application.ID_DIALOG_STREAM);
                        showDialog(C64Application.ID_DIALOG_DOWNLOAD_PROGRESS);
                        C64Application.getMediaPlayer().stop();
                        onPlayerStop();
                    }
                });

                return builder.create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case C64Application.ID_DIALOG_STREAM:
                // The reused stream dialog gets the latest clicked tune before each showing.
                StreamPlayerDialog streamPlayer = (StreamPlayerDialog) dialog;
                streamPlayer.setSelectedRingtone(currentTune);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    // StreamPlayerListener
    // ====================

    @Override
    public void onPlayerStart() {
        // Stream dialog callback that reveals the mini player strip when playback starts.
        Log.d(TAG, "onPlayerStart");

        findViewById(R.id.ll_mini_player).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayerStop() {
        findViewById(R.id.ll_mini_player).setVisibility(View.GONE);
    }

    // ErrorListener
    // ====================

    @Override
    public void onError(final String message) {
        // Posts to the UI thread so onError can be called from loader threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(DetailsActivity.this)
                        .setTitle("Error!")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Unlike BrowseActivity, confirming an error here closes the
                                // details screen.
                                finish();
                            }
                        }).show();
            }
        });
    }
}
