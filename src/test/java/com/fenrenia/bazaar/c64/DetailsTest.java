/*
 * Opens DetailsActivity and the artwork and video viewers by tapping in BrowseActivity's latest
 * list. Each launch is followed through the Intent Robolectric records, and started() then builds
 * the target activity from it. @Before starts a fresh BazaarServer, opens browse and waits for the
 * first latest page, so every test begins from a populated row 0. The tests cover the tinted
 * description, the related tunes list, the artwork strip, a landscape-to-portrait change, a failed
 * related fetch closing the details screen, the dimmed viewer, video start, and two screens that
 * stay empty.
 */
package com.fenrenia.bazaar.c64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenrenia.bazaar.c64.activities.BrowseActivity;
import com.fenrenia.bazaar.c64.activities.DetailsActivity;
import com.fenrenia.bazaar.c64.activities.ImageViewerActivity;
import com.fenrenia.bazaar.c64.activities.LatestActivity;
import com.fenrenia.bazaar.c64.activities.TopActivity;
import com.fenrenia.bazaar.c64.activities.VideoViewerActivity;
import com.fenrenia.bazaar.c64.datastructures.Tune;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import stubs.BazaarServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private BazaarServer server;
    private BrowseActivity browse;
    private ListView latest;

    @Before
    public void startOnLatestList() throws Exception {
        server = AppHost.startServer();
        browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        latest = (ListView) browse.findViewById(R.id.lst_latest);
        AppHost.idleUntil(() -> latest.getAdapter().getCount() > 1);
    }

    @After
    public void stopServer() {
        AppHost.stopServer(server);
    }

    /** The activity that the last tap started, brought up as Android would. */
    private <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Takes the oldest recorded started intent and removes it from the queue. The component
        // check catches a tap that launched something else.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible on the new activity, as Android would
        // bring it up.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private ActivityController<DetailsActivity> openDetails() {
        // Taps row 0 with position 0 and id 0, the path the list's item click listener sees.
        latest.performItemClick(latest.getChildAt(0), 0, 0);
        return started(browse, DetailsActivity.class);
    }

    @Test
    public void latestRowOpensDetailsWithTintedDescriptionRelatedTunesAndArtwork() {
        Tune tune = (Tune) latest.getChildAt(0).getTag();
        DetailsActivity details = openDetails().get();
        TextView description = (TextView) details.findViewById(R.id.txt_description);
        assertEquals(tune.description, description.getText().toString());
        assertSame(((C64Application) details.getApplication()).getTypeface(), description.getTypeface());
        Spanned text = (Spanned) description.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // Exactly one span covers the word with its asterisks kept, so only text marked by
        // asterisks is tinted and the marks themselves stay visible.
        assertEquals("*catchy*", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(Color.rgb(160, 160, 255), spans[0].getForegroundColor());

        final ListView related = (ListView) details.findViewById(R.id.lst_detail_tunes);
        AppHost.idleUntil(() -> related.getAdapter().getCount() > 1);
        // 16 is 15 related tunes plus the trailing row.
        assertEquals(16, related.getAdapter().getCount());
        // Stops before the last child, the trailing row, which has no Tune tag. Every other
        // related row must carry a demo or intro tag.
        for (int i = 0; i < related.getChildCount() - 1; i++)
            assertTrue(((Tune) related.getChildAt(i).getTag()).tags.matches(".*(demo|intro).*"));
        assertEquals(View.VISIBLE, related.getChildAt(0).findViewById(R.id.rb_rating).getVisibility());

        ViewGroup strip = (ViewGroup) details.findViewById(R.id.hsv_viewer_layout);
        // One video trigger comes first, then one view per artwork, so child 2 is the second
        // artwork.
        assertEquals(1 + tune.getArtworkCount(), strip.getChildCount());
        assertEquals(R.drawable.button_youtube, shadowOf(((ImageView) strip.getChildAt(0)).getDrawable()).getCreatedFromResId());
        final ImageView artwork = (ImageView) strip.getChildAt(2);
        AppHost.idleUntil(() -> artwork.getDrawable() instanceof BitmapDrawable);
        // 125 dp turned into pixels and truncated by the int cast. For example, a density of 1.5
        // gives 187.5, which becomes 187.
        assertEquals((int) (125 * details.getResources().getDisplayMetrics().density), artwork.getLayoutParams().height);

        // Gives every data source a 1000 ms duration and a 10 ms preparation delay, so the preview
        // player opened by the next tap can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        Tune first = (Tune) related.getChildAt(0).getTag();
        related.performItemClick(related.getChildAt(0), 0, 0);
        assertEquals(first.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void landscapeHidesTheDescription() {
        // Applied before the activity is built, so details is created with the landscape
        // resources.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<DetailsActivity> controller = openDetails();
        View description = controller.get().findViewById(R.id.txt_description);
        assertEquals(View.GONE, description.getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
        // The same view instance after the change shows that details handled the rotation itself
        // instead of being recreated.
        assertSame(description, controller.get().findViewById(R.id.txt_description));
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    @Test
    public void relatedListErrorClosesDetails() {
        // Stopping before details opens makes its related tunes fetch fail from the start.
        AppHost.stopServer(server);
        ActivityController<DetailsActivity> controller = openDetails();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike browse, acknowledging the error finishes the details screen.
        AppHost.idleUntil(() -> controller.get().isFinishing());
    }

    @Test
    public void thumbnailOpensDimmedArtworkViewer() {
        Tune tune = (Tune) latest.getChildAt(0).getTag();
        latest.getChildAt(0).findViewById(R.id.img_image).performClick();
        ImageViewerActivity viewer = started(browse, ImageViewerActivity.class).get();
        WindowManager.LayoutParams window = viewer.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        // The window dims what lies behind it to 70%.
        assertEquals(0.7f, window.dimAmount, 0.001f);
        ViewGroup large = (ViewGroup) viewer.findViewById(R.id.ll_viewer_large);
        assertEquals(1 + tune.getArtworkCount(), large.getChildCount());
        float density = viewer.getResources().getDisplayMetrics().density;
        for (int i = 0; i < large.getChildCount(); i++) {
            // Each large child is sized to 320 by 200 dp in pixels, truncated by the int cast.
            assertEquals((int) (320 * density), large.getChildAt(i).getLayoutParams().width);
            assertEquals((int) (200 * density), large.getChildAt(i).getLayoutParams().height);
        }
        // Child 0 is the video trigger, so child 1 is the first artwork, loaded in the background.
        AppHost.idleUntil(() -> ((ImageView) large.getChildAt(1)).getDrawable() instanceof BitmapDrawable);

        large.getChildAt(0).performClick();
        VideoView video = (VideoView) started(viewer, VideoViewerActivity.class).get().findViewById(R.id.vid_viewer);
        assertEquals(tune.getVideoUrl(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void videoTriggerInDetailsPlaysTheVideo() {
        Tune tune = (Tune) latest.getChildAt(0).getTag();
        DetailsActivity details = openDetails().get();
        ((ViewGroup) details.findViewById(R.id.hsv_viewer_layout)).getChildAt(0).performClick();
        VideoView video = (VideoView) started(details, VideoViewerActivity.class).get().findViewById(R.id.vid_viewer);
        // The literal URL pins what the stub data holds, and the next line checks that it is
        // exactly the tune's parsed video URL.
        assertEquals("http://www.youtube.com/watch?v=c6400", shadowOf(video).getVideoURIString());
        assertEquals(tune.getVideoUrl(), shadowOf(video).getVideoURIString());
        // The viewer starts playback on its own, with no further tap.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void latestAndTopScreensAreEmpty() {
        for (Class<? extends Activity> type : Arrays.asList(LatestActivity.class, TopActivity.class)) {
            Activity screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
            // Both screens set no content view, so the content frame has no children.
            assertEquals(0, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
        }
    }
}
