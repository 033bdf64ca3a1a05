/*
 * Stores three ad-related flags in a private SharedPreferences file, separate from the default
 * preferences SettingActivity uses. Each setter commits one boolean synchronously; each getter
 * returns the stored value or a default while unset.
 */
package com.norronor.apps.share.apkshare;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPreferences {
    /**
     * File name passed to getSharedPreferences; MODE_PRIVATE keeps the file readable only by this
     * app.
     */
    private static final String PREF = "share_pref";
    public static final String INSTERSTIAL = "interstial_show";
    public static final String IS_ADS_NEEDS_TO_SHOW = "is_ads_needs_to_show";
    public static final String REMOVE_ADS = "remove_ads";
    /*
        setting to show interstitial ads or not
     */
    public static void setInsterstialNeedToShow(Context context, boolean isNeedToShow){
        SharedPreferences preferences = context.getSharedPreferences(PREF , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(INSTERSTIAL, isNeedToShow);
        editor.commit();
    }
    public static boolean isInsterstialNeedToShow(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREF , Context.MODE_PRIVATE);
        // Interstitial ads count as wanted until a value is stored.
        return preferences.getBoolean(INSTERSTIAL, true);
    }
    /*
        setting to show banner ads or not
     */
    public static void setBannerAdsNeedToShow(Context context, boolean isNeedToShow){
        SharedPreferences preferences = context.getSharedPreferences(PREF , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_ADS_NEEDS_TO_SHOW, isNeedToShow);
        editor.commit();
    }
    public static boolean isBannerAdsNeedToShow(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREF , Context.MODE_PRIVATE);
        // Banner ads also default to shown.
        return preferences.getBoolean(IS_ADS_NEEDS_TO_SHOW, true);
    }
    /*
        setting to remove ads or not
     */
    public static void setRemoveAds(Context context, boolean isNeedToRemove){
        SharedPreferences preferences = context.getSharedPreferences(PREF , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(REMOVE_ADS, isNeedToRemove);
        editor.commit();
    }
    public static boolean isRemoveAds(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREF , Context.MODE_PRIVATE);
        // Ad removal defaults to off, so ads stay enabled until setRemoveAds stores true.
        return preferences.getBoolean(REMOVE_ADS, false);
    }
}
