/*
 * Stand-in for the Play Store's in-app billing v3 service, a host app that is not rebuilt here. It
 * answers the v3 calls PurchaseManager makes from its own state: the products a test offers in it,
 * the buy intents it hands out and the items the user owns. It answers unpaid: it owns no purchase
 * unless a test calls buy(), and it signs nothing (every signature it returns is empty), so the
 * game's signature check stays in force. GameHost.installStore registers it as the device would.
 */
package com.pelmera.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    /** The action and component the device resolves the billing service by. */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending", SERVICE = "com.android.vending.billing.InAppBillingService";

    // BILLING_RESPONSE_RESULT_* codes
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
            ALREADY_OWNED = 7, NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> offers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> openPayloads = new HashMap<String, String>();

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    /** Puts a product in the store's list for the app. */
    public PlayStoreStandIn offer(String sku, String title, String price) {
        try {
            offers.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("title", title).put("description", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * The user pays for an offered item: the store owns it from now on and returns the result data
     * of its purchase page, with the developer payload of the open buy intent and no signature.
     */
    public Intent buy(String sku) {
        if (!offers.containsKey(sku)) throw new IllegalArgumentException("not offered: " + sku);
        String packageName = context.getPackageName();
        JSONObject purchase;
        try {
            purchase = new JSONObject().put("orderId", "standin." + (owned.size() + 1)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", openPayloads.containsKey(sku) ? openPayloads.remove(sku) : "")
                    .put("purchaseToken", "inapp:" + packageName + ":" + sku);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        owned.put(sku, purchase);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static boolean supported(int apiVersion, String type) {
        // Only "inapp" counts, so a "subs" request gets BILLING_UNAVAILABLE here, unlike the Play
        // Store, which serves subscriptions under v3 as well.
        return apiVersion >= 3 && "inapp".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!supported(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (asked == null) return response(DEVELOPER_ERROR);
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : asked) {
            if (offers.containsKey(sku)) details.add(offers.get(sku).toString());
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!supported(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        if (!offers.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(ALREADY_OWNED);
        openPayloads.put(sku, developerPayload);
        Intent page = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), page, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supported(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is ever returned, so every
        // owned item comes in one answer; the Play Store may instead split many purchases across
        // several answers.
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            items.add(purchase.getKey());
            data.add(purchase.getValue().toString());
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) return BILLING_UNAVAILABLE;
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return NOT_OWNED;
    }
}
