package com.fenrenia.bazaar.c64;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrenia.bazaar.c64.tasks.DownloadImageTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import stubs.BazaarServer;
import stubs.MediaStoreStandIn;

/**
 * The host's part of a run: the stand-in server, and the main looper driven until the app's
 * background work has shown its result.
 */
public class AppHost {
    public static BazaarServer startServer() throws Exception {
        // A new run is a new process: no shared player, no bitmaps in the memory cache.
        C64Application.mp = null;
        Field cache = DownloadImageTask.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        return new BazaarServer(new File("stubs/data"));
    }

    /**
     * Stops the server once the app's queued background work has run and the main looper has nothing
     * left to start, so that no fetch meets the stop: JDK's HttpServer can accept a connection while
     * it stops and then never answer it, which would hold up AsyncTask's serial executor for good.
     */
    public static void stopServer(BazaarServer server) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch queuedWorkRun = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queuedWorkRun::countDown);
            try {
                if (!queuedWorkRun.await(15, TimeUnit.SECONDS))
                    throw new AssertionError("timed out");
            } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The tune's rating in the server's pages. */
    public static double ratingAtServer(String md5) {
        try (InputStream in = new URL("http://bazaar.example/bazaar/fetch_v2.1.py?offset=0&order=rating&tags=").openStream()) {
            JSONArray page = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < page.length(); i++)
                if (page.getJSONObject(i).getString("md5").equals(md5))
                    return page.getJSONObject(i).getDouble("rating");
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of every shown TextView under view, in layout order. */
    public static List<String> shownText(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(shownText(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
