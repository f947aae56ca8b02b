/*
 * Keeps the app's local purchase data in line with Google Play in-app billing, running on the
 * IntentService worker thread. Boolean extras on each intent choose up to three jobs: recording
 * one completed purchase as an entitlement, restoring entitlements from the products the store
 * reports as owned, and storing current store prices in the GoogleProducts table. The restore and
 * price jobs only create a BillingProcessor. Their real work runs in inner handler classes once
 * billing reports it is initialized, and those handlers reach the processor through this service's
 * fields. Jobs report completion with a local broadcast whose action names the job.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.BillingUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.SerializedTransactionDetails;

public class PurchaseSyncService extends IntentService {

    private static final String    TAG                         = LogUtils.makeLogTag(PurchaseSyncService.class);
    /**
     * Broadcast actions sent through LocalBroadcastManager when a purchase has been recorded, a
     * restore has finished, or prices have been stored.
     */
    public static final  String    PURCHASE_PROCESS_COMPLETE   = "za.co.lannelor.sundayindependent.purchase.process.complete";
    public static final  String    RESTORE_PURCHASES_COMPLETE  = "za.co.lannelor.sundayindependent.purchase.sync.complete";
    public static final  String    SYNC_PRICES_COMPLETE        = "za.co.lannelor.sundayindependent.prices.sync.complete";
    /**
     * Keys of boolean intent extras. Any combination may be set on one intent, and executeSync
     * runs the chosen jobs in the order purchase, restore, prices.
     */
    public static final  String    FLAG_PROCESS_PURCHASE       = "flag_process_purchase";
    public static final  String    FLAG_RESTORE_PURCHASES      = "flag_restore_purchases";
    public static final  String    FLAG_SYNC_PRICES            = "flag_sync_prices";
    /**
     * Key of the int extra holding the local product id, and key of the Serializable extra holding
     * the SerializedTransactionDetails of a purchase.
     */
    public static final  String    FLAG_PRODUCT_ID             = "product_id";
    public static final  String    FLAG_TRANSACTION            = "transaction";
    /**
     * Kept in fields rather than locals because the handler callbacks use the same processor to
     * query the store and to release it when they finish.
     */
    public BillingProcessor        restorePurchaseBillingProcessor;
    public BillingProcessor        syncPricesBillingProcessor;


    public PurchaseSyncService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Holds this service's lock for the whole run of executeSync.
        synchronized (this) {
            executeSync(intent);
        }
    }

    @WorkerThread
    protected void executeSync(Intent intent)
    {
        // Extras missing from the intent default to false, so an intent without flags does
        // nothing.
        boolean processPurchase  = intent.getBooleanExtra(FLAG_PROCESS_PURCHASE, false);
        boolean restorePurchaces = intent.getBooleanExtra(FLAG_RESTORE_PURCHASES, false);
        boolean syncPrices       = intent.getBooleanExtra(FLAG_SYNC_PRICES, false);

        // Outside store mode no job runs, whatever flags are set; only an error is logged.
        if(LannelorApplication.isStoreMode()) {
            if (processPurchase)
                executeProcessPurchase(intent);

            if (restorePurchaces)
                executeRestorePurchases();

            if (syncPrices)
                executeSyncPrices();

        }else{
            Log.e(TAG, "Cannot run purchase sync service in none store mode.");
        }
    }

    @WorkerThread
    private void executeSyncPrices()
    {
        Context context                  = LannelorApplication.instance().getApplicationContext();
        // Only starts the billing connection. Pricing work continues in
        // SyncPricesBillingHandler.onBillingInitialized, which uses and finally releases the
        // processor stored in the field.
        SyncPricesBillingHandler billingHandler = new SyncPricesBillingHandler(this);
        syncPricesBillingProcessor = new BillingProcessor(context, context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY), billingHandler);
    }

    /**
     * Supplies logging-only handling for the purchase, history-restored and error callbacks, so
     * each concrete handler has to provide just onBillingInitialized.
     */
    private abstract class BillingSyncHandler implements BillingProcessor.IBillingHandler {

        @Override
        public void onPurchaseHistoryRestored() {
            Log.v(TAG,"onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            // Billing errors are only logged; no completion broadcast is sent from here.
            Log.e(TAG, "Billing Error :" + errorCode, error);
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            Log.v(TAG,"onProductPurchased :" + productId);
        }

    }

    private class SyncPricesBillingHandler extends BillingSyncHandler{
        public Service service;

        SyncPricesBillingHandler(Service service)
        {
            this.service = service;
        }

        /**
         * Fetches store listings for every product id from BillingUtils and writes one
         * GoogleProducts row per listing. It then broadcasts SYNC_PRICES_COMPLETE and releases the
         * processor. The broadcast is sent even when fetching or writing failed.
         */
        @Override
        public void onBillingInitialized() {

            Log.v(TAG,"SyncPricesBillingHandler::onBillingInitialized");
            Context context                 = LannelorApplication.instance().getApplicationContext();
            ArrayList<String> products   = BillingUtils.getProductGoogleIAPList();
            List<SkuDetails>  skuDetails = new ArrayList<SkuDetails>();

            try{
                // Request listing details in batches of 20 product ids
                List<List<String>> productBatches = Lists.partition(products,20);

                // With 45 ids, partition yields batches of 20, 20 and 5, each queried separately;
                // a null response simply contributes nothing.
                for (List<String> batch : productBatches) {
                    List<SkuDetails> responses = syncPricesBillingProcessor.getPurchaseListingDetails(new ArrayList<>(batch));
                    if (responses != null)
                        skuDetails.addAll(responses);
                }
            }
            catch (Exception ex)
            {
                // If a batch throws, listings gathered from earlier batches stay in skuDetails and
                // are still written below, while later batches are skipped.
                Log.e(TAG,"Error retrieving products from billing process.",ex);
            }

            ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

            for (SkuDetails sku : skuDetails)
            {
                ContentValues values = new ContentValues();
                String IAPIdentifierFragment = BillingUtils.getIdFragmentFromAssetIAP(context,sku.productId);
                // The stored name falls back to the id fragment itself when no local product
                // matches it.
                String productName = IAPIdentifierFragment;

                Cursor products1 =  getProductsByIapFragment(IAPIdentifierFragment);

                // When several products match, only the first row is used.
                if(products1.getCount() > 0) {
                    products1.moveToFirst();
                    Product product = LannelorContract.Products.toProduct(products1);
                    productName = product.getName();
                }
                products1.close();

                values.put("PRODUCT_NAME",productName);
                // Records the sync time in milliseconds since the epoch.
                values.put("_updated",new Date().getTime());
                values.put("IAP_ID",sku.productId);
                values.put("CURRENCY",sku.currency);
                values.put("PRICE_TEXT",sku.priceText);
                values.put("PRICE_VALUE",sku.priceValue);

                // Each listing becomes its own insert, and all inserts are applied together by the
                // single applyBatch call below.
                ContentProviderOperation cpo2 = ContentProviderOperation.newInsert(LannelorContract.GoogleProducts.buildGoogleProductsUri()).withValues(values).build();
                cpo.add(cpo2);
            }

            try
            {
                // With no listings nothing is written and no change notification goes out, but the
                // completion broadcast below is still sent.
                if (cpo.size() > 0) {
                    ContentResolver cr = LannelorApplication.instance().getContentResolver();
                    cr.applyBatch("za.co.lannelor.sundayindependent.provider", cpo);
                    // Notifies observers of the library products URI so views of products can
                    // reload with the new prices.
                    cr.notifyChange(LannelorContract.Products.buildLibraryProductsUri(), null);
                }
            }catch (RemoteException | OperationApplicationException ex)
            {
                ex.printStackTrace();
            }

            Intent intent = new Intent();
            intent.setAction(SYNC_PRICES_COMPLETE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            syncPricesBillingProcessor.release();
        }

    }

    @WorkerThread
    private void executeRestorePurchases()
    {

        Context context                  = LannelorApplication.instance().getApplicationContext();
        RestorePurchaseBillingHandler billingHandler = new RestorePurchaseBillingHandler(this);
        // As with prices, this only begins the connection;
        // RestorePurchaseBillingHandler.onBillingInitialized performs the restore.
        restorePurchaseBillingProcessor  = new BillingProcessor(context, context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY), billingHandler);

    }

    private class RestorePurchaseBillingHandler extends BillingSyncHandler{
        public Service service;

        RestorePurchaseBillingHandler(Service service)
        {
            this.service = service;
        }

        @Override
        public void onPurchaseHistoryRestored() {
            Log.v(TAG, "onPurchaseHistoryRestored");
        }


        /**
         * Turns each owned store product into a local entitlement for the signed-in user. It skips
         * products with no local match and products the user is already entitled to, then
         * broadcasts RESTORE_PURCHASES_COMPLETE and releases the processor.
         */
        @Override
        public void onBillingInitialized() {
            Log.v(TAG,"RestorePurchaseBillingHandler:onBillingInitialized");
            // Refreshes the processor's record of owned purchases from the store before
            // listOwnedProducts reads it.
            restorePurchaseBillingProcessor.loadOwnedPurchasesFromGoogle();

            Context context = LannelorApplication.instance().getApplicationContext();

            List<String> products = restorePurchaseBillingProcessor.listOwnedProducts();

            for (String  productIAP: products)
            {
                Log.v(TAG,"Found billing product: " + productIAP);

                // Null or empty product ids are skipped.
                if (!TextUtils.isEmpty(productIAP)) {
                    // Converts the store product id into the fragment used to find the local
                    // product by name or IAP id.
                    String productNameFragment = BillingUtils.getIdFragmentFromAssetIAP(context, productIAP);

                    Cursor products1 = getProductsByIapFragment(productNameFragment);

                    if(products1.getCount() > 0) {
                        products1.moveToFirst();
                        Product product        = LannelorContract.Products.toProduct(products1);
                        int userId             = AccountUtils.getAuthCredentials().getUserId();
                        Entitlement entitlement = getEntitlementByProductName(userId,product.getName());

                        // An existing entitlement for this user and product name is left
                        // untouched, so repeated restores add no duplicates.
                        if (entitlement == null) {
                            Log.v(TAG,"Adding entitlement product: " + product.getProductId());
                            entitlement = new Entitlement();
                            entitlement.setDateCreated(new Date());
                            entitlement.setProductName(product.getName());
                            entitlement.setUserId(userId);

                            context.getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(), LannelorContract.Entitlements.toValues(entitlement));
                        }
                    }

                    products1.close();
                }

            }

            //Send completed intent
            Intent intent = new Intent();
            intent.setAction(RESTORE_PURCHASES_COMPLETE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            restorePurchaseBillingProcessor.release();
        }
    }

    /**
     * Records one purchase passed in the intent. It needs a product id that resolves to a local
     * product, plus transaction details. The entitlement is inserted only if the user lacks one
     * for that product name.
     */
    @WorkerThread
    private void executeProcessPurchase(Intent intent)
    {
        Context context = LannelorApplication.instance().getApplicationContext();
        Product product = getProductFromIntent(intent);

        if (product == null)
        {
            Log.e(TAG, "Product not found.");
        }
        else {

            // Only the presence of transaction details is checked; apart from the log line, none
            // of their fields are stored.
            SerializedTransactionDetails details = (SerializedTransactionDetails) intent.getExtras().getSerializable(FLAG_TRANSACTION);

            if (details != null) {
                Log.v(TAG, "PurchaseSyncService::executeSync " + product.getLabel() + " " + details.productId + " " + details.purchaseToken);
                int             userId  = AccountUtils.getAuthCredentials().getUserId();


                //Add purchase to entitlements if not already present
                Entitlement entitlement = getEntitlementByProductName(userId, product.getName());

                if (entitlement == null) {
                    entitlement = new Entitlement();
                    entitlement.setDateCreated(new Date());
                    entitlement.setProductName(product.getName());
                    entitlement.setUserId(userId);

                    context.getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(), LannelorContract.Entitlements.toValues(entitlement));
                }

                //Send completed intent
                Intent purchaseIntent = new Intent();
                // The broadcast and the product change notification are sent whether the
                // entitlement was just added or already existed; neither is sent when details are
                // missing.
                purchaseIntent.setAction(PURCHASE_PROCESS_COMPLETE);
                LocalBroadcastManager.getInstance(context).sendBroadcast(purchaseIntent);
                context.getContentResolver().notifyChange(LannelorContract.Products.buildLibraryProductUri(product.getProductId()), null);
            }
            else
            {
                Log.e(TAG, "Transaction details could not be retrieved!");
            }
        }

    }

    //Retrieves the product that was specified in the intent.
    @Nullable
    private Product getProductFromIntent(Intent intent)
    {
        Product product = null;

        // The id defaults to 0, so a missing extra, 0 or a negative id skips the query and yields
        // null.
        int productId        = intent.getIntExtra(FLAG_PRODUCT_ID,0);

        if (productId > 0) {
            Cursor cursor = getContentResolver().query(
                    LannelorContract.Products.buildLibraryProductUri(productId),
                    null,
                    null,
                    null,
                    null
            );

            // Only the first row of the result is converted.
            if(cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    product = LannelorContract.Products.toProduct(cursor);
                }
            }
            cursor.close();
        }

        return product;
    }

    //Retrieves the user's entitlement for the given product name
    @Nullable
    private Entitlement getEntitlementByProductName(int userId, String productName)
    {
        Entitlement entitlement = null;

        // Matches on product name and user id, both bound as strings; the first matching row is
        // returned, or null when none match.
        Cursor cursor1 = getContentResolver().query(LannelorContract.Entitlements.buildEntitlementsUri(),
                null,
                "PRODUCT_NAME = ? AND USER_ID = ?",
                new String[]{String.valueOf(productName), String.valueOf(userId)},
                null);

        if (cursor1.getCount() > 0)
        {
            if(cursor1.moveToFirst())
                entitlement = LannelorContract.Entitlements.toEntitlement(cursor1);
        }

        // Closed here because only the converted Entitlement leaves this method.
        cursor1.close();

        return entitlement;

    }

    /**
     * Returns an open cursor over products whose product_name or iap_id equals the fragment;
     * callers read at most the first row and must close it.
     */
    private Cursor getProductsByIapFragment(String iapIdFragment)
    {
        Context context                 = LannelorApplication.instance().getApplicationContext();
        return context.getContentResolver().query(LannelorContract.Products.buildProductsUri(),
                null,
                "products.product_name = ? OR products.iap_id = ?",
                new String[]{iapIdFragment,iapIdFragment},
                null);

    }

}
