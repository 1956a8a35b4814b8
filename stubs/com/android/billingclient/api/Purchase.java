/* Stand-in for the Play Billing library's Purchase (see BillingClient): an owned product. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    /**
     * The library builds a Purchase from its purchase JSON and signature, but this stub takes sku,
     * state and token directly.
     */
    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
