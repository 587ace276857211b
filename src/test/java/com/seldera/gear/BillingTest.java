/*
 * Runs the Google billing path of Billing with a store object held by Device, from creation and
 * the product list through buying, consuming, persisting and restoring. Each test clears the
 * Billing singleton by reflection before and after, starts the activity, and reads the package
 * name plus .InApps preferences, where each purchase is stored under its token with token:result
 * and token:given beside it. Buy follows the app's flow: Purchase starts an intent sender on the
 * activity, the test takes the started intent, lets the store answer it and passes the answer to
 * onActivityResult. Engine callbacks are awaited as printed lines.
 */
package com.seldera.gear;

import static com.obvovel.ChinaWall2.Device.Await;
import static com.obvovel.ChinaWall2.Device.Output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.StoreStandIn;
import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    ActivityController<MainActivity> game;
    Billing billing;
    SharedPreferences persisted;

    /** The one paid answer: the buyer pays and the store owns the new purchase. */
    static class PaidStore extends StoreStandIn {
        /**
         * Counts answers, so the first order is order.1 and its token is token.<sku>.1; the tests
         * rely on these exact names.
         */
        int orders = 0;

        PaidStore() throws Exception {
            super(RuntimeEnvironment.getApplication(), Device.CATALOGUE);
        }

        @Override
        public synchronized Intent Answer(Intent purchase) throws JSONException {
            orders++;
            String sku = purchase.getStringExtra("sku");
            JSONObject data = new JSONObject().put("orderId", "order." + orders)
                .put("packageName", purchase.getStringExtra("packageName")).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", purchase.getStringExtra("developerPayload"))
                .put("purchaseToken", "token." + sku + "." + orders);
            // Keeping the purchase in owned lets a later restore find it.
            owned.put(data.getString("purchaseToken"), data.toString());
            // Buy reads resultCode and passes it to onActivityResult. RESPONSE_CODE 0 and
            // INAPP_PURCHASE_DATA are the extras the billing code gets back.
            return new Intent().putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data.toString());
        }
    }

    /** Each test is a new process: no Billing created yet. */
    static void ForgetBilling() throws Exception {
        // The singleton lives in a static field. Clearing it makes the next Create build a new
        // Billing instead of returning one from an earlier test.
        Field instance = Billing.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        ForgetBilling();
        game = Device.Start(0x20000);
        // Must match the file the billing code writes purchases to, or the persistence checks
        // below see an empty map.
        persisted = game.get().getSharedPreferences(game.get().getPackageName() + ".InApps", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        game.pause().stop().destroy();
        ForgetBilling();
    }

    /** As the engine does: create, wait for ready, ask for the products (gold100 consumable, noads not). */
    void Ready() throws Exception {
        billing = Billing.Create(Billing.GOOGLE);
        Await("engine: billing ready");
        Map<String, Boolean> skus = new HashMap<>();
        skus.put("gold100", true);
        skus.put("noads", false);
        billing.GetProducts(skus);
    }

    Billing.Product Product(String sku) throws Exception {
        // products is private to BillingAndroid and is read by reflection to look up a product by
        // SKU.
        Field products = BillingAndroid.class.getDeclaredField("products");
        products.setAccessible(true);
        return ((Map<String, Billing.Product>) products.get(billing)).get(sku);
    }

    /** A BillingAndroid product or purchase made from its JSON, as the billing code makes them. */
    Object Inner(String name, String json) throws Exception {
        // An inner class's constructor takes the outer BillingAndroid as its first argument, so
        // billing is passed before the JSON.
        Constructor<?> inner = Class.forName("com.seldera.gear.BillingAndroid$" + name).getDeclaredConstructor(BillingAndroid.class, JSONObject.class);
        inner.setAccessible(true);
        return inner.newInstance(billing, new JSONObject(json));
    }

    /** Buys through the store's purchase screen; the store answers, the activity gets the result. */
    void Buy(Billing.Product product) throws Exception {
        ShadowActivity activity = shadowOf((Activity) game.get());
        product.Purchase();
        // Polls up to 400 times at 5 ms, about two seconds, until the activity records the intent
        // sender request. Its request code has to go back with the result.
        for (int i = 0; i < 400 && activity.getLastIntentSenderRequest() == null; i++) Thread.sleep(5);
        int requestCode = activity.getLastIntentSenderRequest().requestCode;
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Device.store is the store in use, which is the PaidStore when a test registered one.
        Intent answer = Device.store.Answer(buy);
        ((GearActivity) game.get()).onActivityResult(requestCode, answer.getIntExtra("resultCode", 0), answer);
    }

    @Test
    public void productsReachTheEngineAndAnUnpaidPurchaseIsCanceled() throws Exception {
        Ready();
        // products 2 means both SKUs came back; the rest of that output line must name each of
        // them.
        Await("engine: products 2 [");
        String products = Output().substring(Output().indexOf("engine: products 2 [")).split("\n")[0];
        assertTrue(products.contains("gold100") && products.contains("noads"));
        // The price and type come from the store's catalogue: gold100 must be $0.99 with type 1.
        assertEquals("$0.99", Product("gold100").Price());
        assertEquals(1, Product("gold100").Type());
        // No PaidStore is registered, so the store's answer must lead to canceled with nothing
        // persisted.
        Buy(Product("gold100"));
        Await("engine: canceled");
        assertTrue(persisted.getAll().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedPersistedAndFinished() throws Exception {
        // Registered before Ready so that this billing buys through the paying store.
        Device.Register(new PaidStore());
        Ready();
        Buy(Product("gold100"));
        Await("engine: purchased order.1");
        String token = "token.gold100.1";
        // A paid consumable leaves its purchase JSON under the token and 1 under token:result.
        assertEquals(1, persisted.getInt(token + ":result", 0));
        assertEquals("gold100", new JSONObject(persisted.getString(token, "")).getString("productId"));
        Billing.PurchasedProduct product = (Billing.PurchasedProduct) Inner("PurchasedProductAndroid", persisted.getString(token, ""));
        assertEquals("order.1", product.Id());
        // Finish sets token:given asynchronously, so the check polls up to 200 times at 5 ms.
        product.Finish();
        for (int i = 0; i < 200 && !persisted.getBoolean(token + ":given", false); i++) Thread.sleep(5);
        assertTrue(persisted.getBoolean(token + ":given", false));
        billing.GetPurchasedProducts();
        // Once given, the purchase is no longer restored and its persisted entry must be gone.
        Await("engine: restored 0");
        assertFalse(persisted.contains(token));
    }

    @Test
    public void restoreReportsOwnedAndPersistedPurchases() throws Exception {
        Device.Register(new PaidStore());
        Ready();
        Buy(Product("noads"));
        Await("engine: purchased order.1");
        billing.GetPurchasedProducts();
        // One noads purchase must report restored 2, which the test name ties to the store's owned
        // purchase and the persisted one; noads is not consumed, so its entry stays.
        Await("engine: restored 2");
        assertTrue(persisted.contains("token.noads.1"));
        Product("noads").Purchase();
        // Buying the owned noads again must produce another restored 2 instead of a new order.
        // Splitting with limit -1 gives 3 parts for exactly two occurrences.
        for (int i = 0; i < 400 && Output().split("engine: restored 2").length < 3; i++) Thread.sleep(5);
        assertEquals(3, Output().split("engine: restored 2", -1).length);
    }

    @Test
    public void storeErrorsGiveTheirMessages() throws Exception {
        // Create with AMAZON must return null.
        assertNull(Billing.Create(Billing.AMAZON));
        Ready();
        ((Billing.Product) Inner("ProductAndroid", "{\"productId\":\"gold9000\"}")).Purchase();
        Await("engine: error Product doesn't exist");
        // Destroying the activity must unbind the billing service. A new activity is started
        // because tearDown destroys game again.
        game.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        game = Device.Start(0x20000);
    }
}
