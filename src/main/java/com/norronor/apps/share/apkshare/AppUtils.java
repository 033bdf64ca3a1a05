/*
 * Static helpers: one gates interstitial ads on two stored preferences, one reports whether the
 * active network is connected, and one builds an ad request with default options.
 */
package com.norronor.apps.share.apkshare;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdRequest;

public class AppUtils {

    /**
     * Interstitials are shown while they are wanted and ads have not been removed.
     */
    public static boolean isInsterstialAdsNeedToShow(Context context) {
        return SettingsPreferences.isInsterstialNeedToShow(context) && !SettingsPreferences.isRemoveAds(context);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // makes that case read as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static AdRequest getAdsRequest() {
        return new AdRequest.Builder().build();
    }
}
