/*
 * Drives BrowseActivity in Robolectric against a BazaarServer that serves stubs/data. The tests
 * check the two tab lists, how rows render, paging, the network error dialog, JsonAdapter's filter
 * cache, and how Tune parses JSON and survives a Parcel. @Before gives each test a fresh server
 * and clears the process-wide state. @After stops the server only once queued AsyncTask work has
 * drained. start() builds the activity and idles the main looper until its list holds more than
 * the single trailing row, which is the count before any page has arrived.
 */
package com.fenrenia.bazaar.c64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrenia.bazaar.c64.activities.BrowseActivity;
import com.fenrenia.bazaar.c64.datastructures.Tune;
import com.fenrenia.bazaar.c64.tasks.DownloadImageTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BazaarServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private BazaarServer server;
    private BrowseActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        AppHost.stopServer(server);
    }

    private ListView start(int listId) {
        activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(listId);
        // A count of 1 is only the trailing loading row, as the setFilter test shows right after
        // switching filter, so more than 1 means the first page is in.
        AppHost.idleUntil(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    private static Tune tuneAt(ListView list, int child) {
        // Each row view carries its Tune as a tag. The index is a visible child, not an adapter
        // position, and the two agree only while the list sits at the top.
        return (Tune) list.getChildAt(child).getTag();
    }

    @Test
    public void launcherStartsWithTwoListsTabsAndHiddenMiniPlayer() {
        // Resolved through the package manager, so the test checks the manifest's launcher entry
        // rather than just building BrowseActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenrenia.bazaar.c64");
        assertEquals(BrowseActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(BrowseActivity.class, launch).setup().get();
        assertTrue(activity.getApplication() instanceof C64Application);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lst_latest).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lst_popular).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_popular) instanceof RadioButton);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_mini_player).getVisibility());
    }

    @Test
    public void latestListShowsTitlesPublishedLineThumbnailAndBadge() throws Exception {
        ListView list = start(R.id.lst_latest);
        View first = list.getChildAt(0);
        TextView title = (TextView) first.findViewById(R.id.txt_title);
        assertEquals("Cosmic Groove", title.getText().toString());
        assertEquals("Rainbow Boogie", tuneAt(list, 1).title);
        // assertSame, because the row must use the very typeface instance the application holds.
        assertSame(((C64Application) activity.getApplication()).getTypeface(), title.getTypeface());
        assertEquals("Released 1984-01-01", ((TextView) first.findViewById(R.id.txt_published)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.rb_rating).getVisibility());
        // The first tune has a video link in its meta and gets the badge; the second has none, so
        // its badge is GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_youtube).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.img_youtube).getVisibility());

        final ImageView thumb = (ImageView) first.findViewById(R.id.img_image);
        // The thumbnail loads in the background, so the test waits until the placeholder is
        // replaced by a BitmapDrawable.
        AppHost.idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // The download is written under external storage, named after the URL's last path segment
        // (red.png), and must match the served file byte for byte.
        File cached = new File(Environment.getExternalStorageDirectory(), "Data/com.fenrenia.bazaar.c64/cache/red.png");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/red.png").toPath()), Files.readAllBytes(cached.toPath()));
        // The memory cache keyed by URL must hand back the bitmap the ImageView shows.
        // AppHost.startServer empties that cache, so this one was fetched in this test.
        assertSame(((BitmapDrawable) thumb.getDrawable()).getBitmap(), DownloadImageTask.getBitmap("http://thumbs.example/red.png"));
    }

    @Test
    public void trailingRowFetchesNextPagesUntilAShortPage() {
        final ListView list = start(R.id.lst_latest);
        // 16 is 15 tunes plus the trailing row.
        assertEquals(16, list.getAdapter().getCount());
        // Selecting index 15 brings the trailing row into view, which is what triggers the next
        // page fetch.
        list.setSelection(15);
        AppHost.idleUntil(() -> list.getAdapter().getCount() > 16);
        // 31 is 30 tunes plus a new trailing row.
        assertEquals(31, list.getAdapter().getCount());
        list.setSelection(30);
        // Waits for any change rather than for a larger count, since the expected end state is 34.
        AppHost.idleUntil(() -> list.getAdapter().getCount() != 31);
        // 34 tunes carry !main: the third page holds 4, so no throbber row follows them.
        assertEquals(34, list.getAdapter().getCount());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 34; i++)
            titles.add(((Tune) list.getAdapter().getItem(i)).title);
        // 34 distinct titles show that no page was appended twice.
        assertEquals(34, new HashSet<String>(titles).size());
        assertEquals("Jungle Boogie III", titles.get(33));

        // A new filter after the last page loads its own pages.
        JsonAdapter adapter = (JsonAdapter) list.getAdapter();
        // Switching filter once the last page has loaded must start fetching again, so the "no
        // more pages" state must not carry over to the new filter.
        adapter.setFilter(JsonAdapter.DISPLAY_BROWSE_POPULAR, "");
        AppHost.idleUntil(() -> adapter.getCount() > 1);
        assertEquals(16, adapter.getCount());
    }

    @Test
    public void popularTabShowsRatingOrderedListAndLatestTabBringsFirstListBack() {
        activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        RadioButton latest = (RadioButton) activity.findViewById(R.id.btn_latest);
        RadioButton popular = (RadioButton) activity.findViewById(R.id.btn_popular);
        popular.performClick();
        final ListView list = (ListView) activity.findViewById(R.id.lst_popular);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lst_latest).getVisibility());
        assertEquals(0xFFFFFFFF, popular.getCurrentTextColor());
        // 0x88 alpha is 136 of 255, about 53% opacity, which marks the tab that is not selected.
        assertEquals(0x88FFFFFF, latest.getCurrentTextColor());
        AppHost.idleUntil(() -> list.getAdapter().getCount() > 1);

        // The popular list is ordered by rating, highest first, so the top row carries the largest
        // rating, 4.95.
        assertEquals(4.95f, tuneAt(list, 0).rating, 0.001f);
        assertTrue(tuneAt(list, 0).rating > tuneAt(list, 1).rating);
        RatingBar bar = (RatingBar) list.getChildAt(0).findViewById(R.id.rb_rating);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The wide tolerance, unlike the 0.001 used on the Tune, leaves room for the bar rounding
        // to its own steps.
        assertEquals(4.95f, bar.getRating(), 0.5f);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.txt_published).getVisibility());
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.img_image);
        // Popular rows show the play icon from resources in place of a downloaded thumbnail.
        assertEquals(R.drawable.play, shadowOf(icon.getDrawable()).getCreatedFromResId());

        latest.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lst_latest).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0xFFFFFFFF, latest.getCurrentTextColor());
    }

    @Test
    public void failedFetchShowsErrorDialogAndOkKeepsBrowseOpen() {
        final ListView list = start(R.id.lst_latest);
        // Stopping after the first page has loaded makes only the next page fetch fail.
        AppHost.stopServer(server);
        // Taken before the selection, so the measured time covers every retry of the failed fetch.
        long start = System.currentTimeMillis();
        list.setSelection(15);
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Five retries, 200 ms apart, come before the dialog.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error!", shadowOf(dialog).getTitle().toString());
        assertEquals("A network error occured. Please try again later!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> !dialog.isShowing());
        // Unlike the details screen, browse stays open after the error is acknowledged.
        assertFalse(activity.isFinishing());
        // The failed page adds nothing: the first page is not appended again.
        assertEquals(16, list.getAdapter().getCount());
    }

    @Test
    public void setFilterShowsCachedItemsAndKeepsFirstSnapshot() {
        final ListView list = start(R.id.lst_latest);
        JsonAdapter adapter = (JsonAdapter) list.getAdapter();
        adapter.setFilter(JsonAdapter.DISPLAY_BROWSE_POPULAR, "");
        // With nothing cached for the popular filter, the count is 1 at once: only the trailing
        // row, without waiting for a fetch.
        assertEquals(1, adapter.getCount());
        adapter.setFilter(JsonAdapter.DISPLAY_BROWSE_LATEST, "!main");
        // Switching back shows the cached latest items immediately, with no idle needed.
        assertEquals(16, adapter.getCount());
        assertEquals("Cosmic Groove", ((Tune) adapter.getItem(0)).title);

        list.setSelection(15);
        AppHost.idleUntil(() -> adapter.getCount() > 16);
        adapter.setFilter(JsonAdapter.DISPLAY_BROWSE_POPULAR, "");
        adapter.setFilter(JsonAdapter.DISPLAY_BROWSE_LATEST, "!main");
        // After a second page grew the list to 31, switching away and back gives 16 again. The
        // cache keeps the snapshot taken when the filter first loaded.
        assertEquals(16, adapter.getCount());
    }

    @Test
    public void tuneCountsArtworkFindsVideoAndSurvivesParcel() throws Exception {
        // org.json parses this leniently, accepting unquoted keys and single-quoted strings.
        JSONObject json = new JSONObject("{md5:'m',title:'t',tags:'a,!main',description:'d\\ne',artwork:'a.png,b.png',rating:2.5,meta:'x youtube(http://v/1) y'}");
        Tune tune = new Tune(json);
        assertEquals(2, tune.getArtworkCount());
        // getArtwork counts from 1 and in reverse order of the comma list: index 1 gives b.png and
        // index 2 gives a.png.
        assertEquals("b.png", tune.getArtwork(1));
        assertEquals("a.png", tune.getArtwork(2));
        // The URL is pulled from the parenthesised part of meta, with the surrounding words
        // ignored.
        assertEquals("http://v/1", tune.getVideoUrl());
        Parcel parcel = Parcel.obtain();
        tune.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading, or createFromParcel would start after
        // the written data.
        parcel.setDataPosition(0);
        Tune copy = Tune.CREATOR.createFromParcel(parcel);
        assertEquals("m t a,!main d\ne 2.5", copy.md5 + " " + copy.title + " " + copy.tags + " " + copy.description + " " + copy.rating);
        assertEquals(2, copy.getArtworkCount());
        assertEquals("http://v/1", copy.getVideoUrl());
        json.put("artwork", "").put("meta", "sid(1)");
        tune = new Tune(json);
        // An empty artwork string gives 0 entries, not one empty entry, and a meta without the
        // video marker gives a null URL.
        assertEquals(0, tune.getArtworkCount());
        assertNull(tune.getVideoUrl());
    }
}
