/*
 * Reacts to DownloadManager system broadcasts for this app's downloads and keeps the matching user
 * library rows in step with them. onReceive dispatches by action. For a completed download, the
 * matching library item of the current user is found by download id, and its final status is read
 * back from DownloadManager. updateLibraryItem then writes the mapped status through the content
 * provider, notifies product observers and sends a local broadcast, and a successful download is
 * handed to UserLibraryFileService for processing. Clicking the download notification opens the
 * product's detail screen, or the browse screen when no library item matches.
 */
package za.co.lannelor.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.LogUtils;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Base URI of DownloadManager's provider for this app's own downloads. DownloadSyncService
     * appends a download id to it to observe one download, and its observer ignores changes
     * reported on this bare URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    public static final String EXTRA_DOWNLOAD_ID = "EXTRA_DOWNLOAD_ID";
    public static final String EXTRA_DOWNLOAD_STATUS = "EXTRA_DOWNLOAD_STATUS";
    public static final String EXTRA_LIBRARY_ITEM_ID = "EXTRA_LIBRARY_ITEM_ID";
    public static final String EXTRA_LABEL = "EXTRA_LABEL";

    /**
     * Local broadcast actions sent by updateLibraryItem, one per library download status. The
     * intent also carries the EXTRA_* values declared above.
     */
    public static final String DOWNLOAD_PENDING =
            "za.co.lannelor.sundayindependent.download.pending";
    public static final String DOWNLOAD_RUNNING =
            "za.co.lannelor.sundayindependent.download.running";
    public static final String DOWNLOAD_PAUSED =
            "za.co.lannelor.sundayindependent.download.paused";
    public static final String DOWNLOAD_SUCCESSFUL =
            "za.co.lannelor.sundayindependent.download.successful";
    public static final String DOWNLOAD_FAILED =
            "za.co.lannelor.sundayindependent.download.failed";

    public static final String TAG = LogUtils.makeLogTag(DownloadReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "Received download notification " + action);

        // Any action without a case here is only logged as unhandled.
        switch(action) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                onDownloadComplete(context, intent);
                break;
            case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                onDownloadNotificationClicked(context, intent);
                break;
            case DownloadManager.ACTION_VIEW_DOWNLOADS:
                onDownloadView(context, intent);
                break;
            default:
                Log.e(TAG, "Unhandled download receive handler");
        }
    }

    /**
     * Finds the library item whose DOWNLOAD_ID matches and whose USER_ID is the signed-in user's
     * id, so another account's row with the same download id is not picked up. It returns the
     * first matching row converted by the contract, or null when none matches, and closes the
     * cursor before returning.
     */
    @Nullable
    protected LibraryItem getLibraryItemByDownloadId(Context context, long downloadId) {
        AuthCredentials authCredentials = AccountUtils.getAuthCredentials();
        LibraryItem result = null;
        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = LannelorContract.UserLibrary.buildUserLibraryItemsUri();
        String selection = "DOWNLOAD_ID = ? AND USER_ID = ?";
        String[] selectionArgs = { String.valueOf(downloadId),
                String.valueOf(authCredentials.getUserId())
        };
        Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = LannelorContract.UserLibrary.toLibraryItem(cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * Reads the download id (0 when the extra is absent) and resolves the library item. It then
     * settles on a DownloadManager status code for that item before updating it.
     */
    protected void onDownloadComplete(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        LibraryItem libraryItem = getLibraryItemByDownloadId(context, downloadId);

        if (libraryItem != null) {
            Log.v(TAG, "Library item found for download [libraryItemId=" + libraryItem.getId() +
                ", downloadId=" + libraryItem.getDownloadId() + "]");
            Cursor cursor = DownloadUtils.getDownloadById(libraryItem.getDownloadId());
            int downloadStatus;

            // The status column from DownloadManager is used as is. When DownloadManager has no
            // row for the id, both fallback branches record STATUS_FAILED and differ only in what
            // they log.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Log.v(TAG, "Found active download [downloadId="
                        + libraryItem.getDownloadId()
                        + ", libraryItemId=" + libraryItem.getId()
                        + ", status=" + downloadStatus + "]");

            } else if (libraryItem.getStatus().equals(LibraryItem.STATUS.DOWNLOAD_RUNNING)) {
                Log.e(TAG, "Library item found with 'RUNNING' status but no download found [libraryItemId=" +
                    libraryItem.getId() + ", downloadId=" + libraryItem.getDownloadId() + "]");
                downloadStatus = DownloadManager.STATUS_FAILED;
            } else {
                Log.e(TAG, "No active download found [downloadId=" + downloadId + "]",
                        new Exception());
                downloadStatus = DownloadManager.STATUS_FAILED;
            }

            cursor.close();

            // updateLibraryItem sets the new status on libraryItem itself, so the success check
            // below must stay after this call. For example, a download reporting STATUS_SUCCESSFUL
            // becomes DOWNLOAD_SUCCESSFUL here, and processing then starts.
            updateLibraryItem(context, libraryItem, downloadStatus);

            if (libraryItem.getStatus().equals(LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL)) {
                // Asks UserLibraryFileService to process the downloaded file of this product,
                // identified by its product id.
                Intent processIntent = new Intent(context, UserLibraryFileService.class);
                processIntent.putExtra("action", "process");
                processIntent.putExtra("product_id",
                        libraryItem.getProductId());
                context.startService(processIntent);
            }
        } else {
            //not found
            Log.v(TAG, "Library item not found [downloadId=" + downloadId + "]");
            // When no item matches, no row is changed and nothing is broadcast.
            Log.v(TAG, "Download might have been cancelled. (Normal behaviort)");
        }
    }

    /**
     * Opens the detail screen for the library product tied to the clicked download, or the browse
     * screen when none matches. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
     * from a receiver's context rather than from an activity.
     */
    protected void onDownloadNotificationClicked(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        Log.v(TAG, "ACTION_NOTIFICATION_CLICKED " + downloadId);

        LibraryItem libraryItem = getLibraryItemByDownloadId(context, downloadId);

        if (libraryItem != null) {
            Intent resultIntent = new Intent(context, ProductDetailActivity.class);
            resultIntent.putExtra("_uri",
                    LannelorContract.Products.buildLibraryProductUri(libraryItem.getProductId()));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(resultIntent);
        } else {
            Intent resultIntent = new Intent(context, BrowseActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(resultIntent);
        }
    }

    /**
     * Only logs; no screen is opened for ACTION_VIEW_DOWNLOADS.
     */
    protected void onDownloadView(Context context, Intent intent){
        Log.v(TAG, "ACTION_VIEW_DOWNLOADS");
    }

    /**
     * Maps a DownloadManager status code onto libraryItem, persists it and announces it. The item
     * passed in is mutated, and onDownloadComplete relies on that to read the new status
     * afterwards.
     */
    protected void updateLibraryItem(@NonNull Context context, @NonNull LibraryItem libraryItem,
                                     int status) {
        ContentResolver contentResolver = context.getContentResolver();
        Intent intent = new Intent();

        // The ids and label let local listeners tell which library item changed.
        intent.putExtra(EXTRA_DOWNLOAD_ID, libraryItem.getDownloadId());
        intent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
        intent.putExtra(EXTRA_LABEL, libraryItem.getLabel());

        // Each listed code selects both a library status and the matching local action.
        // STATUS_FAILED and any unlisted code fall through to DOWNLOAD_FAILED.
        switch(status) {
            case DownloadManager.STATUS_PENDING:
            case 3:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_PENDING);
                intent.setAction(DOWNLOAD_PENDING);
                break;
            case DownloadManager.STATUS_RUNNING:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_RUNNING);
                intent.setAction(DOWNLOAD_RUNNING);
                break;
            case DownloadManager.STATUS_PAUSED:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_PAUSED);
                intent.setAction(DOWNLOAD_PAUSED);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL);
                intent.setAction(DOWNLOAD_SUCCESSFUL);
                break;
            case DownloadManager.STATUS_FAILED:
            default:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_FAILED);
                intent.setAction(DOWNLOAD_FAILED);
                break;
        }
        // Set after the switch: BaseActivity toasts on the new status (DOWNLOAD_FAILED).
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, libraryItem.getStatus());

        // The row is written through the provider before the products URI is notified and the
        // local broadcast is sent, so listeners that re-query see the new status.
        contentResolver.update(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibrary.toValues(libraryItem), null, null);
        contentResolver.notifyChange(
                LannelorContract.Products.buildProductsUri(), null);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }
}
