/*
 * Keeps download progress in the user library current while downloads run. Each start intent names
 * a download id, and handleCommand registers the single shared DownloadProgressObserver on that
 * download's DownloadManager URI. Each change reported there is read back from DownloadManager and
 * copied, as downloaded and total bytes, into the matching library row. The observer is
 * unregistered from all its URIs when the service is destroyed.
 */
package za.co.lannelor.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.receiver.DownloadReceiver;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.LogUtils;

public class DownloadSyncService extends Service {
    public static final String EXTRA_DOWNLOAD_ID = "download_id";
    public static final String EXTRA_LIBRARY_ITEM_ID = "library_item_id";
    public static final String EXTRA_PRODUCT_ITEM_ID = "product_item_id";

    protected DownloadProgressObserver downloadProgressObserver;
    protected Handler handler;

    @Override
    public void onCreate() {
        // The Handler binds to the thread running onCreate, which is the main thread, so onChange
        // callbacks are delivered there.
        handler = new Handler();
        downloadProgressObserver = new DownloadProgressObserver(handler);
    }

    public void handleCommand(@Nullable Intent intent, int startId) {
        if(intent != null) {
            // A missing extra gives -1, and an observer is still registered on the URI ending in
            // -1.
            long downloadId = intent.getLongExtra(EXTRA_DOWNLOAD_ID, -1);

            Uri downloadManagerUri = DownloadReceiver.CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(downloadId))
                    .build();

            // notifyForDescendants is true, so changes on sub-paths of the download URI are
            // delivered too.
            getApplicationContext().getContentResolver().registerContentObserver(
                    downloadManagerUri,
                    true,
                    downloadProgressObserver);
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so the observer gets registered again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        getApplicationContext().getContentResolver().unregisterContentObserver(downloadProgressObserver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class DownloadProgressObserver extends ContentObserver {
        private final String TAG = LogUtils.makeLogTag(DownloadUtils.class);
        public DownloadProgressObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes reported on the bare my_downloads URI carry no download id, so only
            // per-download URIs are handled.
            if (!uri.equals(DownloadReceiver.CONTENT_URI)) {
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                long downloadId = Long.valueOf(uri.getPathSegments().get(1));
                Cursor cursor = DownloadUtils.getDownloadById(downloadId);

                if (cursor != null && cursor.moveToFirst()) {
                    long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long downloadedTotalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    cursor.close();

                    // Rows whose status is REMOVED are skipped, and only the first remaining row
                    // for this download id is updated.
                    String selection = "DOWNLOAD_ID = ? AND STATUS != ?";
                    String[] selectionArgs = {String.valueOf(downloadId), LibraryItem.STATUS.REMOVED.toString()
                    };
                    Cursor userLibraryItemCursor = contentResolver.query(
                            LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                            null, selection, selectionArgs, null);

                    LibraryItem libraryItem = null;

                    if (userLibraryItemCursor.getCount() > 0) {
                        userLibraryItemCursor.moveToFirst();
                        libraryItem = LannelorContract.UserLibrary.toLibraryItem(userLibraryItemCursor);
                    }
                    userLibraryItemCursor.close();

                    if(libraryItem != null) {
                        libraryItem.setDownloadBytes(downloadedBytes);
                        libraryItem.setDownloadTotalBytes(downloadedTotalBytes);
                        // Only the byte counters change before the row is written back. Just this
                        // product's URI is notified, so screens showing that product can refresh
                        // its progress.
                        contentResolver.update(
                                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                                LannelorContract.UserLibrary.toValues(libraryItem), null, null);

                        contentResolver.notifyChange(LannelorContract.Products.buildProductUri(
                                libraryItem.getProductId()), null);
                    } else {
                        Log.w(TAG, "Library item was null");
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    Log.w(TAG, "Download was null");
                }

            } else {
                Log.w(TAG, "Download progress ignored [Uri=" + uri + "]");
            }
        }
    }
}
