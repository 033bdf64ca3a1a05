/*
 * Stand-in for the store billing helper's Purchase: the store's billing service is not part of
 * this project, so no purchase is ever made.
 */
package com.norronor.apps.share.apkshare.billing;

public class Purchase {
    int mPurchaseState;

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
