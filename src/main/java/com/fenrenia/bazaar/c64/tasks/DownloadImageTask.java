/*
 * Loads a bitmap for an ImageView off the UI thread. doInBackground first tries a file in the
 * external storage cache directory named after the URL's last path segment, downloads it there
 * over HTTP when absent, then records the result in a static soft-reference map keyed by URL,
 * which getBitmap reads. onPostExecute applies the bitmap on the UI thread only when the view's
 * tag still matches the tune's md5, or when the one-argument constructor was used. setDimensions,
 * called before execution, makes onPostExecute also resize the view's layout params.
 */
package com.fenrenia.bazaar.c64.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrenia.bazaar.c64.G;
import com.fenrenia.bazaar.c64.datastructures.Tune;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
	private static final String TAG = DownloadImageTask.class.getSimpleName();
	private ImageView view;
	LinearLayout.LayoutParams layoutParams = null;
	/**
	 * Both start at 0, which onPostExecute reads as keeping the view's current size.
	 */
	int width, height = 0;
	Tune post = null;
	boolean ignoreTag = false;
	
	// In-memory cache of downloaded bitmaps, keyed by URL, held through soft references
	private final static Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public DownloadImageTask(ImageView view) {
		this.view = view;
		post = null;
		// With no tune to compare against, onPostExecute skips the tag check.
		ignoreTag = true;
	}

	public DownloadImageTask(ImageView view, Tune post) {
		this.view = view;
		this.post = post;
	}
	
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(ignoreTag || post.md5 == view.getTag()) {
			if (bitmap != null && view != null && view.isShown()) {
				view.setImageBitmap(bitmap);
				if (width != 0 && height != 0) {
					// The cast requires the view's parent to be a LinearLayout.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
					lp.width = width;
					lp.height = height;
					view.setLayoutParams(lp);
				}
			}  else {
				if (G.DEBUG) Log.d(TAG, "Could not set image: "+view+", "+bitmap+", "+view.isShown());
			}
		} else {
			Log.d(TAG, "WHOOPA! : post.md5: "+post.md5+", tag: "+view.getTag());
		}
	}

	/**
	 * Tries to retrieve a bitmap from the cache
	 * @param url The URL we are downloading the image from
	 * @return A bitmap or null
	 */
	public static Bitmap getBitmap(String url) {
		// A URL whose soft reference the collector has cleared also yields null, and so does one
		// stored after a download that decoded to null.
		return cache.containsKey(url) ? cache.get(url).get() : null;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(urls[0]);
			String fullPath = aURL.getFile();
			String filename = fullPath.substring(fullPath.lastIndexOf("/")+1);
			File dir = new File(Environment.getExternalStorageDirectory() + "/Data/com.fenrenia.bazaar.c64/cache");
			dir.mkdirs(); // Make sure the dirs exists
			File file = new File(dir, filename);
			if(G.DEBUG) Log.d(TAG, "Searching for cached file: "+file.toString());
			// decodeFile returns null when the file is missing or not a decodable image, which is
			// what routes control into the download branch.
			bm = BitmapFactory.decodeFile(file.toString());

			if(bm == null) {
				if(G.DEBUG) Log.d(TAG, "Image doesn't appear to be in the cache : ");
				// The file is opened before the request is sent, so a non-OK reply leaves an empty
				// file behind, which then decodes to null.
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos); 
				HttpGet httpRequest = new HttpGet(aURL.toString());
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Write the response body to the cache file
					HttpEntity entity = response.getEntity();
					entity.writeTo(bos);
					bos.flush();
				}
				bos.close();
				bm = BitmapFactory.decodeFile(file.toString());
			}
			
			// Cache it
			cache.put(aURL.toString(), new SoftReference<Bitmap>(bm));
			
		} catch (Exception e) {
			// Any failure, such as a malformed URL or a network error, ends with null and nothing
			// is put in the map.
			e.printStackTrace();
			bm = null;
		}        
		return bm;
	}
}
