package com.norronor.apps.share.apkshare;

/**
 * The app store the build targets (Utils.market) and what that store offers.
 */
public enum Markets {
    google;

    public boolean enableSearchGoogleMarket() {
        return true;
    }

    /**
     * The store's details page of packageName.
     */
    public String getAppMarketLink(String packageName, String selfPackageName) {
        return Utils.getMarketLink(packageName);
    }

    public boolean shouldCheckUpdate() {
        return true;
    }

    public boolean shouldShowRecommendApps() {
        return true;
    }
}
