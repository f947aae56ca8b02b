package za.co.lannelor.billing;

import android.content.Context;

import billing.BillingServiceStandIn;

/**
 * Test code only: the billing stand-in set to answer paid (owned SKUs, listings with prices, buys
 * that complete). Purchases carry no signature, so a buy fails the app's signature check.
 */
public class PaidBillingService extends BillingServiceStandIn {

    public PaidBillingService(Context context) {
        super(context);
    }

    static String purchase(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    public PaidBillingService own(String sku) {
        owned.put(purchase(sku), "");
        return this;
    }

    public PaidBillingService sell(String sku) {
        buys.put(sku, new String[]{purchase(sku), ""});
        return this;
    }

    public PaidBillingService list(String sku, String price, long micros) {
        listings.put(sku, "{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price
                + "\",\"price_currency_code\":\"ZAR\",\"price_amount_micros\":" + micros + "}");
        return this;
    }
}
