// Stand-in for the Google Play in-app billing helper's Purchase (Google billing is not part of this build):
// one purchase, read from the purchase JSON the store returns (orderId, packageName, productId, purchaseTime,
// purchaseState, developerPayload, token or purchaseToken).
package com.google.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    protected String mItemType;
    protected String mOrderId;
    protected String mPackageName;
    protected String mSku;
    protected long mPurchaseTime;
    protected int mPurchaseState;
    protected String mDeveloperPayload;
    protected String mToken;
    protected String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
