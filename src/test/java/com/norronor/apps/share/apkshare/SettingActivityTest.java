/*
 * Tests SettingActivity's preference screen under Robolectric. open builds the activity and drains
 * the main looper, and preference finds a preference by key in the fragment placed at
 * android.R.id.content. Listeners are invoked directly, so each test checks the dialog or intent
 * they produce without touching the screen. One test runs AppShareActivity beside the settings to
 * see the batch-share setting take effect when it comes back.
 */
package com.norronor.apps.share.apkshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Preference preference(SettingActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each check after a listener call reads the dialog that call has just built.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void promotionCodeAnswersValidOnlyForTheKnownCode() {
        SettingActivity activity = open();
        Preference code = preference(activity, "promotion_code");
        // The listener returns true for the known code, which lets the new value be kept, and the
        // code also becomes the summary.
        assertTrue(code.getOnPreferenceChangeListener().onPreferenceChange(code, "appoftheday"));
        assertEquals(activity.getString(R.string.msg_promotion_code_valid), latestDialogMessage());
        assertEquals("appoftheday", code.getSummary());

        // The check is case-sensitive: the same letters in another case get the invalid message.
        code.getOnPreferenceChangeListener().onPreferenceChange(code, "AppOfTheDay");
        assertEquals(activity.getString(R.string.msg_promotion_code_invalid), latestDialogMessage());
    }

    @Test
    public void settingsOfferTheReadPreferencesAboutAndPrivacyPolicy() {
        SettingActivity activity = open();
        for (String key : new String[] {"setting_auto_update", "setting_batch_share", "setting_show_notification",
                "setting_save_default_sort_type"}) {
            assertTrue(key, preference(activity, key) instanceof CheckBoxPreference);
        }
        Preference about = preference(activity, "setting_about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        // Checked with contains, so the about message may hold more than that string.
        assertTrue(latestDialogMessage().contains(activity.getString(R.string.about_content)));

        Preference privacy = preference(activity, "privacy_policy");
        privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://policy.example/privacy-policy.html", started.getDataString());
    }

    @Test
    public void batchShareChangeShowsOrHidesTheControlBarOnReturn() {
        // Launched as from the launcher and waited on until the list is bound, so the bar is read
        // only after loading.
        ActivityController<AppShareActivity> controller = Robolectric.buildActivity(AppShareActivity.class, AppShareFixture.launcherIntent()).setup();
        AppShareFixture.waitForList(controller.get());
        View bar = controller.get().findViewById(R.id.controll_linearlayout);
        assertEquals(View.VISIBLE, bar.getVisibility());

        SettingActivity settings = open();
        ((CheckBoxPreference) preference(settings, "setting_batch_share")).setChecked(false);
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, bar.getVisibility());

        ((CheckBoxPreference) preference(settings, "setting_batch_share")).setChecked(true);
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void restoringSettingsRunsTheBaseSetupOnce() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the dialogs the first creation already showed, so only those of the recreation
        // are compared.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored preference screen and the new one each show the promotion dialog once; a
        // second base setup would restore the screen again.
        assertEquals(2, ShadowDialog.getShownDialogs().size() - shown);
    }
}
