/*
 * Stand-in for the store billing helper's Inventory: the store's billing service is not part of
 * this project, so the inventory holds no purchase (unpaid).
 */
package com.norronor.apps.share.apkshare.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
