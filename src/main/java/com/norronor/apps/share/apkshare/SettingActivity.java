/*
 * Hosts the settings screen as a PreferenceFragment and offers static helpers that read and write
 * flags in the app's default SharedPreferences. onCreate records the instance in the static
 * mContext, styles the action bar and installs Presf. Presf loads the preference XML, routes the
 * promotion code preference to onPreferenceChange, and wires the about and privacy entries.
 * onPreferenceChange updates summaries and shows a valid or invalid promotion dialog.
 * checkIABStatus starts the billing helper asynchronously, and onActivityResult later passes
 * results to that helper.
 */
package com.norronor.apps.share.apkshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import com.norronor.apps.share.apkshare.billing.IabHelper;
import com.norronor.apps.share.apkshare.billing.IabResult;
import com.norronor.apps.share.apkshare.billing.Purchase;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Last created instance, used by dialogs and fragment callbacks that need a Context; cleared
     * in onDestroy.
     */
    static Context mContext;
    /**
     * Stays false until the billing setup callback reports success.
     */
    boolean mIABEnabled = false;
    IabHelper mIabHelper;
    private CheckBoxPreference notificationCheckBoxPreference;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
        }
    };

    /**
     * Registers this activity as the listener, then runs onPreferenceChange at once with the
     * stored string so the summary shows the saved value on open. Because onPreferenceChange
     * always shows a dialog, this call shows one too.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * The default argument is what callers get before the key is ever written; here auto update
     * counts as on.
     */
    public static boolean enableAutoUpdate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_auto_update", true);
    }

    public static boolean enableBatchShare(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_batch_share", true);
    }

    public static boolean enableNotification(Context context) {
        // Notifications count as off until a value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_show_notification", false);
    }

    public static boolean enableSaveDefaultSortType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_save_default_sort_type", true);
    }

    public static int getBatchShare(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("setting_batch_share", 0);
    }

    public static int getDefaultSortType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("setting_default_sort_type", 0);
    }

    public static boolean isAppTurboEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("appturbo_enabled", true);
    }

    /**
     * Reads false while unset; isRemoveADIABStatusSetted is what tells unset apart from a stored
     * false.
     */
    public static boolean isIABStatusADRemoved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("removead_iap", false);
    }

    /**
     * contains separates a missing key from a stored false, which a getBoolean default cannot do.
     */
    public static boolean isRemoveADIABStatusSetted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains("removead_iap");
    }

    public static void setAppTurboEnabled(Context context, boolean enabled) {
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here and in the other setters.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appturbo_enabled", enabled).commit();
    }

    public static void setBatchShare(Context context, int batch) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("setting_batch_share", batch).commit();
    }

    public static void setDefaultSortType(Context context, int sortType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("setting_default_sort_type", sortType).commit();
    }

    public static void setRemoveADIABStatus(Context context, boolean removed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("removead_iap", removed).commit();
    }

    /**
     * Writes false only when the key is missing, so a stored true is never overwritten.
     */
    public static void setRemoveADIABStatusFalseIfNotSetted(Context context) {
        if (!isRemoveADIABStatusSetted(context)) {
            setRemoveADIABStatus(context, false);
        }
    }

    /**
     * Setup runs asynchronously, so mIABEnabled keeps its previous value until onIabSetupFinished
     * runs. A throw while building or starting the helper sets it false.
     */
    public void checkIABStatus() {
        try {
            this.mIabHelper = new IabHelper(this, "");
            this.mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        Log.d("TEST", "iap enabled");
                        SettingActivity.this.mIABEnabled = true;
                        return;
                    }
                    Log.d("TEST", "iap not enabled");
                    SettingActivity.this.mIABEnabled = false;
                }
            });
        } catch (Exception e) {
            this.mIABEnabled = false;
        }
    }

    /**
     * Results are offered to mIabHelper first; only those it does not claim reach the default
     * handling.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TEST", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (this.mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d("TEST", "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Set first: a preference screen restored from saved state shows its dialog during
        // super.onCreate.
        mContext = this;
        super.onCreate(savedInstanceState);
        // Action bar styling sits in a try, so a missing action bar or a styling failure leaves
        // the screen usable; the exception is discarded.
        try {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_color)));
            // The title is wrapped in a white font tag and rendered through Html.fromHtml.
            getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.menu_setting) + " </font>"));
        } catch (Exception e) {
        }
        // A cache color hint of 0 is transparent.
        getListView().setCacheColorHint(0);
        // Replacing android.R.id.content puts the preference list in the activity's content area.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new Presf()).commit();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clears mContext only while it still points here, so a newer instance that already
        // replaced it keeps its reference.
        if (mContext == this) {
            mContext = null;
        }
    }

    /**
     * Home (up) closes the screen. Returning true marks every menu selection as handled.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * List preferences get the entry label matching the value as summary, left unchanged when the
     * value is not among the entries; others get the raw string. It then shows the valid-code
     * dialog only for "appoftheday" and the invalid one for any other value. Returning true lets
     * the new value be saved.
     */
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        } else {
            preference.setSummary(stringValue);
        }
        if (stringValue.equals("appoftheday")) {
            Utils.showDialog(mContext, R.string.setting_title_app_of_the_day, R.string.msg_promotion_code_valid);
        } else {
            Utils.showDialog(mContext, R.string.setting_title_app_of_the_day, R.string.msg_promotion_code_invalid);
        }
        return true;
    }

    /**
     * getActivity is cast to SettingActivity, so this fragment must be hosted by that activity.
     */
    public static class Presf extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting);
            ((SettingActivity) getActivity()).bindPreferenceSummaryToValue(findPreference("promotion_code"));
            findPreference("setting_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Utils.showAbout(SettingActivity.mContext);
                    // Returning false leaves the click unhandled, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });
            findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Utils.launchUrl(SettingActivity.mContext, "https://policy.example/privacy-policy.html");
                    return false;
                }
            });
        }
    }
}
