/*
 * Follows product downloads from the detail screen through DownloadManager, its completion
 * broadcast and the file service, and checks the library row, the file on disk, the toasts and the
 * reading list. syncCatalogue must run first: it starts the store server, binds billing and runs
 * the product sync so the provider holds products. detail opens ProductDetailActivity on a library
 * product URI and waits for its fragment to load. click taps a visible control and runs whatever
 * services the tap started. AppHost.completeDownloads then fetches the queued requests from the
 * server and reports them done. item and reading read the outcome back from UserLibrary and the
 * reading list.
 */
package za.co.lannelor.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.BillingServiceStandIn;
import storeserver.StoreServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LibraryItem.STATUS;
import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.testing.AppHost;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.ui.ProductDetailFragment;

/** Downloads from the detail screen through DownloadManager, the receivers and the file service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPipelineTest {
    /**
     * The Robolectric application; every intent, query and service in these tests goes through it.
     */
    private final Context app = AppHost.app();
    private StoreServer server;

    /**
     * The order matters: startStore sets api_base_url before the sync reads it, and billing is
     * bound before runServices runs the sync, in case anything it starts binds to billing.
     */
    private void syncCatalogue() throws Exception {
        server = AppHost.startStore();
        AppHost.bindBilling(new BillingServiceStandIn(app));
        app.startService(new Intent(app, LannelorApiSyncService.class)
                .putExtra(LannelorApiSyncService.FLAG_SYNC_PRODUCTS, true));
        AppHost.runServices();
    }

    @After
    public void stopStore() {
        // Guards the tests that never started a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The shadow exposes the requests the app enqueued, keyed by download id.
     */
    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) AppHost.app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * setup runs create, start and resume; the product loads off the main thread, so waitFor idles
     * the looper until fragment.product is set.
     */
    private ActivityController<ProductDetailActivity> detail(int productId) throws Exception {
        ActivityController<ProductDetailActivity> controller = Robolectric.buildActivity(
                ProductDetailActivity.class, new Intent(app, ProductDetailActivity.class)
                        .putExtra("_uri", Products.buildLibraryProductUri(productId))).setup();
        ProductDetailFragment fragment = fragment(controller);
        AppHost.waitFor(() -> fragment.product != null);
        return controller;
    }

    private static ProductDetailFragment fragment(ActivityController<ProductDetailActivity> controller) {
        return (ProductDetailFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.product_detail_fragment);
    }

    /** Waits until the open detail screen shows the status (it reloads on content changes). */
    private static void await(ActivityController<ProductDetailActivity> controller, STATUS status)
            throws Exception {
        // Polls the fragment looked up again each time, since the screen reloads its status when
        // the content changes.
        AppHost.waitFor(() -> fragment(controller).status == status);
    }

    private void click(ActivityController<ProductDetailActivity> controller, int id) throws Exception {
        View view = controller.get().findViewById(id);
        // performClick fires even on a hidden view, so visibility is asserted first to catch a
        // screen that is not in the expected state.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // Runs the services the tap started, so the library row exists by the time the test reads
        // it.
        AppHost.runServices();
    }

    /**
     * Reads the first library row for the product, or null when there is none; the cancel step
     * relies on that null.
     */
    private LibraryItem item(int productId) {
        try (Cursor cursor = app.getContentResolver().query(UserLibrary.buildUserLibraryItemsUri(), null,
                "PRODUCT_ID = ?", new String[]{String.valueOf(productId)}, null)) {
            return cursor.moveToFirst() ? UserLibrary.toLibraryItem(cursor) : null;
        }
    }

    /**
     * Sorted by products.product_id, so the list compares directly with ids given in ascending
     * order.
     */
    private List<Integer> reading() {
        List<Integer> ids = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Products.buildReadingProductsUri(),
                null, null, null, "products.product_id")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("product_id")));
            }
        }
        return ids;
    }

    @Test
    public void addDownloadsProcessesAndDeletes() throws Exception {
        syncCatalogue();
        // A signed-out entitlement for protected_edition; the loop then expects product 103, and
        // only 103, to come out encrypted.
        ContentValues entitlement = new ContentValues();
        entitlement.put("USER_ID", 0);
        entitlement.put("PRODUCT_NAME", "protected_edition");
        app.getContentResolver().insert(Entitlements.buildEntitlementsUri(), entitlement);

        for (int productId : new int[]{101, 103}) {
            ActivityController<ProductDetailActivity> controller = detail(productId);
            click(controller, R.id.action_button);
            LibraryItem item = item(productId);
            assertEquals(STATUS.DOWNLOAD_RUNNING, item.getStatus());
            // The file lives in the app's external downloads directory under "<user>_<product>";
            // signed out, product 101 gives 0_101.
            File file = new File(app.getExternalFilesDir(LannelorApplication.EXTERNAL_FILE_TYPE_DOWNLOADS),
                    "0_" + productId);
            assertEquals(file.getAbsolutePath(), item.getFilePath());
            // The request handed to DownloadManager writes to the same path that the library row
            // records.
            assertEquals(file.getAbsolutePath(),
                    shadowOf(downloads().getRequest(item.getDownloadId())).getDestination().getPath());

            // completeDownloads copies each open request from the server, sends
            // ACTION_DOWNLOAD_COMPLETE and runs the services that starts, so processing has
            // finished on return.
            AppHost.completeDownloads();
            item = item(productId);
            assertEquals(STATUS.COMPLETE, item.getStatus());
            assertEquals(productId == 103, item.isEncrypted());
            assertTrue(file.length() > 0);
            // Both byte counters equal the file length, as for a finished download.
            assertEquals(file.length(), item.getDownloadBytes());
            assertEquals(file.length(), item.getDownloadTotalBytes());
            assertEquals(app.getString(R.string.notification_new_item_in_library),
                    ShadowToast.getTextOfLatestToast());
        }
        // Both completed products are on the reading list, in id order.
        assertEquals(Arrays.asList(101, 103), reading());

        ActivityController<ProductDetailActivity> controller = detail(101);
        // The remove action needs the screen's library item, not just the product, so both must be
        // loaded before the menu is used.
        AppHost.waitFor(() -> fragment(controller).libraryItem != null);
        shadowOf(controller.get()).clickMenuItem(R.id.remove_from_library);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle delivers the dialog's effects, and runServices then runs the service that deletes
        // the file.
        AppHost.idle();
        AppHost.runServices();
        // The row keeps its file path after removal; only the file is gone and the status reads
        // REMOVED.
        assertFalse(new File(item(101).getFilePath()).exists());
        assertEquals(STATUS.REMOVED, item(101).getStatus());
        assertEquals(Arrays.asList(103), reading());
        assertEquals(app.getString(R.string.notification_removed_item_from_library),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadRestartCancelAndProcessError() throws Exception {
        syncCatalogue();
        // Points product 101 at a path the server does not serve, so completeDownloads gets a
        // status other than 200 and marks the request failed.
        setDownloadUrl("files/missing.pdf");
        ActivityController<ProductDetailActivity> controller = detail(101);
        click(controller, R.id.action_button);
        AppHost.completeDownloads();
        LibraryItem failed = item(101);
        assertEquals(STATUS.DOWNLOAD_FAILED, failed.getStatus());
        assertEquals(app.getString(R.string.notification_download_failed), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming makes the screen reload and show the failed state with its restart
        // control.
        controller.pause().resume();
        await(controller, STATUS.DOWNLOAD_FAILED);
        click(controller, R.id.download_progress_restart);
        LibraryItem restarted = item(101);
        assertEquals(STATUS.DOWNLOAD_RUNNING, restarted.getStatus());
        // Restarting enqueues a new request under a new id and removes the failed one from
        // DownloadManager.
        assertNotEquals(failed.getDownloadId(), restarted.getDownloadId());
        assertNull(downloads().getRequest(failed.getDownloadId()));

        await(controller, STATUS.DOWNLOAD_RUNNING);
        click(controller, R.id.download_progress_cancel);
        // Cancelling deletes the library row rather than updating it, removes the request, and the
        // screen falls back to AVAILABLE.
        assertNull(item(101));
        assertNull(downloads().getRequest(restarted.getDownloadId()));
        await(controller, STATUS.AVAILABLE);

        // A file that is no PDF fails processing: ERROR and the failure toast.
        setDownloadUrl("covers/sunday-walks.png");
        click(controller, R.id.action_button);
        // Reset after the click, so any toast checked below can only come from processing the
        // finished download.
        ShadowToast.reset();
        AppHost.completeDownloads();
        assertEquals(STATUS.ERROR, item(101).getStatus());
        assertEquals(app.getString(R.string.notification_download_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes the download URL straight into product 101's row; the path is resolved against the
     * running server's base URL.
     */
    private void setDownloadUrl(String path) {
        ContentValues values = new ContentValues();
        values.put("product_download_url", server.getBaseUrl() + path);
        app.getContentResolver().update(Products.buildProductUri(101), values, null, null);
    }

    @Test
    public void notificationClickOpensDetailOrBrowse() throws Exception {
        syncCatalogue();
        // Starts the download through the file service without any screen, so the notification
        // test needs no activity.
        app.startService(new Intent(app, UserLibraryFileService.class)
                .putExtra("action", "download").putExtra("product_id", 101));
        AppHost.runServices();
        long downloadId = item(101).getDownloadId();
        // The first id has a download and the second, one past it, has none.
        for (long id : new long[]{downloadId, downloadId + 1}) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            AppHost.idle();
            Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
            // A known id opens that product's detail screen; any other id falls back to
            // BrowseActivity.
            if (id == downloadId) {
                assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(Products.buildLibraryProductUri(101), next.getParcelableExtra("_uri"));
            } else {
                assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void upgradeFlagsStartupLoadOncePerVersion() {
        SharedPreferences settings = LannelorApplication.instance().getSettings();
        // The first package-replaced broadcast sets run_startup_load and a second one leaves it
        // unset, so the startup load runs once per installed version.
        for (boolean expected : new boolean[]{true, false}) {
            // Reset before each broadcast, so the assertion sees only what the receiver wrote.
            settings.edit().putBoolean("run_startup_load", false).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            AppHost.idle();
            assertEquals(expected, settings.getBoolean("run_startup_load", false));
        }
    }
}
