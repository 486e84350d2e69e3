package com.fenrenia.bazaar.c64;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.BazaarServer;

/**
 * Starts the app the way Android does: the manifest's launcher activity is created, started,
 * resumed and shown in Robolectric against the stand-in server, and what the screen shows once
 * the first page is in is printed. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        BazaarServer server = AppHost.startServer();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            final ListView list = (ListView) activity.findViewById(R.id.lst_latest);
            AppHost.idleUntil(() -> list.getAdapter().getCount() > 1 || ShadowDialog.getLatestDialog() != null);
            System.out.println("== " + activity.getTitle());
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog)
                System.out.println(AppHost.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            for (String text : AppHost.shownText(activity.getWindow().getDecorView()))
                System.out.println(text);
        } finally {
            AppHost.stopServer(server);
        }
    }
}
