// Stand-in for the Play Store's in-app billing service (IInAppBillingService, billing API v3), for tests only.
// It answers unpaid: it owns nothing, and the purchase screen behind its buy intent comes back user-canceled.
// Only a test's own markBought(sku) makes the next purchase of that sku come back bought, with purchase data
// signed by the "gpkey" private key of the stand-in key store (system property standin.keystore, else
// target/standin/server.p12, password "standin"); the item is then owned until consumed. Tests register it for
// the bind intent through Robolectric, as the device would.
package com.powergame.qmx.standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps in-memory ownership, shared under the object lock by getBuyIntent, buyScreenResult,
 * getPurchases and consumePurchase; unlike the Play Store, it accepts only the "inapp" type at API
 * 3 or higher, so subscription requests always get BILLING_UNAVAILABLE.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Set<String> marked = new HashSet<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();   // sku -> {purchase data, signature, token}
    private String buySku, buyPackage, buyPayload;
    private int seq;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** The test's own call: the next purchase of sku comes back bought. */
    public synchronized void markBought(String sku) {
        marked.add(sku);
    }

    /** The purchase screen's answer to the last buy intent, as the Play Store hands it back to the activity. */
    public synchronized Instrumentation.ActivityResult buyScreenResult() throws Exception {
        Intent data = new Intent();
        if (buySku == null || !marked.remove(buySku)) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String token = "standin-token-" + (++seq);
        String json = new JSONObject().put("orderId", "GPA.standin-" + seq).put("packageName", buyPackage)
                .put("productId", buySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyPayload == null ? "" : buyPayload).put("purchaseToken", token).toString();
        String signature = sign(json);
        owned.put(buySku, new String[]{json, signature, token});
        buySku = null;
        data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    private static String sign(String data) throws Exception {
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            ks.load(in, pw);
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign((PrivateKey) ks.getKey("gpkey", pw));
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = response(supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE);
        // The list is always empty here, while the Play Store returns one JSON detail entry for
        // each sku requested in skusBundle.
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!supported(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        if (sku == null || sku.isEmpty()) return response(DEVELOPER_ERROR);
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        buySku = sku;
        buyPackage = packageName;
        buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++seq, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(DEVELOPER_ERROR);   // subscriptions only; this stand-in sells managed items
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supported(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        // Every owned item comes back in one page and continuationToken is ignored, while the Play
        // Store may split a long list and add INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        // Gives only items still owned, while the Play Store's purchase history also lists
        // purchases already consumed; extraParams is ignored.
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[2].equals(purchaseToken)) {
                owned.remove(e.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return isBillingSupported(apiVersion, packageName, type);
    }
}
