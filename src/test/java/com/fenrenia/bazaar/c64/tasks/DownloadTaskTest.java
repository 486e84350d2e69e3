/*
 * Tests DownloadTask under Robolectric in two ways. The first drives its ProgressOutputStream
 * directly. Each write passes through to a byte buffer and moves the dialog's progress to the
 * running byte count. After cancel(true), a further write throws IOException and leaves the buffer
 * alone. The second runs the whole task against the stub server, waits for it to finish, and
 * checks that it set no ringtone and inserted no media row.
 */
package com.fenrenia.bazaar.c64.tasks;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fenrenia.bazaar.c64.AppHost;
import com.fenrenia.bazaar.c64.activities.BaseActivity;
import com.fenrenia.bazaar.c64.datastructures.Tune;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BazaarServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Test
    public void writesReportTheRunningTotalAndStopAtOnceWhenCancelled() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        ProgressDialog progress = new ProgressDialog(activity);
        DownloadTask task = new DownloadTask(activity, progress, null, 2);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DownloadTask.ProgressOutputStream stream = task.new ProgressOutputStream(file, task);
        stream.write(new byte[3], 0, 3);
        stream.write(new byte[4]);
        // The writes were 3 and 4 bytes, so progress holds the total of 7, not the last chunk.
        assertEquals(7, progress.getProgress());

        // What cancelling the progress dialog calls; onCancelled would come only after the transfer.
        task.cancel(true);
        try {
            stream.write(new byte[2], 0, 2);
            fail("a write after cancel went through");
        } catch (IOException e) {
            assertEquals("Download cancelled", e.getMessage());
        }
        // Still 7: the 2 bytes of the refused write never reached the buffer.
        assertEquals(7, file.size());
    }

    @Test
    public void anErrorReplyRegistersAndSetsNothing() throws Exception {
        BazaarServer server = AppHost.startServer();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        Tune gone = new Tune(new JSONObject("{md5:'gone',title:'Gone',tags:'',description:'',artwork:'',rating:0,meta:''}"));
        DownloadTask task = new DownloadTask(activity, new ProgressDialog(activity), gone, 0);
        task.execute("http://downloads.example/bazaar/content/ringtones/gone.m4a");
        // The task runs off the test thread, so this waits for FINISHED before stopping the server
        // and asserting. Stopping first could cut the transfer short.
        AppHost.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        AppHost.stopServer(server);
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
