/*
 * Runs one or more sync steps per intent on the IntentService worker thread, chosen by boolean
 * extras, always in the same order: catalogue download, moving signed-out rows to the signed-in
 * user, then entitlement download. The two download steps fetch JSON through LannelorAPIUtils.
 * Every step writes one ContentProviderOperation batch against LannelorContract and then notifies
 * the product list URIs so observers requery. The catalogue step shares the
 * KEY_LAST_FULL_DATA_SYNC preference with the Library filter, and in store mode hands price
 * refresh to PurchaseSyncService. An optional notification reports the combined result before the
 * completion broadcast.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.util.LogUtils;

/**
 * Syncs the local database with the store API: the catalogue, the signed-in user's entitlements
 * and the rows made while signed out. Always ends with the local broadcast {@link #ACTION_API_SYNC}.
 */
public class LannelorApiSyncService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag(LannelorApiSyncService.class);
    public static final String ACTION_API_SYNC = "za.co.lannelor.sundayindependent.intent.action.API_SYNC";
    public static final String FLAG_SYNC_PRODUCTS = "sync_products";
    public static final String FLAG_SYNC_ENTITLEMENTS = "FLAG_SYNC_ENTITLEMENTS";
    public static final String FLAG_SYNC_ORPHANED_USER = "FLAG_SYNC_ORPHANED_USER";
    /**
     * Only when this is true does onHandleIntent post a notification with the combined result;
     * otherwise a run is silent apart from the broadcast.
     */
    public static final String FLAG_SHOW_NOTIFICATION = "FLAG_SHOW_NOTIFICATION";
    /** Preference the Library tab filters on (products._updated > it) and refresh rules measure from. */
    public static final String KEY_LAST_FULL_DATA_SYNC = "last_time_full_data_sync";

    private static final String NOTIFICATION_CHANNEL = "api_sync";
    /**
     * One fixed id, so each sync's notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 0x5a1c;
    /**
     * Serves both as the JSON keys read from each catalogue product and as the column names
     * written. Any other key in the response is ignored, and a listed key that is missing or not a
     * primitive leaves its column out of the insert.
     */
    private static final String[] PRODUCT_COLUMNS = {"product_id", "product_name", "title",
            "reference_code", "description", "download_status", "download_hash", "product_image_url",
            "product_download_url", "download_size", "copyright", "document_type", "magazine_type",
            "paid_product", "price", "publication_date", "last_modified", "authors", "publisher",
            "double_page_mode_on_first_page", "print_length", "edition", "category", "language", "iap_id"};

    public LannelorApiSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent becomes an empty one, so every flag reads false, nothing syncs, and only
        // the broadcast is sent.
        intent = intent == null ? new Intent() : intent;
        // Stays true when no step runs. The catalogue result sets it, the orphan step cannot
        // change it, and the entitlement result is ANDed in, so either failure marks the whole run
        // as failed.
        boolean success = true;
        try {
            if (intent.getBooleanExtra(FLAG_SYNC_PRODUCTS, false)) {
                success = syncProducts();
            }
            if (intent.getBooleanExtra(FLAG_SYNC_ORPHANED_USER, false)) {
                syncOrphanedUser();
            }
            if (intent.getBooleanExtra(FLAG_SYNC_ENTITLEMENTS, false)) {
                success &= syncEntitlements();
            }
        } catch (Exception e) {
            // An exception from any step also skips the steps after it. For example, a failed
            // orphan batch means entitlements are not fetched in that run.
            Log.e(TAG, "API sync failed", e);
            success = false;
        } finally {
            if (intent.getBooleanExtra(FLAG_SHOW_NOTIFICATION, false)) {
                showNotification(success);
            }
            // Sent from finally so listeners hear of the end of every run, failed ones included.
            // showNotification catches its own runtime errors, so it cannot stop this.
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(ACTION_API_SYNC));
        }
    }

    /**
     * Writes the catalogue in one batch, stamped just after this sync's time, and records that
     * time: the Library filter then lists exactly the products of this sync.
     */
    @WorkerThread
    private boolean syncProducts() throws RemoteException, OperationApplicationException {
        final JsonResponse response = LannelorAPIUtils.getJSON(LannelorAPIUtils.getCatalogueUrl());
        // A failed request or a body without a products key leaves both the database and the
        // stored sync time untouched.
        if (!response.getSuccess() || !response.getJsonObject().has("products")) {
            Log.e(TAG, "Catalogue not loaded: " + response.getErrorString());
            return false;
        }
        final SharedPreferences preferences = LannelorApplication.instance().getPreferences();
        // Strictly after the previous sync, so the rows of earlier syncs drop out of the filter.
        final long syncTime = Math.max(System.currentTimeMillis(),
                preferences.getLong(KEY_LAST_FULL_DATA_SYNC, 0) + 1);

        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (JsonElement element : response.getJsonObject().getAsJsonArray("products")) {
            final JsonObject product = element.getAsJsonObject();
            final ContentValues values = new ContentValues();
            for (String column : PRODUCT_COLUMNS) {
                final JsonElement value = product.get(column);
                // Bound as text; SQLite's column affinity stores numbers as numbers.
                if (value != null && value.isJsonPrimitive()) {
                    // Booleans become "1" or "0". JSON null, objects and arrays fail the primitive
                    // check and are not written.
                    values.put(column, value.getAsJsonPrimitive().isBoolean()
                            ? (value.getAsBoolean() ? "1" : "0") : value.getAsString());
                }
            }
            // Example: the previous sync stored 1000 and stamped its rows 1001. If the clock now
            // reads 900, syncTime is 1001, these rows get 1002 and 1001 is stored. The filter
            // _updated > 1001 then keeps 1002 and drops the earlier 1001 rows.
            values.put("_updated", syncTime + 1);
            operations.add(ContentProviderOperation.newInsert(LannelorContract.Products.buildProductsUri())
                    .withValues(values).build());
        }
        // Applied before the preference is written. If the batch throws, the stored time stays at
        // the previous sync and the Library filter still matches the previous rows.
        getContentResolver().applyBatch(LannelorContract.CONTENT_AUTHORITY, operations);
        // commit() writes synchronously, so the new time is stored before the lists are notified
        // and before the completion broadcast.
        preferences.edit().putLong(KEY_LAST_FULL_DATA_SYNC, syncTime).commit();
        notifyProductLists();

        // Price refresh starts only after a catalogue was written, and only in store mode. It runs
        // in its own service and does not affect this run's result.
        if (LannelorApplication.isStoreMode()) {
            startService(new Intent(this, PurchaseSyncService.class)
                    .putExtra(PurchaseSyncService.FLAG_SYNC_PRICES, true));
        }
        return true;
    }

    /**
     * The server's entitlements of the signed-in user become rows of entitlements for that user.
     */
    @WorkerThread
    private boolean syncEntitlements() throws RemoteException, OperationApplicationException {
        final AuthCredentials credentials = AccountUtils.getAuthCredentials();
        if (!credentials.isAuthenticated()) {
            // Being signed out counts as success, so a run for an anonymous user does not report
            // failure.
            return true;
        }
        final JsonResponse response =
                LannelorAPIUtils.getJSON(LannelorAPIUtils.buildEntitlementsUrl(credentials.getAuthToken()));
        if (!response.getSuccess() || !response.getJsonObject().has("entitlements")) {
            Log.e(TAG, "Entitlements not loaded: " + response.getErrorString());
            return false;
        }

        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (JsonElement element : response.getJsonObject().getAsJsonArray("entitlements")) {
            final JsonObject json = element.getAsJsonObject();
            final Entitlement entitlement = new Entitlement();
            entitlement.setUserId(credentials.getUserId());
            // product_name is required. A missing key makes get return null, and the resulting
            // exception ends the run as a failure through onHandleIntent.
            entitlement.setProductName(json.get("product_name").getAsString());
            // date_created is read as epoch milliseconds; when it is absent the row is dated now.
            entitlement.setDateCreated(json.has("date_created")
                    ? new Date(json.get("date_created").getAsLong()) : new Date());
            final ContentValues values = LannelorContract.Entitlements.toValues(entitlement);
            // Stamped per row while the batch is built, so rows from one response can carry
            // slightly different times, unlike the catalogue rows.
            values.put("_updated", System.currentTimeMillis());
            operations.add(ContentProviderOperation.newInsert(LannelorContract.Entitlements.buildEntitlementsUri())
                    .withValues(values).build());
        }
        // An empty entitlements array still applies an empty batch and notifies the lists.
        getContentResolver().applyBatch(LannelorContract.CONTENT_AUTHORITY, operations);
        notifyProductLists();
        return true;
    }

    /**
     * Library items and entitlements made while signed out (user 0) move to the signed-in user.
     */
    @WorkerThread
    private void syncOrphanedUser() throws RemoteException, OperationApplicationException {
        final AuthCredentials credentials = AccountUtils.getAuthCredentials();
        // User 0 is the signed-out owner, so a signed-in id of 0 would only rewrite 0 to 0.
        if (!credentials.isAuthenticated() || credentials.getUserId() == 0) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("USER_ID", credentials.getUserId());
        // Passed as a text argument against USER_ID. Both updates share it and are applied in one
        // batch.
        final String[] orphaned = {"0"};

        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newUpdate(LannelorContract.UserLibrary.buildUserLibraryItemsUri())
                .withValues(values).withSelection("USER_ID = ?", orphaned).build());
        operations.add(ContentProviderOperation.newUpdate(LannelorContract.Entitlements.buildEntitlementsUri())
                .withValues(values).withSelection("USER_ID = ?", orphaned).build());
        getContentResolver().applyBatch(LannelorContract.CONTENT_AUTHORITY, operations);
        notifyProductLists();
    }

    /**
     * Only the library, entitled and reading list URIs are notified; observers of a single product
     * or of the full product list are not told here.
     */
    private void notifyProductLists() {
        getContentResolver().notifyChange(LannelorContract.Products.buildLibraryProductsUri(), null);
        getContentResolver().notifyChange(LannelorContract.Products.buildEntitledProductsUri(), null);
        getContentResolver().notifyChange(LannelorContract.Products.buildReadingProductsUri(), null);
    }

    @SuppressWarnings("deprecation")
    private void showNotification(boolean success) {
        try {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final String title = getString(R.string.api_sync_notification_title);
            final Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a notification needs a channel. Creating it on each call with the
                // same id leaves a single channel with that id.
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, title,
                        NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
            } else {
                builder = new Notification.Builder(this);
            }
            final Intent browse = new Intent(this, BrowseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. Request code 0
            // with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs.
            builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(title)
                    .setContentText(getString(success
                            ? R.string.api_sync_notification_done : R.string.api_sync_notification_failed))
                    .setContentIntent(PendingIntent.getActivity(this, 0, browse,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (RuntimeException e) {
            Log.e(TAG, "Sync notification not shown", e);
        }
    }
}
