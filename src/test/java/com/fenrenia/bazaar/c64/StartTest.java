package com.fenrenia.bazaar.c64;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.fenrenia.bazaar.c64.activities.BrowseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStarts() {
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof C64Application);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lst_latest).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lst_popular).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_mini_player).getVisibility());
        assertNotNull(((ListView) activity.findViewById(R.id.lst_latest)).getAdapter());
    }
}
