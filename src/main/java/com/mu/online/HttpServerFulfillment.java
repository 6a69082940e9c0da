package com.mu.online;

/**
 * Fulfillment de la variante SIDELOAD: no hay facturación, así que toda
 * compra se rechaza.
 */
final class HttpServerFulfillment implements MuBilling.ServerFulfillment {

    interface BaseUrlProvider {
        String currentBaseUrl();
    }

    interface AccountProvider {
        String currentAccount();
    }

    /**
     * Both providers are accepted and dropped. Nothing reads them, so fulfill never depends on a
     * base URL or an account.
     */
    HttpServerFulfillment(BaseUrlProvider baseUrl, AccountProvider account) {
    }

    @Override
    public void fulfill(MuBilling.PurchaseInfo purchase,
            MuBilling.FulfillmentCallback callback) {
        // Sideload nunca acredita compras.
        callback.onRejected("sideload no tiene Billing");
    }
}
