/*
 * Performs one library action per intent on the IntentService worker thread, looking up the
 * product and the signed-in user's library row through the two public static loaders. Download
 * hands the file fetch to DownloadUtils. Process inspects the finished file and marks the row
 * COMPLETE or ERROR. Delete removes the file and marks the row REMOVED, while cancel deletes the
 * row outright. Row changes go through save, which updates the row and notifies every product URI
 * that shows it; outcomes are also reported with the local broadcasts declared below.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.EncryptionUtils;
import za.co.lannelor.util.LogUtils;

/**
 * Works on the signed-in user's library files. The extra "action" is one of "download",
 * "process", "delete", "cancel_download" or "restart_download", and "product_id" names the
 * product.
 */
public class UserLibraryFileService extends IntentService {
    /**
     * Local broadcast sent by process once a row reaches COMPLETE.
     */
    public static final String LIBRARY_COMPLETE = "za.co.lannelor.sundayindependent.library.complete";
    /**
     * Local broadcast sent when processing fails or when no external downloads directory exists.
     */
    public static final String LIBRARY_ERROR = "za.co.lannelor.sundayindependent.library.error";
    /**
     * Local broadcast sent after delete marks a row REMOVED.
     */
    public static final String LIBRARY_DELETED = "za.co.lannelor.sundayindependent.library.deleted";

    private static final String TAG = LogUtils.makeLogTag(UserLibraryFileService.class);

    public UserLibraryFileService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Without extras neither the action nor the id can be read, so the intent is dropped
        // without any broadcast.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String action = intent.getStringExtra("action");
        // Callers put the id as an int; any other number type is accepted too.
        Object id = intent.getExtras().get("product_id");
        // A missing or non-number id becomes -1 and is passed to the action like any other id.
        int productId = id instanceof Number ? ((Number) id).intValue() : -1;
        Log.v(TAG, "Library file action [action=" + action + ", productId=" + productId + "]");

        if ("download".equals(action)) {
            download(productId);
        } else if ("process".equals(action)) {
            process(productId);
        } else if ("delete".equals(action)) {
            delete(productId);
        } else if ("cancel_download".equals(action)) {
            cancelDownload(productId);
        } else if ("restart_download".equals(action)) {
            // Cancel runs first and deletes the row, so download finds no existing item and starts
            // over, even when the old download was still running or complete.
            cancelDownload(productId);
            download(productId);
        } else {
            Log.e(TAG, "Unknown action [action=" + action + "]");
        }
    }

    protected void download(int productId) {
        Product product = loadProduct(this, productId);
        LibraryItem existing = loadLibraryItem(this, productId);
        // A download already under way or finished is left alone; a failed one is replaced.
        if (product == null || (existing != null
                && existing.getStatus() != LibraryItem.STATUS.DOWNLOAD_FAILED
                && existing.getStatus() != LibraryItem.STATUS.ERROR)) {
            Log.w(TAG, "Nothing to download [productId=" + productId + "]");
            return;
        }
        // The failed item's old download is removed by id before a new one is started for the same
        // product.
        if (existing != null) {
            DownloadUtils.removeDownloadById(existing.getDownloadId());
        }
        File downloadsDir = getExternalFilesDir(LannelorApplication.EXTERNAL_FILE_TYPE_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable. In that case
        // listeners get LIBRARY_ERROR and no download starts.
        if (downloadsDir == null) {
            Log.e(TAG, "No external files directory for downloads");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LIBRARY_ERROR));
            return;
        }
        DownloadUtils.startNewLibraryItemDownload(this, product, downloadsDir);
    }

    protected void process(int productId) {
        LibraryItem libraryItem = loadLibraryItem(this, productId);
        Product product = loadProduct(this, productId);
        if (libraryItem == null || product == null) {
            Log.e(TAG, "No library item to process [productId=" + productId + "]");
            return;
        }
        // Saved before the work so observers of the product URIs see PROCESSING while the file is
        // read.
        libraryItem.setStatus(LibraryItem.STATUS.PROCESSING);
        save(libraryItem);
        try {
            File file = libraryItem.getFile();
            libraryItem.setEncrypted(EncryptionUtils.determineEncryption(
                    getApplicationContext(), file, product.getDocumentType()));
            // Only APP products are read as APKs, to fill the package name and version fields;
            // other document types leave those fields as they were.
            if (product.getDocumentType() == Product.DOCUMENT_TYPE.APP) {
                PackageInfo info = getPackageManager()
                        .getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (info == null) {
                    // Thrown to reach the catch below, which marks the row ERROR just as it does
                    // for any other failure here.
                    throw new IllegalStateException("Not a readable APK: " + file);
                }
                libraryItem.setPackageName(info.packageName);
                libraryItem.setPackageVersionName(info.versionName);
                libraryItem.setPackageVersionCode(info.versionCode);
            }
            libraryItem.setStatus(LibraryItem.STATUS.COMPLETE);
            save(libraryItem);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LIBRARY_COMPLETE));
        } catch (Exception e) {
            Log.e(TAG, "Could not process library item [productId=" + productId + "]", e);
            // An ERROR row is one that download will replace on its next request.
            libraryItem.setStatus(LibraryItem.STATUS.ERROR);
            save(libraryItem);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LIBRARY_ERROR));
        }
    }

    protected void delete(int productId) {
        LibraryItem libraryItem = loadLibraryItem(this, productId);
        if (libraryItem == null) {
            Log.w(TAG, "No library item to delete [productId=" + productId + "]");
            return;
        }
        DownloadUtils.removeDownloadById(libraryItem.getDownloadId());
        File file = libraryItem.getFile();
        // A file that cannot be deleted is only logged; the row is still marked REMOVED.
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete [path=" + file.getAbsolutePath() + "]");
        }
        // The row is kept with REMOVED status rather than deleted, and loadLibraryItem skips it
        // from then on. cancelDownload, by contrast, deletes the row.
        libraryItem.setStatus(LibraryItem.STATUS.REMOVED);
        save(libraryItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LIBRARY_DELETED));
    }

    protected void cancelDownload(int productId) {
        LibraryItem libraryItem = loadLibraryItem(this, productId);
        if (libraryItem == null) {
            Log.w(TAG, "No download to cancel [productId=" + productId + "]");
            return;
        }
        DownloadUtils.removeDownloadById(libraryItem.getDownloadId());
        // Without its library row the product reads as AVAILABLE again.
        getContentResolver().delete(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()), null, null);
        notifyProduct(productId);
    }

    /**
     * Returns the signed-in user's library item for the product, leaving out REMOVED rows, or null.
     */
    @Nullable
    public static LibraryItem loadLibraryItem(Context context, int productId) {
        // Matches the current credentials' user id, so results follow whoever is signed in at call
        // time. Status is compared as text against REMOVED.toString().
        Cursor cursor = context.getContentResolver().query(
                LannelorContract.UserLibrary.buildUserLibraryItemsUri(), null,
                "PRODUCT_ID = ? AND USER_ID = ? AND STATUS != ?",
                new String[]{String.valueOf(productId),
                        String.valueOf(AccountUtils.getAuthCredentials().getUserId()),
                        LibraryItem.STATUS.REMOVED.toString()},
                null);
        LibraryItem libraryItem = null;
        if (cursor != null) {
            // If several rows match, only the first in the provider's default order is used.
            if (cursor.moveToFirst()) {
                libraryItem = LannelorContract.UserLibrary.toLibraryItem(cursor);
            }
            cursor.close();
        }
        return libraryItem;
    }

    @Nullable
    public static Product loadProduct(Context context, int productId) {
        // Reads the single-product URI; a null cursor or an empty result gives null.
        Cursor cursor = context.getContentResolver().query(
                LannelorContract.Products.buildProductUri(productId), null, null, null, null);
        Product product = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                product = LannelorContract.Products.toProduct(cursor);
            }
            cursor.close();
        }
        return product;
    }

    private void save(LibraryItem libraryItem) {
        // Writes every field of the item over its row, found by row id, then notifies that
        // product's URIs.
        getContentResolver().update(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibrary.toValues(libraryItem), null, null);
        notifyProduct(libraryItem.getProductId());
    }

    /**
     * Notifies the single product, its library view, and the full, library and reading lists, so
     * each screen showing this product requeries.
     */
    private void notifyProduct(int productId) {
        ContentResolver resolver = getContentResolver();
        resolver.notifyChange(LannelorContract.Products.buildLibraryProductUri(productId), null);
        resolver.notifyChange(LannelorContract.Products.buildProductUri(productId), null);
        resolver.notifyChange(LannelorContract.Products.buildProductsUri(), null);
        resolver.notifyChange(LannelorContract.Products.buildLibraryProductsUri(), null);
        resolver.notifyChange(LannelorContract.Products.buildReadingProductsUri(), null);
    }
}
