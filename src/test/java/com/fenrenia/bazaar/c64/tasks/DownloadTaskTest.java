package com.fenrenia.bazaar.c64.tasks;

import static org.junit.Assert.*;

import android.app.ProgressDialog;

import com.fenrenia.bazaar.c64.activities.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Test
    public void writesReportTheRunningTotalAndStopAtOnceWhenCancelled() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        ProgressDialog progress = new ProgressDialog(activity);
        DownloadTask task = new DownloadTask(activity, progress, null, 2);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DownloadTask.ProgressInputStream stream = task.new ProgressInputStream(file, task);
        stream.write(new byte[3], 0, 3);
        stream.write(new byte[4]);
        assertEquals(7, progress.getProgress());

        // What cancelling the progress dialog calls; onCancelled would come only after the transfer.
        task.cancel(true);
        try {
            stream.write(new byte[2], 0, 2);
            fail("a write after cancel went through");
        } catch (IOException e) {
            assertEquals("Download cancelled", e.getMessage());
        }
        assertEquals(7, file.size());
    }
}
