/*
 * Holds app-wide shared objects: dialog id constants, a font read from assets on first request and
 * then reused, and one static MediaPlayer created on first request and handed to every caller.
 */
package com.fenrenia.bazaar.c64;

import android.app.Application;
import android.graphics.Typeface;
import android.media.MediaPlayer;

public class C64Application extends Application {
	
	public final static int ID_DIALOG_STREAM = 0;
	public final static int ID_DIALOG_DOWNLOAD_PROGRESS = 1;
	public final static int ID_DIALOG_SELECT_USE = 2;
	
	static MediaPlayer mp = null;
	private Typeface typeface = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public Typeface getTypeface() {
		if (typeface == null)
			typeface = Typeface.createFromAsset(getAssets(), "fonts/CBM-64.TTF");
		
		return typeface;
	}
	
	public static MediaPlayer getMediaPlayer() {
		if (mp == null)
			mp = new MediaPlayer();
		
		return mp;
	}
}
