// Stand-in for the Google Play in-app billing helper's SkuDetails (Google billing is not part of this build):
// one product's details, read from the store's JSON (productId, price_amount_micros, price_currency_code).
package com.google.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    protected String mSku;
    protected Double mPriceValue;
    protected String mPriceCurrencyCode;
    protected String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPriceValue = o.optLong("price_amount_micros") / 1000000d;
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The price in units of the currency (price_amount_micros / 1,000,000). */
    public Double getmPriceValue() {
        return mPriceValue;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
