/*
 * Runs the app on a fresh simulated device and prints its main screen: the title, one line per
 * listed app with title, version and install date, then the app and selected counts and the
 * storage figures.
 */
package com.norronor.apps.share.apkshare;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test-compile exec:java` runs this under Robolectric, the app's host. It
 * installs a few apps, launches AppShareActivity as a launcher does and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With 4096-byte blocks the data partition totals 4000000 × 4096 = 16,384,000,000 bytes,
        // of which 1500000 × 4096 = 6,144,000,000 are free.
        AppShareFixture.newDevice(4000000, 1500000);
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so the three apps were installed 30, 2 and 200 days ago.
        AppShareFixture.installApp("org.example.notes", "Notes", "2.1", now - 86400000L * 30);
        AppShareFixture.installApp("org.example.camera", "Camera Plus", "1.0.4", now - 86400000L * 2);
        AppShareFixture.installApp("org.example.maps", "Maps Lite", "v5", now - 86400000L * 200);
        AppShareActivity activity = AppShareFixture.launch();
        ListView list = AppShareFixture.list(activity);
        System.out.println(text(activity, R.id.txt_title));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build each row itself, so every item prints,
            // not only rows laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.app_title) + "  " + text(row, R.id.app_version)
                    + "  " + text(row, R.id.app_install_date));
        }
        System.out.println("apps: " + text(activity, R.id.apps_label) + ", selected: " + text(activity, R.id.apps_selected_label));
        System.out.println("storage available: " + text(activity, R.id.storage_avail_label)
                + ", total: " + text(activity, R.id.storage_total_label));
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
