package com.rensara.sdk.pay.gp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned by the user, keyed by sku, as read by IabHelper.queryInventoryAsync.
 */
public class Inventory {

    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Package-private, so only the billing helper builds inventories.
     */
    Inventory() {
    }

    /** Returns the owned purchase of the given sku, or null if the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Returns the skus of all owned purchases of the given item type ("inapp"). */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase p) {
        // Keyed by sku, so a second purchase of the same sku replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
