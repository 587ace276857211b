/*
 * Picks one platform billing backend, holds it, and passes the backend's results to native code.
 * Create loads a subclass by reflection and stores it as the process-wide instance that Instance
 * returns. Subclasses call the protected On* methods from any thread. Each of those methods wraps
 * the matching native call in a Runnable and hands it to GameLoop.RunOnNextTick instead of calling
 * it directly. OnPurchased and OnRestoreCompleted share a count of purchases delivered since a
 * subclass last reset it.
 */
package com.seldera.gear;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import junit.framework.Assert;

public abstract class Billing {
    
    public static final int GOOGLE = 0,
                            AMAZON = 1;
    private static Billing instance = null;
    
    private boolean restoreStarted = false,
                    purchaseStarted = false;
    /**
     * Counts OnPurchased calls; a subclass resets it before a restore, and OnRestoreCompleted
     * reports it.
     */
    int restored = 0;
    
    /**
     * The type indexes the suffix array, so GOOGLE (0) loads BillingAndroid. A type outside 0..1
     * throws ArrayIndexOutOfBoundsException, and a second call fails the assertion because
     * instance is already set.
     */
    public static Billing Create(int type) {
        Assert.assertNull("Already created!", instance);
        
        String[] classNames = {"Android", "Amazon"};
        try {
            Class<?> c = Class.forName("com.seldera.gear.Billing" + classNames[type]);
            Object o = c.getConstructor().newInstance();
            
            if (o instanceof Billing) instance = (Billing)o;
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {}
        
        // Any reflective failure, or a loaded class that isn't a Billing, leaves instance null, so
        // the caller gets null rather than an exception.
        return instance;
    }
    public static Billing Instance() {
        return instance;
    }
    
    /**
     * The bodies come from native code; they are called only from the Runnables queued below.
     */
    private native void nativeOnCanceled();
    private native void nativeOnError(String message);
    private native void nativeOnProductsUpdated(Product[] products);
    private native void nativeOnPurchased(PurchasedProduct product);
    private native void nativeOnPurchasedProductsUpdated(PurchasedProduct[] products);
    private native void nativeOnReady();
    private native void nativeOnRestoreCompleted(int purchased);
    
    /**
     * Each backend supplies product data and a way to start a purchase.
     */
    public static interface Product {
        
        public String Description();
        public String Price();
        public String Sku();
        public String Title();
        int Type();
        
        public boolean Purchase();
        
    }
    
    public static interface PurchasedProduct {
        
        public String Id();
        public Product Product();
        
        public void Finish();
        
    }
    
    protected void OnCanceled() {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnCanceled();
            }
        });
    }
    protected void OnError(String message) {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnError(message);
            }
        });
    }
    protected void OnProductsUpdated(Product[] products) {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnProductsUpdated(products);
            }
        });
    }
    protected void OnPurchased(final PurchasedProduct product) {
        // Counted at the moment the subclass reports the purchase, not when the queued Runnable
        // later runs.
        restored++;
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchased(product);
            }
        });
    }
    protected void OnPurchasedProductsUpdated(PurchasedProduct[] products) {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchasedProductsUpdated(products);
            }
        });
    }
    protected void OnReady() {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnReady();
            }
        });
    }
    protected void OnRestoreCompleted() {
        // Copied now so the number sent is the count at completion. Example: a restore delivers
        // three purchases and completes, then a fourth arrives before the tick; native code still
        // receives 3.
        final int finalRestored = restored;
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnRestoreCompleted(finalRestored);
            }
        });
    }
    
    /**
     * These lifecycle hooks do nothing by default; a subclass overrides the ones it needs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onCreate(Bundle savedInstanceState) {}
    public void onDestroy() {}
    public void onPause() {}
    public void onResume() {}
    
    /**
     * Returns null unless a subclass overrides it with its service handle.
     */
    public Object GetInAppBillingService() {return null;}
    
    public abstract void GetProducts(Map<String, Boolean> skus);
    
    public abstract void GetPurchasedProducts();

    public abstract void Release();

    
}
