/*
 * Downloads one audio file into the external storage tunes directory, reporting byte progress to a
 * ProgressDialog through ProgressOutputStream. The file is then registered in the MediaStore as
 * ringtone, notification, alarm and music, and for purpose 0 or 1 it becomes the default ringtone
 * or notification sound. The stream wrapper calls progress() on each array write and throws an
 * IOException once the task or the wrapper is cancelled, which aborts writeTo and lands in the
 * catch block. onPostExecute or onCancelled then removes the download progress dialog on the UI
 * thread.
 */
package com.fenrenia.bazaar.c64.tasks;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.fenrenia.bazaar.c64.C64Application;
import com.fenrenia.bazaar.c64.G;
import com.fenrenia.bazaar.c64.activities.BaseActivity;
import com.fenrenia.bazaar.c64.datastructures.Tune;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask<String, ProgressDialog, Void> {
	private static final String TAG = DownloadTask.class.getSimpleName();

	ProgressDialog progressDialog = null;
	BaseActivity activity = null;
	ProgressOutputStream outputStream = null;
	Tune ringtone = null;
	/**
	 * Selects what follows registration: 0 sets the default ringtone, 1 the default notification
	 * sound, and any other value only registers the file.
	 */
	int purpose = 2;

	public DownloadTask(BaseActivity activity, ProgressDialog progressDialog, Tune ringtone, int purpose) {
		this.progressDialog = progressDialog;
		this.activity = activity;
		this.ringtone = ringtone;
		this.purpose = purpose;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			URL aURL = new URL(urls[0]);
			String fullPath = aURL.getFile();
			// The name is the last path segment of the URL, and FileOutputStream truncates an
			// existing file of that name, so a repeat download overwrites it.
			String filename = fullPath.substring(fullPath.lastIndexOf("/")+1);
			File tunes = new File(Environment.getExternalStorageDirectory() + "/Data/com.fenrenia.bazaar.c64/tunes");
			tunes.mkdirs(); // Make sure the dirs we want exists
			File file = new File(tunes, filename);
			FileOutputStream fos = new FileOutputStream(file);
			outputStream = new ProgressOutputStream(fos, this);
			// The buffer sits outside the counting stream, so progress is counted per chunk that
			// the buffer passes on, not per byte of the response.
			BufferedOutputStream bos = new BufferedOutputStream(outputStream); 
			HttpGet httpRequest = new HttpGet(aURL.toString());
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Write the response body to the file, reporting progress
				HttpEntity entity = response.getEntity();
				// The declared body length becomes the bar's maximum so progress() counts up to
				// it; getContentLength gives -1 when the server declares no length.
				progressDialog.setMax((int) entity.getContentLength());
				progressDialog.setIndeterminate(false);
				entity.writeTo(bos);
				bos.flush();
			}
			bos.close();
			// An error reply leaves the file empty, so nothing is registered or set.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;

			// Register the file with the media store
			String filepath = tunes+"/"+filename;
			// filepath rebuilds the same path as file from the directory and the name.
			File soundFile = new File(filepath);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
			values.put(
					MediaStore.MediaColumns.TITLE,
					ringtone.title
			);
			values.put(
					MediaStore.MediaColumns.DISPLAY_NAME,
					ringtone.title
			);
			values.put(
					MediaStore.MediaColumns.MIME_TYPE,
					"audio/m4a"
			);
			values.put(
					MediaStore.Audio.Media.ARTIST,
					"Various Artists"
			);
			values.put(
					MediaStore.Audio.Media.ALBUM,
					"C64 Music"
			);
			values.put(
					MediaStore.Audio.Media.IS_RINGTONE,
					true
			);
			values.put(
					MediaStore.Audio.Media.IS_NOTIFICATION,
					true
			);
			values.put(
					MediaStore.Audio.Media.IS_ALARM,
					true
			);
			values.put(
					MediaStore.Audio.Media.IS_MUSIC,
					true
			);


			//Insert it into the database
			if (G.DEBUG) Log.i(TAG, "the absolute path of the file is :" + soundFile.getAbsolutePath());

			// getContentUriForPath chooses the external or internal audio table by whether the
			// path lies under external storage, which it does here.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());

			ContentResolver contentResolver = activity.getContentResolver();
			Cursor existing = contentResolver.query(uri, null, MediaStore.MediaColumns.DATA
					+ "=?", new String[] { soundFile.getAbsolutePath() }, null);
			if (existing != null) existing.close();


			if (G.DEBUG) Log.i(TAG, "purpose: "+purpose);
			// The returned row URI is what the default-sound setting below points at.
			Uri newUri = contentResolver.insert(uri, values);
			if (purpose == 0) {				
				Log.i(TAG, "Setting as ringtone");
				RingtoneManager.setActualDefaultRingtoneUri(
						activity,
						RingtoneManager.TYPE_RINGTONE,
						newUri);
			} else if (purpose == 1) {
				Log.i(TAG, "Setting as notification");
				RingtoneManager.setActualDefaultRingtoneUri(
						activity,
						RingtoneManager.TYPE_NOTIFICATION,
						newUri);
			}




		} catch (Exception e) {
			e.printStackTrace();
			// A cancelled download reaches here as the IOException thrown by ProgressOutputStream
			// with this message.
			if ("Download cancelled".equals(e.getMessage())) {
				if (G.DEBUG) Log.d(TAG, e.getMessage());
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		if (G.DEBUG) Log.d(TAG, "DownloadTask::onCancelled");
		// Runs only once doInBackground has returned; the writes already stopped at isCancelled().
		if (outputStream != null) outputStream.cancel();
		this.activity.removeDialog(C64Application.ID_DIALOG_DOWNLOAD_PROGRESS);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Dialog 1 is removed on the UI thread, where showDialog(1) has registered it by now, after
		// success or failure; onCancelled removes it after a cancel.
		this.activity.removeDialog(C64Application.ID_DIALOG_DOWNLOAD_PROGRESS);
		super.onPostExecute(result);
	}

	/**
	 * Called from the background thread on every counted write with the running byte total, e.g.
	 * two 8192-byte chunks pass 8192 and then 16384.
	 */
	public void progress(int bytes) {
		if (progressDialog != null)
			progressDialog.setProgress(bytes);
	}

	/**
	 * Counts bytes written and can abort the write.
	 */
	class ProgressOutputStream extends FilterOutputStream {
		/**
		 * Incremented before the cancel check, so the last figure reported can include a chunk
		 * that was never written.
		 */
		int byteCount = 0;
		DownloadTask task = null;
		boolean cancelled = false;

		public ProgressOutputStream(OutputStream out, DownloadTask task) {
			super(out);
			this.task = task;
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			// FilterOutputStream forwards this to the three-argument write, so these bytes are
			// counted there.
			super.write(buffer);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			byteCount += count;
			task.progress(byteCount);
			// Checking both flags lets either the task's own cancel state or an explicit cancel()
			// stop the copy at the next chunk.
			if (cancelled || task.isCancelled()) throw new IOException("Download cancelled");
			super.write(buffer, offset, count);
		}

		@Override
		public void write(int oneByte) throws IOException {
			// The superclass array write feeds bytes here one at a time after they were counted as
			// a block; bytes written directly here are not counted.
			super.write(oneByte);
		}

		public void cancel() {
			// Only read on the next array write; it neither closes nor interrupts the stream.
			cancelled = true;

		}
	}
}
