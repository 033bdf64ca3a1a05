package com.norronor.apps.share.apkshare;

import static com.norronor.apps.share.apkshare.AppShareFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norronor.apps.share.apkshare.app.AppInfo;
import com.norronor.apps.share.apkshare.app.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShareActivityTest {
    /** 2024-03-05 12:00 UTC */
    static final long T0 = 1709640000000L;
    static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        newDevice(4000000, 1000000);
        installApp("org.example.notes", "Notes", "2.1", T0 + 30 * DAY);
        installApp("org.example.camera", "camera", "V1.0", T0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static List<String> titles(AppShareActivity activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((AppInfo) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void appListShowsInstalledAppsButNotSystemOnes() throws Exception {
        PackageInfo system = packageInfo("org.example.system", "System Tool", "1", T0);
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        system.applicationInfo.sourceDir = "/system/app/SystemTool.apk";
        install(system);
        PackageInfo updatedSystem = packageInfo("org.example.updated", "Updated System App", "3", T0);
        updatedSystem.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        install(updatedSystem);

        AppShareActivity activity = launch();

        assertEquals(Arrays.asList("App Share", "camera", "Notes", "Updated System App"), titles(activity));
        assertEquals("4", text(activity.findViewById(R.id.apps_label)));
        assertEquals("0", text(activity.findViewById(R.id.apps_selected_label)));
        assertEquals("3.8G", text(activity.findViewById(R.id.storage_avail_label)));
        assertEquals("15.3G", text(activity.findViewById(R.id.storage_total_label)));

        ListView list = list(activity);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("camera", text(row.findViewById(R.id.app_title)));
        assertEquals("V1.0", text(row.findViewById(R.id.app_version)));
        assertEquals("2024-03-05", text(row.findViewById(R.id.app_install_date)));
        row = list.getAdapter().getView(2, null, list);
        assertEquals("v2.1", text(row.findViewById(R.id.app_version)));
        assertEquals("2024-04-04", text(row.findViewById(R.id.app_install_date)));

        // The detail thread replaces each shared default icon with one of the system icon size.
        int iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppInfo info = (AppInfo) list.getAdapter().getItem(i);
            for (int wait = 0; wait < 500 && info.getIcon() == AppManager.sIcon; wait++) {
                Thread.sleep(10);
            }
            assertNotSame(AppManager.sIcon, info.getIcon());
            assertEquals(iconSize, info.getIcon().getIntrinsicWidth());
        }
    }

    @Test
    public void packageBroadcastsAddAndRemoveRows() throws Exception {
        AppShareActivity activity = launch();
        installApp("org.example.added", "Added", "1", T0);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.added")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Added", "App Share", "camera", "Notes"), titles(activity));

        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Added", "App Share", "camera"), titles(activity));
    }

    @Test
    public void billingStatusIsStoredUnpaidAndAdsStayOn() {
        AppShareActivity activity = launch();
        assertTrue(SettingActivity.isRemoveADIABStatusSetted(activity));
        assertFalse(SettingActivity.isIABStatusADRemoved(activity));
        assertFalse(activity.mIAPAdRemoved);
        assertFalse(SettingsPreferences.isRemoveAds(activity));
    }
}
