/*
 * Shows two tune lists, latest and popular, each backed by its own JsonAdapter, and two radio
 * buttons that switch which list is visible by setting currentView. One shared click listener
 * branches on currentView: in the popular view it stores the tune and opens the stream dialog, and
 * in the latest view it starts DetailsActivity with the tune as an extra. Dialogs use the managed
 * showDialog/onCreateDialog API. The select-use dialog sets purpose, and its OK button removes the
 * stream dialog and opens the download progress dialog, which runs a DownloadTask. The mini player
 * strip follows the shared C64Application media player through onResume and the
 * StreamPlayerListener callbacks.
 */
package com.fenrenia.bazaar.c64.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenrenia.bazaar.c64.C64Application;
import com.fenrenia.bazaar.c64.G;
import com.fenrenia.bazaar.c64.JsonAdapter;
import com.fenrenia.bazaar.c64.R;
import com.fenrenia.bazaar.c64.StreamPlayerDialog;
import com.fenrenia.bazaar.c64.datastructures.Tune;
import com.fenrenia.bazaar.c64.listeners.ErrorListener;
import com.fenrenia.bazaar.c64.listeners.StreamPlayerListener;
import com.fenrenia.bazaar.c64.tasks.DownloadTask;

import java.util.ArrayList;

public class BrowseActivity extends BaseActivity implements StreamPlayerListener, ErrorListener {
    private static final String TAG = BrowseActivity.class.getSimpleName();
    /**
     * Backing list for jsonAdapterLatest; it is final, so the adapter keeps referring to this one
     * instance.
     */
    private final ArrayList<Tune> latestArrayList = new ArrayList<Tune>();
    /**
     * Backing list for jsonAdapterPopular, held the same way as latestArrayList.
     */
    private final ArrayList<Tune> popularArrayList = new ArrayList<Tune>();

    protected JsonAdapter jsonAdapterLatest = null;
    protected JsonAdapter jsonAdapterPopular = null;
    /**
     * Tune chosen by the last popular-list click; the stream and download dialogs read it when
     * they are built or prepared.
     */
    private Tune currentTune = null;

    /**
     * Index of the chosen use in set_as_popup_entries, handed to DownloadTask; it is reset to 2
     * whenever the select-use dialog is created.
     */
    private int purpose = 2;
    /**
     * Tracks which list is visible, so the shared click listener knows whether to stream or to
     * open details.
     */
    private int currentView = JsonAdapter.DISPLAY_BROWSE_LATEST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Each list gets its own adapter and its own backing list, so the two views can be filled
        // independently.
        jsonAdapterLatest = new JsonAdapter(latestArrayList, this, "!main", JsonAdapter.DISPLAY_BROWSE_LATEST);
        jsonAdapterLatest.setErrorListener(this);
        final ListView listViewLatest = (ListView) findViewById(R.id.lst_latest);
        listViewLatest.setAdapter(jsonAdapterLatest);

        jsonAdapterPopular = new JsonAdapter(popularArrayList, this, "", JsonAdapter.DISPLAY_BROWSE_POPULAR);
        jsonAdapterPopular.setErrorListener(this);
        final ListView listViewPopular = (ListView) findViewById(R.id.lst_popular);
        listViewPopular.setAdapter(jsonAdapterPopular);

        // Only the visible list can receive clicks, so branching on currentView gives the right
        // action for whichever list was tapped.
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentView == JsonAdapter.DISPLAY_BROWSE_POPULAR) {
                    // If the popular list is shown, pop up the stream dialog.
                    Tune tune = (Tune) view.getTag();
                    Log.d(TAG, "post: " + tune.toString());
                    currentTune = tune;
                    if (G.DEBUG) {
                        Log.d(TAG, "Content with ID '" + tune.md5 + "' selected");
                    }
                    // The first showDialog call for this id runs onCreateDialog; later calls reuse
                    // the cached dialog, and onPrepareDialog swaps in the new currentTune.
                    showDialog(C64Application.ID_DIALOG_STREAM);
                } else {
                    // Else start details activity.
                    Tune post = (Tune) view.getTag();
                    Log.d(TAG, "post: " + post.toString());
                    Intent intent = new Intent(BrowseActivity.this, DetailsActivity.class);
                    // The key "tune" must match the one DetailsActivity reads with getParcelable.
                    intent.putExtra("tune", post);
                    startActivity(intent);
                }
            }
        };
        listViewLatest.setOnItemClickListener(clickListener);
        listViewPopular.setOnItemClickListener(clickListener);

        ImageView stopButtonView = (ImageView) findViewById(R.id.btn_stop);
        stopButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the application-wide player, then hides the mini player strip, because no
                // listener callback does that here.
                C64Application.getMediaPlayer().stop();
                findViewById(R.id.ll_mini_player).setVisibility(View.GONE);
            }
        });

        final RadioButton btnLatest = (RadioButton)findViewById(R.id.btn_latest);
        final RadioButton btnPopular = (RadioButton)findViewById(R.id.btn_popular);

        C64Application application = (C64Application)this.getApplication();
        btnLatest.setTypeface(application.getTypeface());
        btnPopular.setTypeface(application.getTypeface());

        btnPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha 136 of 255 makes the unselected tab text about 53% opaque white; the
                // selected tab is fully opaque white.
                btnLatest.setTextColor(Color.argb(136,255,255,255));
                btnPopular.setTextColor(Color.WHITE);
                // Scrolls the list being shown back to its first row before it becomes visible.
                listViewPopular.setSelection(0);
                listViewLatest.setVisibility(View.GONE);
                listViewPopular.setVisibility(View.VISIBLE);
                currentView = JsonAdapter.DISPLAY_BROWSE_POPULAR;
            }
        });

        btnLatest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPopular.setTextColor(Color.argb(136,255,255,255));
                btnLatest.setTextColor(Color.WHITE);
                listViewLatest.setSelection(0);
                listViewLatest.setVisibility(View.VISIBLE);
                listViewPopular.setVisibility(View.GONE);
                // The latest button mirrors the popular button, with the two lists and colors
                // swapped.
                currentView = JsonAdapter.DISPLAY_BROWSE_LATEST;
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        // Playback may have started or stopped while another activity was in front, so the strip
        // is synced with the player on each resume.
        if (C64Application.getMediaPlayer().isPlaying()) {
            findViewById(R.id.ll_mini_player).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_mini_player).setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared player so playback does not continue after this screen is destroyed.
        C64Application.getMediaPlayer().stop();
        super.onDestroy();
    }

    @Override
    public void onError(final String message) {
        // Posts the alert to the UI thread, so onError can be called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BrowseActivity.this)
                        .setTitle("Error!")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // The OK button only dismisses the alert and leaves this screen open.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Built once per id; currentTune is also set again in onPrepareDialog for later
            // showings.
            case C64Application.ID_DIALOG_STREAM: {
                StreamPlayerDialog streamPlayer = new StreamPlayerDialog(this, this);
                streamPlayer.setSelectedRingtone(currentTune);
                return streamPlayer;
            }
            case C64Application.ID_DIALOG_DOWNLOAD_PROGRESS: {
                // The download URL is the ringtone base path plus the tune's md5 and the .m4a
                // extension.
                String url = "http://downloads.example/bazaar/content/ringtones/" + currentTune.md5 + ".m4a";
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Downloading...");
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(true);

                if (G.DEBUG) {
                    Log.d(TAG, "Starting download task with purpose: " + purpose);
                }
                // The task gets the progress dialog to drive, the tune and the purpose chosen in
                // the select-use dialog.
                final DownloadTask task = new DownloadTask(this, progressDialog, currentTune, purpose);
                task.execute(url);

                // Cancelling the dialog, for example with the back button, cancels the task and
                // allows its thread to be interrupted.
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
                // Reset before the builder uses it, so a newly created dialog preselects entry 2.
                purpose = 2;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The checked item is purpose, so the initial radio selection and the field start
                // out matching.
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
                        // Removing the stream dialog makes the next showDialog for it build a new
                        // one rather than reuse this one.
                        removeDialog(C64Application.ID_DIALOG_STREAM);
                        showDialog(C64Application.ID_DIALOG_DOWNLOAD_PROGRESS);
                        // Playback is stopped and the strip hidden before the download runs.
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
            // Managed dialogs are reused, so the stream dialog is given the latest tapped tune
            // before each showing.
            case C64Application.ID_DIALOG_STREAM:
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
        // Called by the stream dialog when playback begins; it shows the mini player strip with
        // its stop button.
        Log.d(TAG, "onPlayerStart");
        findViewById(R.id.ll_mini_player).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayerStop() {
        // Hides the strip; also called directly after the select-use OK button stops the player.
        findViewById(R.id.ll_mini_player).setVisibility(View.GONE);
    }
}
