/*
 * Holds one billing purchase: it keeps the raw JSON and signature as given and reads the sku and
 * token out of the JSON once, at construction.
 */
package com.rensara.sdk.pay.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as returned by Google Play: the purchase JSON, its signature, and the fields of
 * the JSON the helper needs.
 */
public class Purchase {

    private String mItemType;
    private String mSku;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException if the text is not a JSON object, so no Purchase is built from
        // unparsed data.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString yields an empty string, not null, when productId or purchaseToken is missing.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
