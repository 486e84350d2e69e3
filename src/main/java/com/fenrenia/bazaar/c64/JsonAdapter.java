/*
 * Pages tunes from a web service into a list that ends in a loading row. When that row is shown,
 * cacheInBackground runs off the UI thread. It requests the page that starts at the number of
 * items already held and leaves the parsed JSON in jsonArray. appendCachedData then turns each
 * entry into a Tune and adds it to the wrapped ArrayAdapter, so it must run after the fetch.
 * setFilter switches display modes and keeps a snapshot of each mode's items.
 */
package com.fenrenia.bazaar.c64;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrenia.bazaar.c64.activities.ImageViewerActivity;
import com.fenrenia.bazaar.c64.datastructures.Tune;
import com.fenrenia.bazaar.c64.listeners.ErrorListener;
import com.fenrenia.bazaar.c64.tasks.DownloadImageTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class JsonAdapter extends EndlessAdapter {
	private static final String TAG = JsonAdapter.class.getSimpleName();
	
	/**
	 * Values for filter: only POPULAR changes the fetch order to rating, and only LATEST gets the
	 * thumbnail row, so any other value is fetched by timestamp and drawn like POPULAR.
	 */
	public static int DISPLAY_BROWSE_LATEST = 0;
	public static int DISPLAY_BROWSE_POPULAR = 1;
	public static int DISPLAY_DETAIL = 2;
	
	/**
	 * Items per filter value; a filter's snapshot is stored the first time it is left and is not
	 * replaced on later switches.
	 */
	private final HashMap<Integer, ArrayList<Tune>> arrayCache = new HashMap<Integer, ArrayList<Tune>>();
	
	/**
	 * Last fetched page, written by cacheInBackground on the background thread and read by
	 * appendCachedData on the UI thread.
	 */
	JSONArray jsonArray = null;
	String tags = null;
	
	Activity context = null;
	
	/**
	 * The same list backs the wrapped ArrayAdapter, so clearing or refilling it here changes the
	 * rows shown.
	 */
	ArrayList<Tune> arrayList = null;
	int filter = DISPLAY_BROWSE_LATEST;
	ErrorListener errorListener = null;
	
	/**
	 * Counts socket failures during one fetch, including its recursive retries; the outermost call
	 * ends with it back at 0.
	 */
	private int retries = 0;
	
	/**
	 * Constructor
	 * 
	 * @param arrayList ArrayList containing the items that will be displayed
	 * @param context Activity associated with the Adapter
	 * @param tags Tags that will be used to filter the posts with.
	 * @param type Initial display filter
	 */
	public JsonAdapter(ArrayList<Tune> arrayList, Activity context, String tags, int type) {
		super(new ArrayAdapter<Tune>(context,  R.layout.row_thread, R.id.txt_title, arrayList));
		
		this.context = context;
		this.tags = tags;
		this.filter = type;
		this.arrayList = arrayList;
	}
	
	public void setErrorListener(ErrorListener listener) {
		this.errorListener = listener;
	}

	/**
	 * Saves the current items under the old filter if none are saved yet, then refills the list
	 * from the new filter's snapshot or leaves it empty. Example: with 30 LATEST items, a switch
	 * to POPULAR caches the 30, empties the list and fetches POPULAR from offset 0; switching back
	 * restores the 30.
	 */
	public void setFilter(int filter, String tags) {
		// clone gives a shallow copy, so the snapshot survives the clear below while sharing the
		// same Tune objects.
		if (!arrayCache.containsKey(this.filter))
			arrayCache.put(this.filter, (ArrayList<Tune>)this.arrayList.clone());
		
		this.filter = filter;
		this.tags = tags;
		
		this.arrayList.clear();
		// The new filter may have more to fetch, whether or not the old one reached its end.
		keepOnAppending.set(true);
		
		if (arrayCache.containsKey(filter))
			this.arrayList.addAll(arrayCache.get(filter));
		
		notifyDataSetChanged();
	}
	
	public int getFilter() {
		return filter;
	}

	@Override
	protected void appendCachedData() {
		if (jsonArray != null) {
			if (G.DEBUG) {
				Log.d(TAG, ">>> appendCachedData");
			}
			
			// Each entry is parsed on its own: a malformed one is skipped and reported, and the
			// rest are still added.
			for (int i=0; i < jsonArray.length(); i++) {
				try {
					Tune post = new Tune(jsonArray.getJSONObject(i));
					((ArrayAdapter<Tune>) getWrappedAdapter()).add(post);
					
				} catch (JSONException e) {
					e.printStackTrace();
					if (errorListener != null)
						errorListener.onError("A network error occured. Please try again later!");
				}
			}
		}
	}
	
	@Override
	protected boolean cacheInBackground() {
		int offset;
		// A failed fetch leaves no page, so appendCachedData adds nothing.
		jsonArray = null;
		// The offset is the count of items already held, so with 30 loaded the request asks for
		// offset=30.
		offset = getWrappedAdapter().getCount();
		
		if (G.DEBUG) {
			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>cacheInBackground");
		}

		String order;
		
		if (filter == DISPLAY_BROWSE_POPULAR) {
			order = "rating";
		} else {
			order = "timestamp";
		}
		
		String url = "http://bazaar.example/bazaar/fetch_v2.1.py" +
				     "?offset=" + offset +
				     "&active=" + "1" +
				     "&order=" + order +
				     "&direction=" + "desc" + 
				     "&collection=" + "c64" + 
				     "&tags=" + tags;
		
		if (G.DEBUG) {
			Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXX Fetching URL: " + url);			
		}

		try {
			HttpGet get = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(get);

			// Any other status leaves jsonArray null and returns true, so the trailing row stays
			// and tries again the next time it is shown.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()), 4096);
				String line;

				StringBuilder sb = new StringBuilder();
				
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}

				rd.close();
				httpClient.getConnectionManager().shutdown();

				String content = sb.toString();

				if (G.DEBUG) {
					Log.d(TAG, "content: " + content);
				}
				

				// A body that is not a JSON array throws here and is reported by the general catch
				// below.
				jsonArray = new JSONArray(content);
				if (G.DEBUG) {
					Log.d(TAG, "Posts fetched: " + jsonArray.length());
				}
				
				// A short page means there is nothing more to fetch
				if (jsonArray.length() < 15)
					return false;
			}
			
		} catch (SocketException e) {
			e.printStackTrace();
			
			retries++;
			
			// Each socket failure waits 200 ms and calls this method again, so up to five retries
			// follow the first attempt; the sixth failure reports an error and returns true with
			// no page.
			if (retries > 5) {
				if (errorListener != null)
					errorListener.onError("A network error occured. Please try again later!");
				
			} else {
				try {
					Thread.sleep(200);
					boolean more = cacheInBackground();
					retries = 0;
					return more;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			if (errorListener != null)
				errorListener.onError("A network error occured. Please try again later!");
		}
		
		retries = 0;
		
		return(true);
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		if (G.DEBUG) {
			Log.d(TAG, "ContentAdapter::getPendingView");
		}
		
		View row = LayoutInflater.from(context).inflate(R.layout.row_thread,  null);
		LinearLayout llData = (LinearLayout) row.findViewById(R.id.ll_row_thread);
		llData.setVisibility(View.GONE);
		LinearLayout llPending = (LinearLayout) row.findViewById(R.id.ll_row_throbber);
		llPending.setVisibility(View.VISIBLE);
		
		return row;
	}

	@Override
	protected void rebindPendingView(int position, View row) {
		if (G.DEBUG) {
			Log.d(TAG, "ContentAdapter::rebindPendingView");
		}
		
		LinearLayout llData = (LinearLayout) row.findViewById(R.id.ll_row_thread);
		llData.setVisibility(View.VISIBLE);
		LinearLayout llThrobber = (LinearLayout) row.findViewById(R.id.ll_row_throbber);
		llThrobber.setVisibility(View.GONE);
		
		// position is where the trailing row stood, which after an append holds the first new
		// item: with 30 items the row sat at 30, and once 15 are added item 30 exists. If the
		// lookup throws, both parts of the row are hidden.
		try {
			final Tune post = (Tune) getItem(position);
		
			TextView txtTitle = (TextView) row.findViewById(R.id.txt_title);
			txtTitle.setText(post.title);
	
			ImageView imgImage = (ImageView) row.findViewById(R.id.img_image);
			imgImage.setOnClickListener(new View.OnClickListener() {
				
	
				@Override
				public void onClick(View v) {
					if (G.DEBUG) {
						Log.d(TAG, "Image clicked");
					}
				}
			});
			
			row.setTag(post);
		} catch (Exception e) {
			llData.setVisibility(View.GONE);
			llThrobber.setVisibility(View.GONE);
			e.printStackTrace();
			if (G.DEBUG) {
				Log.d(TAG, "Whoops..");
			}
		}
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_thread,  null);
		}
		
		if (position < getWrappedAdapter().getCount()) {
			final Tune post = (Tune) getItem(position);
	
			TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
			txtTitle.setText(post.title);
			final C64Application app = ((C64Application) context.getApplication());
			txtTitle.setTypeface(app.getTypeface());
			
			TextView txtPublished = (TextView) convertView.findViewById(R.id.txt_published);
			RatingBar rbRating = (RatingBar) convertView.findViewById(R.id.rb_rating);
			
			if (filter == DISPLAY_BROWSE_LATEST) {
				rbRating.setVisibility(View.GONE);
				txtPublished.setVisibility(View.VISIBLE);
				// Shows the second line of the description, which requires it to hold at least one
				// newline.
				txtPublished.setText(post.description.split("\n")[1]);
				txtPublished.setTypeface(app.getTypeface());
				txtPublished.setTextColor(0x88FFFFFF);
				
				String thumbUrl = "http://thumbs.example/" + post.getArtwork(0);
				ImageView imgImage = (ImageView) convertView.findViewById(R.id.img_image);
				imgImage.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						if (G.DEBUG) {
							Log.d(TAG, "Image clicked");
						}
						Intent intent = new Intent(context, ImageViewerActivity.class);
						intent.putExtra("tune", post);
			    		context.startActivity(intent);
					}
				});
				imgImage.setBackgroundResource(R.drawable.background_image);
				DownloadImageTask task = new DownloadImageTask(imgImage, post);
				imgImage.setTag(post.md5);
				// A bitmap already available from DownloadImageTask is shown at once; otherwise a
				// placeholder is set and the download task is started for this view.
				Bitmap thumb = DownloadImageTask.getBitmap(thumbUrl); 
				
				if (thumb == null) {
					imgImage.setImageResource(R.drawable.test_screen);
					task.execute(thumbUrl);
				} else {
					imgImage.setImageBitmap(thumb);
				}
				
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final float scale = context.getResources().getDisplayMetrics().density;
				// Sizes are in density-independent units: at density 2.0 the thumbnail becomes 160
				// by 100 pixels.
				lp.width = (int) (80 * scale);
				lp.height = (int) (50 * scale);
				
				imgImage.setLayoutParams(lp);
			} else {
				ImageView imgImage = (ImageView) convertView.findViewById(R.id.img_image);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				imgImage.setImageResource(R.drawable.play);
				final float scale = context.getResources().getDisplayMetrics().density;
				lp.width = (int) (48 * scale);
				lp.height = (int) (48 * scale);
				
				imgImage.setLayoutParams(lp);
				imgImage.setBackgroundColor(Color.TRANSPARENT);
				// Rows are reused across modes, so the thumbnail click handler and background set
				// in LATEST mode are cleared here.
				imgImage.setOnClickListener(null);
				rbRating.setVisibility(View.VISIBLE);
				txtPublished.setVisibility(View.GONE);
				
				rbRating.setRating(post.rating);
				Log.d(TAG, "RATING: " + post.rating);
			}
			
			ImageView imgYouTube = (ImageView) convertView.findViewById(R.id.img_youtube);
			// The video badge appears only in LATEST mode and only when the tune has a video URL.
			if (filter == DISPLAY_BROWSE_LATEST && post.getVideoUrl() != null)
				imgYouTube.setVisibility(View.VISIBLE);
			else
				imgYouTube.setVisibility(View.GONE);
	
	
			convertView.setTag(post);
		}
		
		return super.getView(position, convertView, parent);
	}
}
