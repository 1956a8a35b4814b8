/*
 * Shows the price of a single donation product and lets the user buy it through the Play Billing
 * client. onCreate builds the client and connects, and once setup reports OK the product details
 * are queried, cached in mSkuDetailsList, and the price is written into tDonate. A tap on vDonate
 * starts the purchase flow from those cached details. Each completed purchase arrives in
 * onPurchasesUpdated, which consumes it and thanks the user. Every billing call goes through
 * executeBillingRequest, which first reconnects when the shared connected flag is false, and
 * onDestroy ends the connection.
 */
package com.belrorio.proximitysensoralarm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * The DonateActivity allows the user to donate.
 */
public class DonateActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics
{
    public static final String TAG = "DonateActivity";


    private Activity activity;
    String donateMessage;

    //In-Apps
    private BillingClient mBillingClient;
    /**
     * Filled only by a successful details query; initiatePurchaseFlow treats null or empty as
     * being offline and closes the screen.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * True only between a setup result of OK and a disconnection callback; executeBillingRequest
     * reads it to decide whether to reconnect before running a request.
     */
    private boolean mIsBillingServiceConnected;

    //Views
    View vDonate;

    //TextViews
    TextView tDonate;

    //Android resources
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //No title on screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set the content
        setContentView(R.layout.activity_donate);

        this.activity = this;

        //Initialize the resources
        this.res = getResources();

        //init the views
        initViews();

        //Get the intent data
        Intent intent = getIntent();

        // The DONATE_MESSAGE extra is read only when both the intent and its extras exist;
        // otherwise donateMessage stays null.
        if(intent != null)
        {
            Bundle intentData = intent.getExtras();

            if(intentData != null)
            {
                this.donateMessage = intentData.getString("DONATE_MESSAGE");
            }
        }

        //Initialize the billing client
        initBillingClient();
    }

    @Override
    public void initBillingClient()
    {
        // This activity is registered as the purchases listener, so every purchase result comes
        // back to onPurchasesUpdated. Pending purchases are enabled on the builder, but
        // handlePurchase acts only on the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(this.activity).enablePendingPurchases().setListener(this).build();

        // The product query runs only after setup succeeds, so tDonate shows a price only once the
        // client has connected.
        startBillingConnection(new Runnable() {
            @Override
            public void run()
            {
                Log.d(TAG, "Setup successful. Querying inventory.");

                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess)
    {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // Any code other than OK leaves the flag as it was and drops executeOnSuccess, so
                // a request queued through executeBillingRequest is neither run nor retried.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null)
                    {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Clearing the flag makes the next executeBillingRequest start a new connection
                // instead of using the lost one.
                mIsBillingServiceConnected = false;
            }


        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable)
    {
        // Example: after a disconnection the flag is false, so a consume request is handed to
        // startBillingConnection and runs only when the new setup returns OK.
        if (mIsBillingServiceConnected)
        {
            runnable.run();
        }

        else
        {
            startBillingConnection(runnable);
        }
    }

    /**
     * Requests details for the donation SKU only; the test SKU checked in the response loop is not
     * part of this request.
     */
    @Override
    public void getBillingProducts()
    {
        //Get all in-app products
        List<String> skuList = new ArrayList<>();

        //Fill the product list
        skuList.add(Constants.ITEM_SKU_DONATE);

        //Now query for the details using the Google Play API
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList)
    {
        executeBillingRequest(new Runnable() {
            @Override
            public void run()
            {

                SkuDetailsParams.Builder parameters = SkuDetailsParams.newBuilder();
                parameters.setSkusList(skuList).setType(itemType);

                // The callback replaces the cached list and writes the donate price into tDonate.
                // A non-OK code or a null list leaves the previous list and text unchanged.
                mBillingClient.querySkuDetailsAsync(parameters.build(),new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                    {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                        {
                            mSkuDetailsList = skuDetailsList;

                            //Load the sku names and prices
                            for (SkuDetails item : skuDetailsList)
                            {
                                String sku = item.getSku();
                                String price = item.getPrice();

                                if(Constants.ITEM_SKU_DONATE.equals(sku))
                                {
                                    tDonate.setText(price);
                                }

                                else if(Constants.ITEM_SKU_TEST.equals(sku))
                                {
                                    //The test product needs no handling
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Works only from cached details: if the details query has not succeeded yet, the user gets
     * the not_online message and the activity finishes instead of waiting for a connection.
     */
    @Override
    public void initiatePurchaseFlow(final String sku)
    {
        //If there are no details the finish the activity - purchases are not allowed
        if(this.mSkuDetailsList == null || this.mSkuDetailsList.isEmpty())
        {
            Globals.showToastMessage(res.getString(R.string.not_online), this.activity);

            finish();

            return;
        }

        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                SkuDetails skuDetails = null;

                // Linear search of the cached list for the requested SKU; the first match is used.
                for(SkuDetails details : mSkuDetailsList)
                {
                    if(sku.equals(details.getSku()))
                    {
                        skuDetails = details;
                        break;
                    }
                }

                BillingFlowParams parameters = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                // The purchase outcome is not taken from this call; it arrives later through
                // onPurchasesUpdated.
                mBillingClient.launchBillingFlow(activity, parameters).getResponseCode();
            }
        });
    }

    @Override
    public void handlePurchase(Purchase purchase)
    {
        // Purchases in any other state, such as pending, are neither consumed nor thanked here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Consuming the token lets the same donation product be bought again. The thank-you
            // message is shown right away, without waiting for the consume to finish.
            consumePurchase(purchase.getPurchaseToken());

            Globals.showToastMessage(res.getString(R.string.inapp_thanks), this.activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken)
    {
        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {

                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

                // The consume result is ignored, so a failed consume is neither reported nor
                // retried.
                ConsumeResponseListener listener = new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                    {
                        //Nothing to do on consuming
                    }
                };

                mBillingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener)
    {
        //NOT USED
    }

    @Override
    public void queryPurchases(String skuType)
    {
        //NOT USED
    }

    /**
     * The client is ended and nulled also while its connection is still being set up.
     */
    @Override
    public void endBillingConnection()
    {
        //End Google Play connection
        if (mBillingClient != null)
        {
            // Reached from onDestroy through releaseResources. The null check makes a second call
            // do nothing.
            mBillingClient.endConnection();

            mBillingClient = null;
        }
    }

    @Override
    /**
     * handles the purchase updated event. This method will consume purchased in-apps
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Cancellations, errors and a null list fall through without any message to the user.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            //NOTE: If we are buying multiple items this will run as many times as necessary for each event
            for (Purchase purchase : purchases)
            {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                // Each purchase in the batch is handled separately, so a batch of several
                // purchases triggers one consume and one thank-you per purchase.
                handlePurchase(purchase);
            }
        }
    }

    /**
     Initialize all views
     */
    private void initViews()
    {
        //Set the onClickListener(s)

        vDonate = findViewById(R.id.vDonate);
        vDonate.setOnClickListener(this);

        //TextViews
        tDonate = findViewById(R.id.tDonate);
    }

    @Override
    protected void onDestroy()
    {
        // The billing connection is ended after the activity's own teardown, and no later callback
        // can reach a live client through this activity.
        super.onDestroy();

        //Release resources
        releaseResources();
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.vDonate)
        {
            initiatePurchaseFlow(Constants.ITEM_SKU_DONATE);
        }
    }

    @Override
    public void releaseResources()
    {
        endBillingConnection();
    }

}
