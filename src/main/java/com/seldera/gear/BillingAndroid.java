/*
 * Implements billing against the platform in-app billing service. The constructor binds the
 * service and reports readiness once it connects. GetProducts loads product details,
 * Product.Purchase starts the buy flow, and onActivityResult sends the flow's result back to the
 * product by request code. Every purchase goes through ProcessPurchase. It stores the purchase
 * token in private SharedPreferences, consumes the SKUs flagged true in the map passed to
 * GetProducts, and reports the purchase only while its reward isn't marked given.
 * GetPurchasedProducts replays owned and stored purchases, then deletes the finished records.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingAndroid extends Billing {
    
    private static final int REQUEST_CODE_BASE = 69100;
    /**
     * Set by the constructor and cleared by Release, so onDestroy releases at most once.
     */
    private static BillingAndroid instance = null;
    
    /**
     * Indexed by service response code. Callers clamp the code into 0..9, so 12 becomes 9
     * ("Unknown") and a negative code becomes 0.
     */
    private static final String[] errorMessages = new String[10];
    static {
        errorMessages[0] = "Success";
        errorMessages[1] = "Canceled";
        errorMessages[2] = "No internet";
        errorMessages[3] = "Not supported";
        errorMessages[4] = "Product doesn't exist";
        errorMessages[5] = "Developer error";
        errorMessages[6] = "API Error";
        errorMessages[7] = "Already owned";
        errorMessages[8] = "Not owned";
        errorMessages[9] = "Unknown";
    }
    
    /**
     * Maps a slot index to the handler waiting for an activity result; the request code is
     * REQUEST_CODE_BASE plus the slot.
     */
    private final SparseArray<ActivityResultHandler> activityResultHandlers = new SparseArray<>();
    /**
     * Product details keyed by SKU, filled by GetProducts and read by
     * PurchasedProductAndroid.Product. Entries stay across calls, and a repeated SKU replaces the
     * older entry.
     */
    private final HashMap<String, ProductAndroid> products = new HashMap<>();
    private IInAppBillingService service = null;
    private final Activity activity;
    /**
     * Maps each SKU to its consume flag, taken from the last GetProducts call. ProcessPurchase and
     * Finish read it, so GetProducts must run before any purchase is processed.
     */
    private Map<String, Boolean> skus = null;
    
    public BillingAndroid() {
        this.activity = GearActivity.getInstance();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous: service stays null until serviceConn connects, and only then
        // does OnReady fire.
        activity.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        instance = this;
    }
    
    /**
     * Removes all three keys kept for a token: the purchase JSON, the consumption result and the
     * given flag.
     */
    private void ClearPersisted(String token) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".InApps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.remove("" + token);
        editor.remove(token + ":result");
        editor.remove(token + ":given");
        
        editor.commit();
    }
    
    // Finds the lowest unused handler index (first gap in the sorted keys)
    private int GetNextIndex() {
        synchronized (activityResultHandlers) {
            // A SparseArray keeps its keys sorted and distinct, so keyAt(i) equals i up to the
            // first missing slot; the search finds the last i where that still holds. Example:
            // keys {0,1,3} end with right at 1, giving keyAt(1)+1 = 2. Keys {1,2} end with right
            // at -1 and give 0, as an empty array does.
            int left = 0;
            int right = activityResultHandlers.size() - 1;
            
            while (left <= right) {
                final int current = (left + right) / 2;
                if (activityResultHandlers.keyAt(current) > current) {
                    right = current - 1;
                } else {
                    left = current + 1;
                }
            }
            
            return right < 0 ? 0 : (activityResultHandlers.keyAt(left - 1) + 1);
        }
    }
    
    private int RegisterForActivityResult(ActivityResultHandler callback) {
        // The lock is held across both GetNextIndex and put, so two threads can't claim the same
        // slot. Because synchronized is reentrant, the lock GetNextIndex takes itself doesn't
        // block here.
        synchronized (activityResultHandlers) {
            final int index = GetNextIndex();
            
            activityResultHandlers.put(index, callback);
            
            return REQUEST_CODE_BASE + index;
        }
    }
    
    private final ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder o) {
            // Set before OnReady, so the service is in place by the time readiness is reported.
            service = IInAppBillingService.Stub.asInterface(o);
            
            OnReady();
        }
    };
    
    @Override
    public Object GetInAppBillingService() {
        return service;
    }
    
    @Override
    public void GetProducts(final Map<String, Boolean> skus) {
        // Kept for later purchase processing. The map's keys are the SKUs to query, and each value
        // says whether that SKU is consumed.
        BillingAndroid.this.skus = skus;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle skuBundle = new Bundle();
                skuBundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.keySet()));
                
                Bundle skuDetails = null;
                try {
                    // Uses API version 3 and product type "inapp"; a RemoteException ends the
                    // lookup with no callback.
                    skuDetails = service.getSkuDetails(3, activity.getPackageName(), "inapp", skuBundle);
                } catch (RemoteException e) {
                    return;
                }
                
                int response = skuDetails.getInt("RESPONSE_CODE");
                // A nonzero code is clamped into errorMessages and reported as an error instead of
                // a product list.
                if (response != 0) {
                    //Error
                    final int code = Math.min(Math.max(response, 0), 9);
                    OnError(errorMessages[code]);
                } else {
                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (detailsList != null) {
                        for (String detailsJson : detailsList) {
                            JSONObject json;
                            try {
                                json = new JSONObject(detailsJson);
                            } catch (JSONException e) {
                                // Malformed entries are skipped; the rest are keyed by productId.
                                continue;
                            }
                            products.put(json.optString("productId", ""), new ProductAndroid(json)); 
                        }
                    }
                    
                    // Reports every cached product, including ones loaded by earlier calls.
                    OnProductsUpdated(products.values().toArray(new Product[products.size()]));
                }
            }
        }).run();
    }
    
    @Override
    public void GetPurchasedProducts() {
        // Reset so OnRestoreCompleted counts only the purchases this restore delivers.
        restored = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle purchases;
                String continuationToken = null;
                
                // Pages through owned purchases until the service returns no continuation token.
                do {
                    try {
                        purchases = service.getPurchases(3, activity.getPackageName(), "inapp", continuationToken);
                    } catch (RemoteException e1) {
                        OnError("Couldn't get purchases!");
                        return;
                    }
                    
                    int response = purchases.getInt("RESPONSE_CODE");
                    if (response != 0) {
                        //Error
                        final int code = Math.min(Math.max(response, 0), 9);
                        OnError(errorMessages[code]);
                        return;
                    } else {
                        ArrayList<String> dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (dataList != null) {
                            for (String data : dataList) {
                                JSONObject json;
                                try {
                                    json = new JSONObject(data);
                                } catch (JSONException e) {
                                    continue;
                                }
                                // Passing true persists and consumes the purchase, the same as for
                                // a new purchase.
                                new PurchasedProductAndroid(json).ProcessPurchase(true);
                            }
                        }
                    }
                    continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
                } while (continuationToken != null);
                
                // now, process persisted purchases
                List<String> toClean = new LinkedList<>();
                SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".InApps", Context.MODE_PRIVATE);
                Map<String, ?> all = preferences.getAll();
                // Bare keys are purchase tokens that hold purchase JSON; the :result and :given
                // keys belong to those tokens.
                for (String token : all.keySet()) {
                    if (token.endsWith(":result") || token.endsWith(":given"))
                        continue;
                    
                    Object obj = all.get(token);
                    if (obj instanceof String) {
                        JSONObject json;
                        try {
                            json = new JSONObject((String) obj);
                        } catch (JSONException e) {
                            continue;
                        }
                        // Passing false skips the consumption call, so the result maps to 0 and
                        // leaves the stored result alone. The purchase is reported again only if
                        // its reward isn't marked given.
                        new PurchasedProductAndroid(json).ProcessPurchase(false);    
                    }
                    
                    Object result = all.get(token + ":result");
                    Object given = all.get(token + ":given");
                    
                    if (result instanceof Integer && given instanceof Boolean) {
                        // A token with a nonzero result (consumed or not owned) whose reward was
                        // given has nothing left to deliver.
                        if ((int)result != 0 && (boolean)given) {
                            // this one can be cleaned
                            toClean.add(token);
                        }
                    }
                }
                
                // Records are removed only after the scan has read every token's result and given
                // keys.
                for (String token : toClean) {
                    ClearPersisted(token);
                }
                
                // Reports the restored count once both the service pages and the stored tokens
                // have been processed.
                OnRestoreCompleted();
            }
        }).start();
    }
    
    @Override
    public void Release() {
        // Clearing the static makes a later onDestroy do nothing; the service is unbound only
        // while connected.
        instance = null;
        if (service != null) activity.unbindService(serviceConn);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes that RegisterForActivityResult didn't produce map to no handler and are
        // ignored.
        final int index = requestCode - REQUEST_CODE_BASE;
        
        ActivityResultHandler callback;
        synchronized (activityResultHandlers) {
            callback = activityResultHandlers.get(index);
            if (callback == null) return;
            
            // Removing the handler frees its slot for GetNextIndex, so each registration receives
            // one result.
            activityResultHandlers.remove(index);
        }
        
        callback.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy() {
        if (instance != null) instance.Release();
    }
    
    private interface ActivityResultHandler {
        
        public void onActivityResult(int requestCode, int resultCode, Intent data);
        
    }
    
    /**
     * Wraps one product-details JSON object and also serves as the result handler for its own buy
     * flow.
     */
    private final class ProductAndroid implements Product, ActivityResultHandler {
        
        private final JSONObject data;
        
        public ProductAndroid(JSONObject data) {
            this.data = data;
        }
        
        @Override
        public String Description() {
            return data.optString("description", "");
        }
        @Override
        public String Price() {
            return data.optString("price", "");
        }
        @Override
        public String Title() {
            return data.optString("title", "");
        }
        @Override
        public String Sku() {
            return data.optString("productId", "");
        }
        private String OriginalType() {
            return data.optString("type", "");
        }
        @Override
        public int Type() {
            // Maps the JSON type to a number: "subs" gives 16, "inapp" gives 1, and anything else
            // gives 0.
            switch (OriginalType()) {
            case "subs":
                return 16;
            case "inapp":
                return 1;
            default:
                return 0;
            }
        }
        
        @Override
        public boolean Purchase() {
            // Runs on a new thread and returns true at once; the outcome arrives later through the
            // On* callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bundle buyBundle;
                    try {
                        buyBundle = service.getBuyIntent(3, activity.getPackageName(), Sku(), OriginalType(), "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                    } catch (RemoteException e1) {
                        OnError("Couldn't get buy intent!");
                        return;
                    }
                     
                    int response = buyBundle.getInt("RESPONSE_CODE");
                    switch (response) {
                    // Code 7 means the item is already owned, so a restore runs and processes the
                    // owned purchase.
                    case 7:
                        GetPurchasedProducts();
                        break;
                    case 0:
                        PendingIntent pendingIntent = (PendingIntent) buyBundle.getParcelable("BUY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // The slot is registered just before launch so onActivityResult
                                // can route the result back to this product.
                                int index = RegisterForActivityResult(ProductAndroid.this);
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), index, new Intent(), 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                OnError("Couldn't send buy intent!");
                            }
                        } else {
                            OnError("Couldn't get buy intent!");
                        }
                        break;
                    case 1:
                        OnCanceled();
                        break;
                    default:
                        // Any other code is clamped into errorMessages.
                        response = Math.min(Math.max(response, 0), errorMessages.length - 1);
                        OnError(errorMessages[response]);
                        break;
                    }
                }
            }).start();
            return true;
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Result codes other than OK and CANCELED produce no callback.
                    if (resultCode != Activity.RESULT_OK) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            OnCanceled();
                        }
                    } else {
                        // A missing RESPONSE_CODE extra counts as 0, which means success.
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        switch (responseCode) {
                        case 0:
                            String jsonString = data.getStringExtra("INAPP_PURCHASE_DATA");
                            JSONObject json;
                            try {
                                json = new JSONObject(jsonString);
                            } catch (JSONException e) {
                                // Purchase data that can't be parsed is reported with the parser's
                                // message.
                                OnError(e.getMessage());
                                return;
                            }
                            new PurchasedProductAndroid(json).ProcessPurchase(true);
                            break;
                        case 1:
                            OnCanceled();
                            break;
                        default:
                            responseCode = Math.min(Math.max(responseCode, 0), 9);
                            OnError(errorMessages[responseCode]);
                            break;
                        }
                    }
                }
            }).start();
        }
        
    }
    
    /**
     * Wraps one purchase JSON object; its purchaseToken is the key for every stored record of that
     * purchase.
     */
    private final class PurchasedProductAndroid implements PurchasedProduct {
        
        private final JSONObject data;
        
        PurchasedProductAndroid(JSONObject data) {
            this.data = data;
        }
        
        @Override
        public String Id() {
            return data.optString("orderId", "");
        }
        @Override
        public Product Product() {
            // Returns null when GetProducts didn't load this SKU's details.
            return products.get(Sku());
        }
        @Override
        public void Finish() {
            // Marks the reward given, but only for SKUs flagged to consume. Once given, the record
            // can be cleared after a restore.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String sku = Sku();
                    if (skus.get(sku)) PersistCompletion();
                }
            }).start();
        }
        
        public String Sku() {
            return data.optString("productId", "");
        }
        public String Token() {
            return data.optString("purchaseToken", "");
        }
        
        public void PersistPurchase() {
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".InApps", Context.MODE_PRIVATE);
            // Locks on the preferences object, which the platform returns as one shared instance
            // per name, so the check and the write don't interleave with the other Persist
            // methods.
            synchronized (preferences) {
                String token = Token();
                // Writes the JSON only when the token has no entry yet, so an existing record is
                // never overwritten.
                if (!preferences.contains(token)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(token, data.toString());
                    editor.commit();
                }
            }
        }
        
        public boolean PersistConsumption(int result) {
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".InApps", Context.MODE_PRIVATE);
            synchronized (preferences) {
                String token = Token();
                SharedPreferences.Editor editor = null;
                // A nonzero result is recorded only if none is stored yet, so a later 0 from a
                // restore never erases a recorded outcome.
                if (preferences.getInt(token + ":result", 0) == 0 && result != 0) {
                    if (editor == null) editor = preferences.edit();
                    editor.putInt(token + ":result", result);
                }
                if (!preferences.contains(token)) {
                    if (editor == null) editor = preferences.edit();
                    editor.putString(token, data.toString());
                }
                
                if (editor != null) editor.commit();
                
                // True means report the purchase; the answer is false when the service said not
                // owned or when the reward is already marked given. Example: a first consume gives
                // 1 with given unset, so true; a later restore gives 0 with given set, so false.
                return result != 2 && !preferences.getBoolean(token + ":given", false);
            }
        }
        
        public void PersistCompletion() {
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".InApps", Context.MODE_PRIVATE);
            synchronized (preferences) {
                String token = Token();
                // Marking the same token given a second time fails this assertion.
                Assert.assertFalse("Points given twice?", preferences.getBoolean(token + ":given", false));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(token + ":given", true);
                editor.commit();
            }
        }
        
        public void ProcessPurchase(boolean consume) {
            String sku = Sku();
            // Purchases of SKUs missing from the GetProducts map are ignored; skus must already be
            // set.
            if (!skus.containsKey(sku)) return;
            
            String token = Token();
            
            int result = -1;
            if (consume) {
                // Persisting before consuming keeps the purchase JSON stored locally after the
                // service consumes it, so the restore scan can still find it.
                PersistPurchase();
                // Only SKUs flagged true are consumed; all others keep result -1.
                if (skus.get(sku)) {
                    try {
                        result = service.consumePurchase(3, activity.getPackageName(), token);
                    } catch (RemoteException e) {
                        OnError(e.getMessage());
                        return;
                    }
                }
            }
            
            // 1 = consumed, 2 = not owned, 0 = no result
            result = result == 0 ? 1 :
                     result == 8 ? 2 :
                     0;
            
            // A service code of 0 became 1 and 8 became 2; a -1 from a skipped consumption, or any
            // other code, became 0. OnPurchased also increments the restore count.
            if (PersistConsumption(result)) OnPurchased(this);
        }
    }
    
}
