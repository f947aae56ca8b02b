/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService the anjlab library binds to),
 * not the real thing. It answers unpaid: billing supported, nothing owned, no listing details, and a buy
 * screen that hands back no purchase. Only test code may make it answer paid, by filling the protected
 * maps from a subclass that lives among the tests.
 */
package billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    /** Request code BillingProcessor starts the buy screen with (its PURCHASE_FLOW_REQUEST_CODE). */
    public static final int BUY_REQUEST_CODE = 32459;
    public static final String BUY_ACTION = "billing.BillingServiceStandIn.BUY";

    /** Owned products: purchase data (INAPP_PURCHASE_DATA JSON) -> its signature. Unpaid: empty. */
    protected final Map<String, String> owned = new LinkedHashMap<>();
    /** Listing details: SKU -> SKU details JSON (productId, price, price_currency_code, ...). Unpaid: empty. */
    protected final Map<String, String> listings = new HashMap<>();
    /** Buys that complete: SKU -> {purchase data, signature}. Unpaid: empty, every buy ends without a purchase. */
    protected final Map<String, String[]> buys = new HashMap<>();

    private final Context context;
    private String lastBuySku;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** The intent BillingProcessor binds with (action and package of Google Play's billing service). */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList(Constants.PRODUCTS_LIST);
        if (Constants.PRODUCT_TYPE_MANAGED.equals(type) && skus != null)
            for (String sku : skus)
                if (listings.containsKey(sku))
                    details.add(listings.get(sku));
        Bundle answer = ok();
        answer.putStringArrayList(Constants.DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        lastBuySku = sku;
        Bundle answer = ok();
        answer.putParcelable(Constants.BUY_INTENT, PendingIntent.getActivity(context, 0,
                new Intent(BUY_ACTION).setPackage("com.android.vending"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** Result code the buy screen hands back for the last buy: cancelled unless a test made that buy complete. */
    public int buyResultCode() {
        return buys.containsKey(lastBuySku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** Result data the buy screen hands back for the last buy: RESPONSE_CODE "user cancelled" and no purchase data,
     *  unless a test made that buy complete. */
    public Intent buyResultData() {
        String[] buy = buys.get(lastBuySku);
        if (buy == null)
            return new Intent().putExtra(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_USER_CANCELED);
        return new Intent().putExtra(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_OK)
                .putExtra(Constants.INAPP_PURCHASE_DATA, buy[0]).putExtra(Constants.RESPONSE_INAPP_SIGNATURE, buy[1]);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        boolean managed = Constants.PRODUCT_TYPE_MANAGED.equals(type);
        Bundle answer = ok();
        answer.putStringArrayList(Constants.INAPP_PURCHASE_DATA_LIST,
                managed ? new ArrayList<String>(owned.keySet()) : new ArrayList<String>());
        answer.putStringArrayList(Constants.INAPP_DATA_SIGNATURE_LIST,
                managed ? new ArrayList<String>(owned.values()) : new ArrayList<String>());
        return answer;
    }

    // The library asks for the rest only to consume, for subscriptions or with extra parameters; this app does none.

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return unavailable();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        return unavailable();
    }

    private static Bundle ok() {
        Bundle answer = new Bundle();
        answer.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_OK);
        return answer;
    }

    private static Bundle unavailable() {
        Bundle answer = new Bundle();
        answer.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return answer;
    }
}
