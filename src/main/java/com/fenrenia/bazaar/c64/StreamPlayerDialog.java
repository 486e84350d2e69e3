/*
 * Streams a tune preview through the application's shared MediaPlayer and collects a star rating.
 * setSelectedRingtone must be called before the dialog is shown, since onStart reads the tune's
 * title and md5. onStart resets the player and prepares the stream asynchronously. The stopped
 * flag, cleared there and set in onStop, decides whether the prepared callback starts playback.
 * onStop sends any nonzero rating from a background thread.
 */
package com.fenrenia.bazaar.c64;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrenia.bazaar.c64.datastructures.Tune;
import com.fenrenia.bazaar.c64.listeners.StreamPlayerListener;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StreamPlayerDialog extends Dialog {
	
	private static final String TAG = StreamPlayerDialog.class.getSimpleName();
	
	/**
	 * Shared with every other caller of C64Application.getMediaPlayer, so the reset in onStart
	 * also drops whatever that player was holding.
	 */
	private MediaPlayer mp;
	private Tune ringtone = null;
	private Activity activity = null;
	private StreamPlayerListener listener = null;
	
	private ProgressBar progressBarBuffer = null;
	
	/**
	 * Checked in onPrepared so that a stream which finishes preparing after the dialog closed does
	 * not start playing.
	 */
	private boolean stopped = true;

	public StreamPlayerDialog(Activity activity, StreamPlayerListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		mp = C64Application.getMediaPlayer();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.layout_stream_player_dialog);

		 progressBarBuffer = (ProgressBar) findViewById(R.id.pb_buffer);
		 progressBarBuffer.setIndeterminate(false);
		 progressBarBuffer.setProgress(0);
		 
		 Button setAsButton = (Button) findViewById(R.id.btn_set_as);
		 setAsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showDialog(C64Application.ID_DIALOG_SELECT_USE);
			}
		});
		 
		 Button shareButton = (Button) findViewById(R.id.btn_share);
		 shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendMailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
				sendMailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "text");
				sendMailIntent.setType("text/plain");
				
		        activity.startActivity(Intent.createChooser(sendMailIntent, "Share " + ringtone.title + "?"));
				
			}
		});

		 setCancelable(true);
	}	
	
	@Override
	protected void onStart() {
		if (G.DEBUG)
			Log.d(TAG, "::start()");
		
		super.onStart();
		
		listener.onPlayerStop();
		// Cleared so onPrepared may start playback; the rating bar is then reset to 0 so onStop
		// submits only a rating given during this showing.
		stopped = false;
		
		((RatingBar) findViewById(R.id.rb_rating_input)).setRating(0);
		
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(ringtone.title);
		
		progressBarBuffer.setIndeterminate(false);
		progressBarBuffer.setProgress(0);
		
		String ringtoneUrl = "http://bazaar.example/bazaar/content/ringtones/preview." + ringtone.md5 + ".m4a";
		final Uri uri = Uri.parse(ringtoneUrl);
		
		if (G.DEBUG)
			Log.d(TAG, "Streaming: " + uri.toString());
		try {
			// reset returns the shared player to its idle state, which setDataSource requires when
			// the player held an earlier stream.
			mp.reset();
			mp.setDataSource(activity, uri);
			// prepareAsync returns at once; playback begins in onPrepared, which also tells the
			// listener that playback started.
			mp.prepareAsync();
			mp.setLooping(true);
		    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		          @Override
		          public void onPrepared(MediaPlayer mp) {
		        	  if (!stopped) {
		        		  mp.start();
		        		  listener.onPlayerStart();
		        	  }
		          }
		     });
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					progressBarBuffer.setIndeterminate(false);
	       		 	progressBarBuffer.setProgress(0);
				}
			});
		    mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
		    	 
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (G.DEBUG)
						Log.d(TAG, "Buffering: " + percent);
					
					progressBarBuffer.setProgress(percent);
					// At 100 percent the bar turns indeterminate; any lower value shows as
					// determinate progress.
					if (percent < 100) {
						progressBarBuffer.setIndeterminate(false);			
					} else {
						progressBarBuffer.setIndeterminate(true);
					}
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before each show: onStart, the share button and the rating upload all read
	 * this tune.
	 */
	public void setSelectedRingtone(Tune ringtone) {
		this.ringtone = ringtone;
	}
	
	@Override
	protected void onStop() {
		if (G.DEBUG)
			Log.d(TAG, "::stop()");
		
		if (!mp.isPlaying()) {
			mp.stop();
		}
		
		// A prepare still pending when the dialog closes sees this flag and does not start
		// playback.
		stopped = true;
		
		RatingBar rbRating = (RatingBar) findViewById(R.id.rb_rating_input);
		// final so the upload thread can capture it; a rating of 0 means nothing was chosen, and
		// nothing is sent.
		final float rating = rbRating.getRating();
		
		if (rating > 0) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						// The rating is appended as a float, so 3.5 stars gives rating=3.5 and 4
						// stars gives rating=4.0.
						String url = "http://bazaar.example/bazaar/submit_rating.py?md5=" + ringtone.md5 + "&rating=" + rating;
						Log.d(TAG, "Rating URL: " + url);
						HttpGet get = new HttpGet(url);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse response = httpClient.execute(get);
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							Log.d(TAG, "RESPONSE STATUS CODE: " + response.getStatusLine().getStatusCode());
						}
						httpClient.getConnectionManager().shutdown();
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			// The request runs on its own thread to keep network work off the UI thread; its
			// outcome is only logged.
			new Thread(runnable).start();
			
			// The toast is shown right away, without waiting for the request to finish.
			Toast toast = Toast.makeText(activity, "Rating received! Thanks!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			// The TOP gravity set next replaces CENTER_VERTICAL, placing the toast 120 px from the
			// top.
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 120);
			toast.show();
		} 
		
		super.onStop();
	}
}
