package com.fenrenia.bazaar.c64;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListView;

import com.fenrenia.bazaar.c64.activities.BrowseActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BazaarServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private BazaarServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void latestListShowsFirstPage() {
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lst_latest);
        AppHost.idleUntil(() -> list.getAdapter().getCount() > 1);
        File cache = new File(Environment.getExternalStorageDirectory(), "Data/com.fenrenia.bazaar.c64/cache");
        AppHost.idleUntil(() -> new File(cache, "red.png").length() > 0);
        System.out.println(java.util.Arrays.toString(cache.list()));
    }
}
