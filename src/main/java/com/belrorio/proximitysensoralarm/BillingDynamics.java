package com.belrorio.proximitysensoralarm;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * This interface should be Implemented by any activity
 * that uses the Google Play Billing client: connection, product and
 * purchase queries, the purchase flow and its consume or acknowledge steps.
 */
public interface BillingDynamics
{
    public void initBillingClient();

    public void startBillingConnection(Runnable executeOnSuccess);

    public void executeBillingRequest(Runnable executeOnSuccess);

    public void getBillingProducts();

    public void querySkuDetailsAsync(String itemType, List<String> skuList);

    public void queryPurchases(String itemType);

    public void initiatePurchaseFlow(String productId);

    public void handlePurchase(Purchase purchase);

    public void consumePurchase(String purchaseToken);

    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    public void endBillingConnection();

}
