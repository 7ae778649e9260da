// Stand-in for the Google Play in-app billing helper's Inventory (Google billing is not part of this build):
// the purchases owned and the product details known, by sku. The stand-in IabHelper always answers an empty one.
package com.google.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    protected final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    protected final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    protected void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    protected void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
