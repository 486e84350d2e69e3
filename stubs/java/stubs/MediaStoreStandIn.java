/*
 * Stand-in for the device's media provider (authority "media"), registered by the runs that set a
 * tune as a sound. Robolectric's own refuses the "audio/m4a" type that DownloadTask gives; this one
 * keeps each inserted row, finds rows by their columns and answers a row's type, which is what
 * RingtoneManager asks before it makes a row the default sound.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/**
	 * Rows whose column named in "column=?" holds the argument; with no selection, all rows.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE};
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i = 0; i < rows.size(); i++) {
			ContentValues row = rows.get(i);
			if (selection == null || selectionArgs[0].equals(row.getAsString(selection.substring(0, selection.indexOf('=')))))
				cursor.addRow(new Object[] {i + 1, row.get(columns[1]), row.get(columns[2]), row.get(columns[3])});
		}
		return cursor;
	}

	@Override
	public synchronized String getType(Uri uri) {
		int id = (int) ContentUris.parseId(uri);
		return id >= 1 && id <= rows.size() ? rows.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
