/*
 * Holds one tune's metadata, built from a JSON object or a Parcel and written back to a Parcel in
 * the order the Parcel constructor reads it. The comma-separated artwork string is counted once at
 * construction and split again on each getArtwork call. The video link is pulled lazily from meta
 * by a regex and kept after the first match.
 */
package com.fenrenia.bazaar.c64.datastructures;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Tune implements Parcelable {
	public String title = null;
	public String md5 = null;
	public String tags = null;
	public String description = null;
	public String artwork = null;
	public String meta = null;
	public float rating = 0.0f;
	int artworkCount = 0;
	/**
	 * Set only by a successful match in getVideoUrl and never parceled, so an unparceled copy
	 * searches meta again.
	 */
	String videoUrl = null;

	public Tune(Parcel in) {
		md5 = in.readString();
		title = in.readString();
		description = in.readString();
		tags = in.readString();
		artwork = in.readString();
		meta = in.readString();
		rating = in.readFloat();
		
		// A blank string would split into one empty element, so it is counted as zero images.
		if (artwork.equals("")) {
			artworkCount = 0;
		} else {
			artworkCount = artwork.split(",").length;
		}

	}

	public Tune(JSONObject jsonObject) throws JSONException {
		md5 = jsonObject.getString("md5");
		title = jsonObject.getString("title");
		tags = jsonObject.getString("tags");
		description = jsonObject.getString("description");
		artwork = jsonObject.getString("artwork");
		rating = (float) jsonObject.getDouble("rating");
		meta = jsonObject.getString("meta");
		if (artwork.equals("")) {
			artworkCount = 0;
		} else {
			artworkCount = artwork.split(",").length;
		}
	}
	
	public String getVideoUrl() {
		if (videoUrl == null) {
			// The greedy group takes everything between the first "youtube(" and the last ")" on
			// one line, e.g. "youtube(abc)" gives "abc"; without a match null is returned and
			// nothing is stored, so the next call searches again.
			Pattern pattern = Pattern.compile("youtube\\((.*)\\)", Pattern.MULTILINE);
			Matcher matches = pattern.matcher(meta);
			if (matches.find()) {
				videoUrl = matches.group(1);
				return videoUrl;
			}
			return null;
		}
		return videoUrl;

	}
	
	public int getArtworkCount() {
		return artworkCount;
	}
	
	public String getArtwork(int index) {
		// An index past the count falls back to the first entry, e.g. index 3 with two images
		// returns entry 0.
		if (index >= artworkCount) {
			index = 0;
		}
		return artwork.split(",")[index];
	}

	public static final Parcelable.Creator<Tune> CREATOR = new Parcelable.Creator<Tune>() {
		public Tune createFromParcel(Parcel in) {
			return new Tune(in);
		}

		public Tune[] newArray(int size) {
			return new Tune[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor; artworkCount is left out and recounted on
	 * read.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(md5);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(tags);
		dest.writeString(artwork);
		dest.writeString(meta);
		dest.writeFloat(rating);
	}

	public String toString() {
		return title;
	}
}
