package com.norronor.apps.share.apkshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.norronor.apps.share.apkshare.app.AppManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Installs apps with real package files on the Robolectric device and launches the app. */
public class AppShareFixture {

    /** A package whose package file exists, last modified at installedAt; not yet installed. */
    public static PackageInfo packageInfo(String packageName, String label, String version, long installedAt)
            throws IOException {
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(packageName.getBytes());
        }
        apk.setLastModified(installedAt);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        return info;
    }

    public static PackageInfo install(PackageInfo info) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    public static PackageInfo installApp(String packageName, String label, String version, long installedAt)
            throws IOException {
        return install(packageInfo(packageName, label, version, installedAt));
    }

    /** Registers an activity of an installed package that takes what the filter matches. */
    public static void addActivity(ComponentName component, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.norronor.apps.share.apkshare", AppShareActivity.class.getName());
    }

    /**
     * Gives the device a fresh start: 4096-byte blocks of its data partition, totalBlocks in all
     * and availBlocks free; the app's process-wide caches emptied, as in a new process.
     */
    public static void newDevice(int totalBlocks, int availBlocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), totalBlocks, availBlocks, availBlocks);
        AppManager.sPM = null;
        AppManager.sIcon = null;
        Utils.NotificationEnabled = false;
    }

    /** Starts the launcher activity as a launcher does and waits for the app list to be bound. */
    public static AppShareActivity launch() {
        ActivityController<AppShareActivity> controller = Robolectric.buildActivity(AppShareActivity.class, launcherIntent()).setup();
        waitForList(controller.get());
        return controller.get();
    }

    /** Runs the main looper until the list task has ended and its result is shown. */
    public static void waitForList(AppShareActivity activity) {
        View progress = activity.findViewById(R.id.loading_progress_bar);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() == View.GONE) {
                // One frame lays out the list's rows.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the app list was not loaded");
    }

    public static ListView list(AppShareActivity activity) {
        return (ListView) activity.findViewById(R.id.shared_apps_listview);
    }
}
