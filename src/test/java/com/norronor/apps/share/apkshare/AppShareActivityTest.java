/*
 * Robolectric tests of the main activity, driven through the AppShareFixture helpers. setUp gives
 * every test a fresh device with Notes and camera installed. With the app itself, the list then
 * shows three rows. The helpers here wrap shadow calls: clicking rows, running the main looper,
 * reading the latest dialog and the next started intent, and reading private fields by reflection.
 * FailingPackageManager replaces the package service in the test that needs loads to fail.
 */
package com.norronor.apps.share.apkshare;

import static com.norronor.apps.share.apkshare.AppShareFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norronor.apps.share.apkshare.app.AppInfo;
import com.norronor.apps.share.apkshare.app.AppListBaseAdapter;
import com.norronor.apps.share.apkshare.app.AppManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AppShareActivityTest {
    /** 2024-03-05 12:00 UTC */
    static final long T0 = 1709640000000L;
    /**
     * One day in milliseconds; Notes is installed 30 days after T0, so sorting by date puts it
     * ahead of camera.
     */
    static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        // camera's title is lower case, so the sort tests also show how case is compared.
        newDevice(4000000, 1000000);
        installApp("org.example.notes", "Notes", "2.1", T0 + 30 * DAY);
        installApp("org.example.camera", "camera", "V1.0", T0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void setBatchShare(boolean on) {
        // commit writes synchronously, so the value is in place before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_batch_share", on).commit();
    }

    /** Installs a system app with an activity that takes the action for any type. */
    static void addTarget(String packageName, String action) throws Exception {
        // A system app with its source under /system/app, like the hidden one in the first test.
        // So a target adds no row, and the row positions used by the tests stay the same.
        PackageInfo system = packageInfo(packageName, packageName, "1", T0);
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        system.applicationInfo.sourceDir = "/system/app/" + packageName + ".apk";
        install(system);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        addActivity(new ComponentName(packageName, packageName + ".Target"), filter);
    }

    static void idle() {
        // Runs the tasks posted to the main looper, such as dialog clicks and handler messages,
        // before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(AppShareActivity activity, int position) {
        // Robolectric's list shadow performs the click, and idle lets any posted work finish.
        shadowOf(list(activity)).performItemClick(position);
        idle();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent nextStarted(AppShareActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent inside the system chooser that was started last, which must share one file. */
    static Intent sharedThroughChooser(AppShareActivity activity, String packageName) {
        // The check on the last path segment means the shared file's name starts with the app's
        // package name.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/*", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norronor.apps.share.apkshare.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getLastPathSegment().startsWith(packageName));
        return share;
    }

    static String selectedCount(AppShareActivity activity) {
        return text(activity.findViewById(R.id.apps_selected_label));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class's own fields, not those of a
        // superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static List<String> titles(AppShareActivity activity) {
        // Reads titles from the adapter, not from the child views, so rows that are not laid out
        // are counted too.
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

        // Both FLAG_SYSTEM apps are filtered by source path: the one under /system/app is hidden,
        // and the one that keeps the fixture's source path is listed.
        assertEquals(Arrays.asList("App Share", "camera", "Notes", "Updated System App"), titles(activity));
        assertEquals("4", text(activity.findViewById(R.id.apps_label)));
        assertEquals("0", text(activity.findViewById(R.id.apps_selected_label)));
        assertEquals("3.8G", text(activity.findViewById(R.id.storage_avail_label)));
        assertEquals("15.3G", text(activity.findViewById(R.id.storage_total_label)));

        ListView list = list(activity);
        // A null convertView makes getView inflate a fresh row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("camera", text(row.findViewById(R.id.app_title)));
        assertEquals("V1.0", text(row.findViewById(R.id.app_version)));
        assertEquals("2024-03-05", text(row.findViewById(R.id.app_install_date)));
        row = list.getAdapter().getView(2, null, list);
        // "V1.0" is shown as is, while "2.1" gains a lower-case v.
        assertEquals("v2.1", text(row.findViewById(R.id.app_version)));
        assertEquals("2024-04-04", text(row.findViewById(R.id.app_install_date)));

        // The detail thread replaces each shared default icon with one of the system icon size.
        int iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppInfo info = (AppInfo) list.getAdapter().getItem(i);
            // Polls up to 500 times 10 ms for the background thread. The comparison is by
            // identity, so a different Drawable object counts as replaced.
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
        // The package comes from the package: URI. The new row sorts first, since "Added" comes
        // before "App Share".
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.added")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Added", "App Share", "camera", "Notes"), titles(activity));

        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Added", "App Share", "camera"), titles(activity));
    }

    @Test
    public void billingStatusIsStoredUnpaidAndAdsStayOn() {
        // After launch the billing result is recorded as set and unpaid, so the remove-ads
        // preference stays off.
        AppShareActivity activity = launch();
        assertTrue(SettingActivity.isRemoveADIABStatusSetted(activity));
        assertFalse(SettingActivity.isIABStatusADRemoved(activity));
        assertFalse(activity.mIAPAdRemoved);
        assertFalse(SettingsPreferences.isRemoveAds(activity));
    }

    @Test
    public void searchFiltersTitlesAndClearFirstEmptiesThenHides() {
        AppShareActivity activity = launch();
        View bar = activity.findViewById(R.id.search_layout);
        // The search bar stays hidden until the search menu item is clicked.
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(activity).clickMenuItem(AppShareActivity.SEARCH_ID);
        assertEquals(View.VISIBLE, bar.getVisibility());

        EditText keyword = (EditText) activity.findViewById(R.id.search_keyword);
        // Matching ignores case: "CAM" keeps camera.
        keyword.setText("CAM");
        assertEquals(Arrays.asList("camera"), titles(activity));

        // The clear control is the bar's second child. The first click only empties the keyword,
        // which shows all three rows again; a second click on an empty keyword hides the bar.
        View clear = ((ViewGroup) bar).getChildAt(1);
        clear.performClick();
        assertEquals("", keyword.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(3, titles(activity).size());
        clear.performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void sortReordersAndIsSavedAsDefaultWhenAllowed() {
        AppShareActivity activity = launch();
        shadowOf(activity).clickMenuItem(AppShareActivity.SORT_ID);
        AlertDialog dialog = latestDialog();
        // The dialog lists sort_list in order, and the item index clicked is the sort constant
        // itself.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.sort_list)),
                Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(AppListBaseAdapter.SORT_BY_DATE_DESC);
        idle();
        // Only positions 1 and 2 are asserted: Notes, installed later, comes before camera.
        assertEquals("Notes", titles(activity).get(1));
        assertEquals("camera", titles(activity).get(2));
        assertEquals(AppListBaseAdapter.SORT_BY_DATE_DESC, SettingActivity.getDefaultSortType(activity));

        // With saving off, a new sort still reorders the list, but the stored default stays at
        // date descending.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("setting_save_default_sort_type", false).commit();
        shadowOf(activity).clickMenuItem(AppShareActivity.SORT_ID);
        shadowOf(latestDialog()).clickOnItem(AppListBaseAdapter.SORT_BY_NAME_DESC);
        idle();
        // Name descending puts "camera" between "Notes" and "App Share", so names are compared
        // without regard to case.
        assertEquals(Arrays.asList("Notes", "camera", "App Share"), titles(activity));
        assertEquals(AppListBaseAdapter.SORT_BY_DATE_DESC, SettingActivity.getDefaultSortType(activity));

        // The saved default applies on the next start.
        assertEquals("Notes", titles(launch()).get(1));
    }

    @Test
    public void tapSharesOneAppThroughTheChooserWhenBatchShareIsOff() throws Exception {
        // With batch share off, the control bar is hidden and a single tap shares that app at
        // once.
        setBatchShare(false);
        addTarget("org.example.mail", Intent.ACTION_SEND);
        AppShareActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.controll_linearlayout).getVisibility());
        tap(activity, 1);
        sharedThroughChooser(activity, "org.example.camera");
    }

    @Test
    public void nothingStartsWhenNoAppTakesTheShare() {
        // No app takes ACTION_SEND here, so the tap starts nothing.
        setBatchShare(false);
        AppShareActivity activity = launch();
        tap(activity, 1);
        assertNull(nextStarted(activity));
    }

    @Test
    public void batchSelectionTogglesRowsAndSelectAll() {
        // No preference is set here, and taps select rows, so with the setting unset batch mode is
        // on.
        AppShareActivity activity = launch();
        tap(activity, 1);
        tap(activity, 2);
        assertEquals("2", selectedCount(activity));
        CheckBox box = (CheckBox) list(activity).getChildAt(1).findViewById(R.id.app_select_checkbox);
        assertTrue(box.isChecked());
        assertEquals(View.VISIBLE, box.getVisibility());
        tap(activity, 1);
        assertEquals("1", selectedCount(activity));

        // From a partial selection the first click clears everything and leaves the button
        // unselected; the second selects all three rows.
        View selectAll = activity.findViewById(R.id.select_all_button);
        selectAll.performClick();
        assertEquals("0", selectedCount(activity));
        assertFalse(selectAll.isSelected());
        selectAll.performClick();
        assertEquals("3", selectedCount(activity));
        assertTrue(selectAll.isSelected());
    }

    @Test
    public void batchShareAsksForASelectionThenSharesOneOrAll() throws Exception {
        addTarget("org.example.mail", Intent.ACTION_SEND);
        addTarget(BluetoothShare.BLUETOOTH_PACKAGE, Intent.ACTION_SEND_MULTIPLE);
        AppShareActivity activity = launch();
        // The share button is the control bar's second child.
        View share = ((ViewGroup) activity.findViewById(R.id.controll_linearlayout)).getChildAt(1);
        share.performClick();
        assertEquals(activity.getString(R.string.select_item), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        // The selection stays after sharing, so the next tap makes two selected. Two are sent
        // through Bluetooth in list order (camera, then notes), while one goes through the
        // chooser.
        tap(activity, 2);
        share.performClick();
        sharedThroughChooser(activity, "org.example.notes");

        tap(activity, 1);
        share.performClick();
        Intent multiple = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        assertEquals(BluetoothShare.BLUETOOTH_PACKAGE, multiple.getPackage());
        assertEquals("application/*", multiple.getType());
        assertTrue((multiple.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getLastPathSegment().startsWith("org.example.camera"));
        assertTrue(uris.get(1).getLastPathSegment().startsWith("org.example.notes"));
    }

    @Test
    public void longPressMenuSharesLaunchesShowsInfoAndOpensStore() throws Exception {
        addTarget("org.example.mail", Intent.ACTION_SEND);
        ComponentName main = new ComponentName("org.example.camera", "org.example.camera.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(main, launcher);
        AppShareActivity activity = launch();
        ListView list = list(activity);
        // One pass per menu item, each opened by calling the long-click listener on row 1
        // (camera). Item 0 shares, 1 starts camera's launcher activity, 2 opens the app details
        // settings and 3 opens the store page.
        for (int item = 0; item < 4; item++) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
            assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.long_click_menu_item_list)),
                    Arrays.asList(shadowOf(latestDialog()).getItems()));
            shadowOf(latestDialog()).clickOnItem(item);
            idle();
            if (item == 0) {
                sharedThroughChooser(activity, "org.example.camera");
                continue;
            }
            Intent started = nextStarted(activity);
            if (item == 1) {
                assertEquals(main, started.getComponent());
            } else if (item == 2) {
                assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
                assertEquals("package:org.example.camera", started.getDataString());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                // The store link carries further query parameters after the id.
                assertTrue(started.getDataString().contains("details?id=org.example.camera&"));
            }
        }
    }

    @Test
    public void refreshReloadsTheList() throws Exception {
        AppShareActivity activity = launch();
        // The refresh reloads in the background, so the test waits for the list before reading it.
        installApp("org.example.quiet", "Quiet", "1", T0);
        activity.findViewById(R.id.refresh_button).performClick();
        waitForList(activity);
        assertTrue(titles(activity).contains("Quiet"));
    }

    @Test
    @Config(shadows = FailingPackageManager.class)
    public void failedLoadsRetryThenShowTheErrorAndRetryReloads() throws Exception {
        // The shadow's fields are static and outlive a test, so they are reset first. They are
        // volatile because getInstalledPackages is called off the main thread.
        FailingPackageManager.failing = true;
        FailingPackageManager.calls = 0;
        AppShareActivity activity = Robolectric.buildActivity(AppShareActivity.class, launcherIntent()).setup().get();
        View error = activity.findViewById(R.id.loading_error);
        // Alternates looper idles and short sleeps, up to 500 rounds, until the error view
        // appears.
        for (int i = 0; i < 500 && error.getVisibility() != View.VISIBLE; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        // Seven calls to getInstalledPackages are made before the error shows, and no adapter is
        // set.
        assertEquals(7, FailingPackageManager.calls);
        assertNull(list(activity).getAdapter());

        FailingPackageManager.failing = false;
        ((ViewGroup) error).getChildAt(1).performClick();
        waitForList(activity);
        assertEquals(3, titles(activity).size());
    }

    /** A device whose package service fails while failing is set. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class FailingPackageManager extends ShadowApplicationPackageManager {
        static volatile boolean failing;
        static volatile int calls;

        @Implementation
        public List<PackageInfo> getInstalledPackages(int flags) {
            // Successful calls are counted as well as failing ones.
            calls++;
            if (failing) {
                throw new RuntimeException("package service died");
            }
            return super.getInstalledPackages(flags);
        }
    }

    @Test
    public void settingsButtonAndMenuOpenSettingsAfterTheInterstitial() throws Exception {
        AppShareActivity activity = launch();
        // The settings button is the sixth child of the row that holds the refresh button.
        View settingsButton = ((ViewGroup) activity.findViewById(R.id.refresh_button).getParent()).getChildAt(5);
        settingsButton.performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The first settings click happened with the ad loaded. Opening settings from the menu
        // shows it, and afterwards a new InterstitialAd object takes the field.
        InterstitialAd loaded = (InterstitialAd) field(activity, "interstitial");
        assertTrue(loaded.isLoaded());
        shadowOf(activity).clickMenuItem(AppShareActivity.SETTING_ID);
        assertEquals(SettingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(loaded.isLoaded());
        assertNotSame(loaded, field(activity, "interstitial"));
    }

    @Test
    public void noInterstitialLoadsOnceAdsAreRemoved() throws Exception {
        // Set before launch, so no ad is loaded; settings still opens without one.
        SettingsPreferences.setRemoveAds(RuntimeEnvironment.getApplication(), true);
        AppShareActivity activity = launch();
        idle();
        assertFalse(((InterstitialAd) field(activity, "interstitial")).isLoaded());
        shadowOf(activity).clickMenuItem(AppShareActivity.SETTING_ID);
        assertEquals(SettingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void failedInterstitialLoadsAreRetriedAtMostThreeTimes() throws Exception {
        // create() alone avoids later lifecycle steps. A reload is counted when the interstitial
        // field holds a new object, so five failures give three reloads.
        AppShareActivity activity = Robolectric.buildActivity(AppShareActivity.class, launcherIntent()).create().get();
        AdListener listener = (AdListener) field(field(activity, "interstitial"), "mAdListener");
        int reloads = 0;
        for (int failure = 0; failure < 5; failure++) {
            Object before = field(activity, "interstitial");
            listener.onAdFailedToLoad(3);
            if (field(activity, "interstitial") != before) {
                reloads++;
            }
        }
        assertEquals(3, reloads);
    }

    @Test
    public void helpAndFeedbackDialogs() {
        AppShareActivity activity = launch();
        shadowOf(activity).clickMenuItem(AppShareActivity.HELP_ID);
        assertEquals(activity.getString(R.string.help_content), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(activity.getString(R.string.menu_help), shadowOf(latestDialog()).getTitle().toString());

        shadowOf(activity).clickMenuItem(AppShareActivity.FEEDBACK_ID);
        AlertDialog feedback = latestDialog();
        assertEquals(activity.getString(R.string.feedback_confirm), shadowOf(feedback).getTitle().toString());
        // The positive button opens this app's own store page.
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nextStarted(activity).getDataString().contains("details?id=com.norronor.apps.share.apkshare&"));

        shadowOf(activity).clickMenuItem(AppShareActivity.FEEDBACK_ID);
        // The negative button writes a mailto intent whose text carries the phone model and the
        // app version.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent mail = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Phone model: " + Build.MODEL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
    }

    @Test
    public void ongoingNotificationIsPostedOnlyWhenTheSettingIsOn() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        launch();
        // With the setting unset, nothing is posted.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_show_notification", true).commit();
        launch();
        // Two launches leave one notification, so the second post replaces the first.
        launch();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(AppShareActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updateTurboAndCheckFailedMessages() throws Exception {
        AppShareActivity activity = launch();
        // Message 257 with an update_info value shows the title, the prefix and that text, each
        // part separated by a blank line. Its positive button opens the store page.
        activity.mHandler.obtainMessage(257, new JSONObject().put("update_info", "Faster sharing")).sendToTarget();
        idle();
        AlertDialog update = latestDialog();
        assertEquals(activity.getString(R.string.update_msg_title) + "\n\n" + activity.getString(R.string.update_msg_context_prefix)
                + "\n\nFaster sharing", shadowOf(update).getMessage().toString());
        assertEquals(activity.getString(R.string.update_now_btn), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nextStarted(activity).getDataString().contains("details?id=com.norronor.apps.share.apkshare&"));

        // Without an object, only the title is shown.
        activity.mHandler.obtainMessage(257).sendToTarget();
        idle();
        assertEquals(activity.getString(R.string.update_msg_title), shadowOf(latestDialog()).getMessage().toString());

        // For 258, appturbo 0 or a missing key leaves the setting off, and 1 turns it on.
        activity.mHandler.obtainMessage(258, new JSONObject().put("appturbo", 0)).sendToTarget();
        idle();
        assertFalse(SettingActivity.isAppTurboEnabled(activity));
        activity.mHandler.obtainMessage(258, new JSONObject()).sendToTarget();
        idle();
        assertFalse(SettingActivity.isAppTurboEnabled(activity));
        activity.mHandler.obtainMessage(258, new JSONObject().put("appturbo", 1)).sendToTarget();
        idle();
        assertTrue(SettingActivity.isAppTurboEnabled(activity));

        activity.mHandler.obtainMessage(259).sendToTarget();
        idle();
        AlertDialog failed = latestDialog();
        assertEquals(activity.getString(R.string.update_check_failed_title), shadowOf(failed).getTitle().toString());

        // 260 opens no dialog, so the latest one is still the 259 dialog.
        activity.mHandler.obtainMessage(260, new JSONObject()).sendToTarget();
        idle();
        assertSame(failed, latestDialog());
    }

    @Test
    public void menuKeyOpensTheSubmenu() {
        AppShareActivity activity = launch();
        // onKeyUp handles the menu key, returns true and shows a popup window.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }
}
