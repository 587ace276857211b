/*
 * Stand-in for the store's billing service (a billing service, not rebuilt). It answers from the
 * catalogue it is handed (product JSON: productId, type, price, title, description). It owns
 * nothing at first and every purchase ends unpaid (the buyer cancels). Answer plays the store's
 * purchase screen.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private final Context context;
    private final Map<String, String> catalogue = new HashMap<>();
    /** Owned purchases: token to purchase JSON. */
    protected final Map<String, String> owned = new LinkedHashMap<>();

    public StoreStandIn(Context context, String... products) throws JSONException {
        this.context = context;
        for (String product : products) catalogue.put(new JSONObject(product).getString("productId"), product);
    }

    private static Bundle Response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private synchronized String OwnedToken(String sku) throws JSONException {
        for (Map.Entry<String, String> purchase : owned.entrySet())
            if (new JSONObject(purchase.getValue()).getString("productId").equals(sku)) return purchase.getKey();
        return null;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        Bundle bundle = Response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        try {
            if (!catalogue.containsKey(sku)) return Response(4);
            if (OwnedToken(sku) != null) return Response(7);
        } catch (JSONException e) {
            return Response(6);
        }
        Intent purchase = new Intent(ACTION_PURCHASE);
        purchase.putExtra("sku", sku);
        purchase.putExtra("packageName", packageName);
        purchase.putExtra("developerPayload", developerPayload);
        Bundle bundle = Response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /** The purchase screen's answer to a buy intent: the buyer cancels. */
    public synchronized Intent Answer(Intent purchase) throws JSONException {
        // Every purchase ends in RESULT_CANCELED here and nothing is ever added to owned, whereas
        // the store's purchase screen lets the buyer pay.
        return new Intent().putExtra("resultCode", Activity.RESULT_CANCELED);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = Response(0);
        // Only the data list is returned, and type and continuationToken are ignored; the store
        // filters by type and also returns item and signature lists.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? 8 : 0;
    }
}
