/*
 * Billing facade whose methods do no billing work. Only queryProductDetails answers, with an empty
 * list passed to its callback at once; init, launchPurchase, queryOrphanPurchases and destroy have
 * empty bodies. The nested types carry product and purchase data between callers and a
 * ServerFulfillment.
 */
package com.mu.online;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Fachada de billing — VARIANTE SIDELOAD: sin SDK de billing. Estas APIs se
 * conservan para que el resto del código no se bifurque, pero no hacen nada
 * real.
 */
final class MuBilling {

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private MuBilling() {}

    static final class ProductInfo {
        final String productId;
        final String title;
        final String formattedPrice;
        final long priceAmountMicros;
        final String priceCurrencyCode;

        ProductInfo(String productId, String title, String formattedPrice,
                    long priceAmountMicros, String priceCurrencyCode) {
            this.productId = productId;
            this.title = title;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    interface ProductDetailsCallback {
        void onResult(List<ProductInfo> skus);
    }

    static final class PurchaseInfo {
        final String productId;
        final String purchaseToken;
        final String orderId;

        PurchaseInfo(String productId, String purchaseToken, String orderId) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.orderId = orderId;
        }
    }

    interface PurchaseUpdateListener {
        void onPurchasePending(PurchaseInfo purchase);
        void onPurchaseFulfilled(PurchaseInfo purchase);
        void onPurchaseFailed(int resultCode, String debugMessage);
        void onPurchaseCanceled();
    }

    interface ServerFulfillment {
        void fulfill(PurchaseInfo purchase, FulfillmentCallback callback);
    }

    interface FulfillmentCallback {
        void onFulfilled();
        void onRejected(String reason);
    }

    static void queryProductDetails(Context ctx, List<String> ids,
                                    final ProductDetailsCallback callback) {
        // The callback runs at once on the caller's thread with a new empty list, so callers get
        // "no products" without waiting. The ctx and ids arguments are ignored.
        callback.onResult(new ArrayList<>());
    }

    /**
     * The body is empty, so serverFulfillment and uiListener are not kept and this class never
     * calls any PurchaseUpdateListener method.
     */
    static void init(Context ctx,
                     ServerFulfillment serverFulfillment,
                     PurchaseUpdateListener uiListener) {
    }

    /**
     * No purchase flow starts here, and no listener is told anything.
     */
    static void launchPurchase(Activity activity, String productId) {}

    static void queryOrphanPurchases() {}

    static void destroy() {}
}
