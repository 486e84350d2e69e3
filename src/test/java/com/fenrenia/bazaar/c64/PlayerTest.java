/*
 * Opens the popular tab and taps rows to drive StreamPlayerDialog, which streams a preview through
 * the player C64Application hands out. The tests then cover the mini player, sending a rating,
 * sharing, and saving a tune as ringtone, notification or file. AppHost.startServer resets that
 * static player, and @Before sets a MediaInfo provider before any tap, so every preview source can
 * prepare. tap() relies on this: it waits until the player reports playing. setAs() and mediaRow()
 * walk the save flow through the choice dialog, the progress dialog, the saved file and its
 * MediaStore row.
 */
package com.fenrenia.bazaar.c64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrenia.bazaar.c64.activities.BrowseActivity;
import com.fenrenia.bazaar.c64.datastructures.Tune;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.BazaarServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private BazaarServer server;
    private ActivityController<BrowseActivity> controller;
    private BrowseActivity activity;
    private ListView list;

    @Before
    public void startOnPopularList() throws Exception {
        server = AppHost.startServer();
        // Duration 1000 ms and preparation delay 10 ms, applied to every data source the player is
        // given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btn_popular).performClick();
        list = (ListView) activity.findViewById(R.id.lst_popular);
        // More than 1 means the first page arrived, beyond the lone trailing row.
        AppHost.idleUntil(() -> list.getAdapter().getCount() > 1);
    }

    @After
    public void stopServer() {
        AppHost.stopServer(server);
    }

    private Dialog tap(int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        // Read straight after the click, because the dialog is shown synchronously while playback
        // starts later.
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> C64Application.getMediaPlayer().isPlaying());
        return dialog;
    }

    private View miniPlayer() {
        return activity.findViewById(R.id.ll_mini_player);
    }

    @Test
    public void tappingAPopularRowStreamsItsPreview() {
        Tune first = (Tune) list.getChildAt(0).getTag();
        Dialog dialog = tap(0);
        assertTrue(dialog instanceof StreamPlayerDialog);
        assertEquals(first.title, ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        MediaPlayer mp = C64Application.getMediaPlayer();
        // The preview URL is built from the md5. For example, md5 abc gives
        // .../ringtones/preview.abc.m4a.
        assertEquals(DataSource.toDataSource("http://bazaar.example/bazaar/content/ringtones/preview." + first.md5 + ".m4a"), shadowOf(mp).getDataSource());
        assertTrue(mp.isLooping());
        assertEquals(View.VISIBLE, miniPlayer().getVisibility());

        dialog.dismiss();
        Tune second = (Tune) list.getChildAt(1).getTag();
        // A second tap reuses the same dialog instance and updates its title and data source.
        assertSame(dialog, tap(1));
        assertEquals(second.title, ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(DataSource.toDataSource("http://bazaar.example/bazaar/content/ringtones/preview." + second.md5 + ".m4a"), shadowOf(mp).getDataSource());
    }

    @Test
    public void stopButtonResumeAndLeavingStopPlayback() {
        tap(0).dismiss();
        // Pausing and resuming while a tune plays keeps the mini player shown.
        controller.pause().resume();
        assertEquals(View.VISIBLE, miniPlayer().getVisibility());
        activity.findViewById(R.id.btn_stop).performClick();
        assertFalse(C64Application.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, miniPlayer().getVisibility());
        // Once stopped, a resume must not bring the mini player back.
        controller.pause().resume();
        assertEquals(View.GONE, miniPlayer().getVisibility());

        tap(0).dismiss();
        // Destroying the activity stops the shared player.
        controller.pause().stop().destroy();
        assertFalse(C64Application.getMediaPlayer().isPlaying());
    }

    @Test
    public void starsAreSentWhenTheDialogClosesAndNoStarsSendNothing() throws Exception {
        Tune tune = (Tune) list.getChildAt(2).getTag();
        Dialog dialog = tap(2);
        dialog.dismiss();
        // With a condition that is already true, this just idles the looper once for 20 ms. That
        // gives any posted toast or rating send a chance to show up.
        AppHost.idleUntil(() -> true);
        assertNull(ShadowToast.getLatestToast());
        // Closing with no stars given must leave the server's rating unchanged.
        assertEquals(tune.rating, AppHost.ratingAtServer(tune.md5), 0.001);

        dialog = tap(2);
        ((RatingBar) dialog.findViewById(R.id.rb_rating_input)).setRating(4);
        dialog.dismiss();
        assertEquals("Rating received! Thanks!", ShadowToast.getTextOfLatestToast());
        // The test expects the server to store exactly the sent value.
        AppHost.idleUntil(() -> AppHost.ratingAtServer(tune.md5) == 4.0);
    }

    @Test
    public void shareStartsAChooserWithTheTitle() {
        Tune tune = (Tune) list.getChildAt(0).getTag();
        tap(0).findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is "Share " plus the tune title plus "?".
        assertEquals("Share " + tune.title + "?", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    private Tune setAs(int row, int choice) {
        Tune tune = (Tune) list.getChildAt(row).getTag();
        tap(row).findViewById(R.id.btn_set_as).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Choice 0 is Ringtone and 1 sets the notification sound, as the tests below show. Choice
        // 2 is the default checked item, which only saves the file.
        shadowOf(choices).clickOnItem(choice);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the file is being saved, playback is stopped and the mini player is hidden.
        assertFalse(C64Application.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, miniPlayer().getVisibility());
        // Returns only after the progress dialog closes, so the file and settings are in place for
        // the caller.
        AppHost.idleUntil(() -> !progress.isShowing());
        return tune;
    }

    private String setting(String name) {
        return Settings.System.getString(activity.getContentResolver(), name);
    }

    private static File savedFile(Tune tune) {
        return new File(Environment.getExternalStorageDirectory(), "Data/com.fenrenia.bazaar.c64/tunes/" + tune.md5 + ".m4a");
    }

    /** The MediaStore row of the saved file, as content://media/.../id. */
    private String mediaRow(Tune tune) {
        File saved = savedFile(tune);
        // Picks the audio collection that matches the saved file's path.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(saved.getAbsolutePath());
        try (Cursor row = activity.getContentResolver().query(collection, null, MediaStore.MediaColumns.DATA + "=?", new String[] {saved.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(tune.title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals("audio/m4a", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            // Column 0 is taken as the row id and appended to the collection URI.
            return ContentUris.withAppendedId(collection, row.getLong(0)).toString();
        }
    }

    @Test
    public void setAsSavesTheTuneAndMakesItTheRingtone() throws Exception {
        tap(0).findViewById(R.id.btn_set_as).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choices.getListView().getCheckedItemPosition());
        assertEquals("Ringtone", choices.getListView().getAdapter().getItem(0).toString());
        choices.dismiss();

        Tune tune = setAs(0, 0);
        File saved = savedFile(tune);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/" + tune.md5 + ".m4a").toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(setting(Settings.System.RINGTONE).endsWith(mediaRow(tune).substring("content://".length())));
        // The ringtone choice must leave the notification sound unset.
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void notificationChoiceSetsOnlyTheNotificationAndSaveOnlySetsNothing() {
        Tune notification = setAs(1, 1);
        assertTrue(setting(Settings.System.NOTIFICATION_SOUND).endsWith(mediaRow(notification).substring("content://".length())));
        assertNull(setting(Settings.System.RINGTONE));

        String before = setting(Settings.System.NOTIFICATION_SOUND);
        Tune saved = setAs(2, 2);
        // Called only for its checks, to show that save-only still registers the file in
        // MediaStore.
        mediaRow(saved);
        // Save-only leaves the earlier notification setting as it was and never sets a ringtone.
        assertEquals(before, setting(Settings.System.NOTIFICATION_SOUND));
        assertNull(setting(Settings.System.RINGTONE));
    }
}
