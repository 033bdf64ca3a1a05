package com.norronor.apps.share.apkshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void promotionCodeAnswersValidOnlyForTheKnownCode() {
        SettingActivity activity = open();
        Preference code = preference(activity, "promotion_code");
        assertTrue(code.getOnPreferenceChangeListener().onPreferenceChange(code, "appoftheday"));
        assertEquals(activity.getString(R.string.msg_promotion_code_valid), latestDialogMessage());
        assertEquals("appoftheday", code.getSummary());

        code.getOnPreferenceChangeListener().onPreferenceChange(code, "AppOfTheDay");
        assertEquals(activity.getString(R.string.msg_promotion_code_invalid), latestDialogMessage());
    }
}
