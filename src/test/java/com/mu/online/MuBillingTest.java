/*
 * Checks that the sideload build offers no products and that fulfilling any purchase through
 * HttpServerFulfillment is rejected with a fixed reason.
 */
package com.mu.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MuBillingTest {

    @Test
    public void sideloadHasNoProductsAndRejectsEveryPurchase() {
        List<MuBilling.ProductInfo> products = new ArrayList<>();
        MuBilling.queryProductDetails(null, Collections.singletonList("zen_1000"), products::addAll);
        assertTrue(products.isEmpty());

        List<String> outcome = new ArrayList<>();
        // The server URL is loopback port 1 and the player id is fixed; the expected reason is the
        // sideload one, not a network failure.
        new HttpServerFulfillment(() -> "http://127.0.0.1:1", () -> "player").fulfill(
            new MuBilling.PurchaseInfo("zen_1000", "token", "order-1"),
            new MuBilling.FulfillmentCallback() {
                @Override public void onFulfilled() { outcome.add("fulfilled"); }
                @Override public void onRejected(String reason) { outcome.add(reason); }
            });
        assertEquals(Collections.singletonList("sideload no tiene Billing"), outcome);
    }
}
