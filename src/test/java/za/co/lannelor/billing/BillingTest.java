/*
 * Drives the buy, restore-purchases and price-sync flows end to end under Robolectric, against a
 * local store server and a billing service that answers either unpaid (BillingServiceStandIn) or
 * paid (PaidBillingService). start() brings up the server, binds billing and runs a catalogue
 * sync. buy() and restore() click through the real screens and run the services those screens
 * start. Results are then read back through the content provider and the shown views. The server
 * field is shared with stopStore(), which stops it after each test, so each test sets it, through
 * start() or directly.
 */
package za.co.lannelor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import billing.BillingServiceStandIn;
import storeserver.StoreServer;
import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.testing.AppHost;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.ui.SettingsActivity;
import za.co.lannelor.util.BillingUtils;
import za.co.lannelor.util.LocaleUtils;

/** Buy, restore purchases and price sync against the billing stand-in, unpaid or paid by test code. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final int SEA = 102;
    private final Application app = AppHost.app();
    private StoreServer server;

    @After
    public void stopStore() {
        server.stop();
    }

    /**
     * The tests hand sku() results to the billing service and compare them with the stored IAP_ID,
     * so they hold for whatever SKU the app maps a product name to.
     */
    private String sku(String name) {
        return BillingUtils.getAssetIAP(app, name, name);
    }

    /** Store server, billing bound, catalogue synced (which also starts the price sync). */
    private void start(BillingServiceStandIn billing) throws Exception {
        server = AppHost.startStore();
        AppHost.bindBilling(billing);
        // FLAG_SYNC_PRODUCTS asks the sync service for the catalogue. runServices then runs it
        // together with the price sync it starts, so the products exist before any screen opens.
        app.startService(new Intent(app, LannelorApiSyncService.class)
                .putExtra(LannelorApiSyncService.FLAG_SYNC_PRODUCTS, true));
        AppHost.runServices();
    }

    private static Button button(ProductDetailActivity activity) {
        return (Button) activity.findViewById(R.id.action_button);
    }

    /** Opens the product's detail as the Library does, clicks "buy" and hands back the buy screen's answer. */
    private ProductDetailActivity buy(int productId, BillingServiceStandIn billing) throws Exception {
        // The "_uri" extra carries the library product URI, which is how the Library opens a
        // product's detail.
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, new Intent()
                .putExtra("_uri", LannelorContract.Products.buildLibraryProductUri(productId))).setup().get();
        // The processor is private to the activity. The test waits until it is initialized and the
        // button has a label, because the label is set only after that and clicking earlier would
        // test nothing.
        BillingProcessor processor = ReflectionHelpers.getField(activity, "mBillingProcessor");
        AppHost.waitFor(() -> processor.isInitialized() && button(activity).getText().length() > 0);
        assertEquals(app.getString(R.string.purchase_buy_library), button(activity).getText().toString());
        button(activity).performClick();
        // The click must launch the buy flow through an IntentSender with the billing request
        // code. Robolectric delivers no result itself, so the next call feeds back the billing
        // service's answer as onActivityResult.
        assertEquals(BillingServiceStandIn.BUY_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(BillingServiceStandIn.BUY_REQUEST_CODE,
                billing.buyResultCode(), billing.buyResultData());
        AppHost.idle(); // also re-enables clicks (ButterKnife's debouncer is static)
        // Runs any services that the purchase handling started, so their effects are in place
        // before the caller asserts.
        AppHost.runServices();
        return activity;
    }

    /** Settings' restore button, the restore, then the entitlement sync (with notification) Settings starts after it. */
    private void restore() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_container);
        Preference restore = fragment.findPreference(app.getString(R.string.pref_restore_purchases_key));
        // A PreferenceFragment shows its preferences in a ListView. Clicking the row whose item is
        // the restore preference is how a user's tap reaches its handler.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == restore) {
                list.performItemClick(null, i, 0);
            }
        }
        // The preference is disabled while a restore runs, so checking it right after the click
        // shows that the click took effect.
        assertFalse(restore.isEnabled());
        AppHost.runServices(); // the restore; its end may already start the sync
        // Waits until the restore has re-enabled the button, or until a further service, the
        // entitlement sync, is queued. The following runServices then runs that sync.
        AppHost.waitFor(() -> restore.isEnabled() || shadowOf(app).peekNextStartedService() != null);
        AppHost.runServices();
        assertTrue(restore.isEnabled());
        // Exactly one notification, from the entitlement sync, and the "done" toast prove that the
        // whole chain ran.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(app.getString(R.string.pref_restore_purchases_done), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Names of the stored entitlements, ordered by PRODUCT_NAME so that lists compare in a fixed
     * order.
     */
    private List<String> entitlements() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(
                LannelorContract.Entitlements.buildEntitlementsUri(), null, null, null, "PRODUCT_NAME")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_NAME")));
            }
        }
        return names;
    }

    @Test
    public void unpaidBuyFailsAndRestoreAddsNothing() throws Exception {
        // The plain BillingServiceStandIn answers every request as unpaid: the buy fails with a
        // toast, the button keeps its buy label, and the restore stores no entitlement.
        BillingServiceStandIn billing = new BillingServiceStandIn(app);
        start(billing);
        ProductDetailActivity activity = buy(SEA, billing);
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.purchase_buy_library), button(activity).getText().toString());
        restore();
        assertEquals(new ArrayList<String>(), entitlements());
    }

    /**
     * A paid buy whose purchase carries no valid signature is refused by the billing library;
     * a verified purchase, handed on as the library does, becomes the entitlement.
     */
    @Test
    public void paidBuyIsSignatureCheckedAndAVerifiedPurchaseAddsTheEntitlement() throws Exception {
        // sell() makes the buy complete, but the purchase it returns has no signature. The billing
        // library refuses it, so the same failure as an unpaid buy follows and nothing is stored.
        PaidBillingService billing = new PaidBillingService(app).sell(sku("stories_by_the_sea"));
        start(billing);
        ProductDetailActivity activity = buy(SEA, billing);
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.purchase_buy_library), button(activity).getText().toString());
        assertEquals(new ArrayList<String>(), entitlements());

        // Calls the handler directly with TransactionDetails built from the purchase JSON and an
        // empty signature, which is what the library passes on after verifying a purchase.
        activity.onProductPurchased(sku("stories_by_the_sea"), new TransactionDetails(
                new PurchaseInfo(PaidBillingService.purchase(sku("stories_by_the_sea")), "")));
        AppHost.runServices();
        String add = app.getString(R.string.purchase_add_library);
        // The button turns to the "add to library" label once the entitlement is stored. The wait
        // covers the background work that stores it.
        AppHost.waitFor(() -> add.equals(button(activity).getText().toString()));
        assertEquals(List.of("stories_by_the_sea"), entitlements());
    }

    /** Owned SKUs of catalogue products become entitlements; a SKU of no product is skipped. */
    @Test
    public void paidRestoreAddsTheOwnedProducts() throws Exception {
        // Owns three SKUs, one of which belongs to no catalogue product. Only the other two become
        // entitlements, listed by name.
        start(new PaidBillingService(app).own(sku("stories_by_the_sea")).own(sku("no_such_product"))
                .own(sku("protected_edition")));
        restore();
        assertEquals(List.of("protected_edition", "stories_by_the_sea"), entitlements());
    }

    /** The Library shows the product's own price until a price sync stores the listed one, then that. */
    @Test
    public void priceSyncStoresAndShowsTheListedPrice() throws Exception {
        PaidBillingService billing = new PaidBillingService(app);
        // Skips start(): opening BrowseActivity for the first time is what triggers the catalogue
        // sync here.
        server = AppHost.startStore();
        AppHost.bindBilling(billing);
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        AppHost.runServices(); // the first start's catalogue sync, and the price sync it starts
        List<String> prices = new ArrayList<>();
        // Until any listing exists, the list shows the catalogue price formatted with
        // DEFAULT_PRICE_FORMAT.
        AppHost.waitFor(() -> prices(browse, prices).contains(LocaleUtils.DEFAULT_PRICE_FORMAT.format(49.99)));

        // Micros are millionths of the currency unit, so 59_990_000 gives 59_990_000 / 1_000_000 =
        // 59.99, the PRICE_VALUE checked below. The price text is shown exactly as listed.
        billing.list(sku("stories_by_the_sea"), "R 59.99", 59_990_000L);
        app.startService(new Intent(app, PurchaseSyncService.class).putExtra(PurchaseSyncService.FLAG_SYNC_PRICES, true));
        AppHost.runServices();
        AppHost.waitFor(() -> prices(browse, prices).contains("R 59.99"));
        // Three price views remain and only one of them changed: no row is added or lost by the
        // sync.
        assertEquals(3, prices.size());
        try (Cursor c = app.getContentResolver().query(
                LannelorContract.GoogleProducts.buildGoogleProductsUri(), null, null, null, null)) {
            // Only the listed SKU gets a row, holding the product name, the SKU, the ZAR currency
            // and the price derived from the micros.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("stories_by_the_sea", c.getString(c.getColumnIndexOrThrow("PRODUCT_NAME")));
            assertEquals(sku("stories_by_the_sea"), c.getString(c.getColumnIndexOrThrow("IAP_ID")));
            assertEquals("ZAR", c.getString(c.getColumnIndexOrThrow("CURRENCY")));
            assertEquals(59.99, c.getDouble(c.getColumnIndexOrThrow("PRICE_VALUE")), 1e-9);
        }
    }

    /**
     * Clears and refills the caller's list, so the polling lambda can reuse one list and a later
     * size check sees only the last pass.
     */
    private static List<String> prices(BrowseActivity browse, List<String> prices) {
        prices.clear();
        collectPrices(browse.getWindow().getDecorView(), prices);
        return prices;
    }

    private static void collectPrices(View view, List<String> prices) {
        // A price view is taken as a whole; any other ViewGroup is searched depth-first through
        // its children.
        if (view.getId() == R.id.product_list_item_price) {
            prices.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPrices(((ViewGroup) view).getChildAt(i), prices);
            }
        }
    }
}
