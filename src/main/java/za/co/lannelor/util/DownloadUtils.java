package za.co.lannelor.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.DownloadSyncService;

/**
 * Utility class for downloading content.
 */
public abstract class DownloadUtils {

	private static final String TAG = LogUtils.makeLogTag(DownloadUtils.class);

	/**
	 * Searches Android's {@link DownloadManager} for a {@link DownloadManager.Request} for the specific id.
	 *
	 * @param id the unique identifier for the download request
	 * @return the cursor for the request
	 */
	public static Cursor getDownloadById(final long id) {
		final Context context = LannelorApplication.instance().getApplicationContext();
		final DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);

		final DownloadManager downloadManager =
				(DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Filtering by a single id gives at most one row, and the caller must close the cursor.
		return downloadManager.query(query);
	}

	/**
	 * Creates a Android {@link DownloadManager.Request}.
	 *
	 * @param downloadUri The URI to the content
	 * @return the download request
	 */
	private static DownloadManager.Request getDownloadRequest(final Uri downloadUri) {
		final DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		// Roaming is excluded even though mobile data is allowed.
		request.setAllowedOverRoaming(false);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
				DownloadManager.Request.NETWORK_MOBILE);
		request.setVisibleInDownloadsUi(false);

		return request;
	}

	/**
	 * Enqueue an Android {@link DownloadManager.Request}.
	 *
	 * @param request the Android download request
	 * @return the unique download request id
	 */
	private static long enqueueDownload(final DownloadManager.Request request) {
		final DownloadManager downloadManager = (DownloadManager) LannelorApplication.instance()
				.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

		return downloadManager.enqueue(request);
	}

	/**
	 * Remove a {@link DownloadManager.Request} from the {@link DownloadManager} queue.
	 * <p>
	 * The downloaded file associated with the removed {@link DownloadManager.Request} will be deleted.
	 * </p>
	 *
	 * @param id the {@link DownloadManager.Request} id
	 * @see DownloadManager#remove(long...)
	 */
	public static void removeDownloadById(final long id) {
		final DownloadManager downloadManager = (DownloadManager) LannelorApplication.instance()
				.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManager.remove(id);
	}

	/**
	 * Starts the library item download.
	 *
	 * @param context      the android context
	 * @param product      the product
	 * @param downloadsDir the download directory
	 * @return the library item
	 */
	@NonNull
	public static LibraryItem startNewLibraryItemDownload(@NonNull final Context context,
	                                                      @NonNull final Product product,
	                                                      @NonNull final File downloadsDir) {

		final LibraryItem libraryItem = new LibraryItem();
		libraryItem.setUserId(AccountUtils.getAuthCredentials().getUserId());
		libraryItem.setLabel(product.getLabel());
		libraryItem.setDownloadUrl(product.getProductDownloadURL());
		libraryItem.setDownloadSize(product.getProductDownloadSize());
		libraryItem.setImageUrl(product.getProductImageURL());
		libraryItem.setProductId(product.getProductId());
		libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_RUNNING);
		final AuthCredentials authCredentials =
				LannelorApplication.instance().getAuthCredentials();
		// The file name is userId_productId: user 12 and product 345 give "12_345". The same user
		// and product always map to the same name.
		final String newFilename = String.valueOf(authCredentials.getUserId()) + "_" +
				String.valueOf(libraryItem.getProductId());
		// The stored path must match where the request writes. So downloadsDir should be the
		// external files directory for EXTERNAL_FILE_TYPE_DOWNLOADS.
		libraryItem.setFilePath(new File(downloadsDir.getAbsolutePath(),
				newFilename));

		final DownloadManager.Request request =
				getDownloadRequest(Uri.parse(libraryItem.getDownloadUrl()));

		request.setDestinationInExternalFilesDir(context,
				LannelorApplication.EXTERNAL_FILE_TYPE_DOWNLOADS, newFilename);
		request.setTitle(libraryItem.getLabel());
		request.setDescription(
				context.getString(R.string.download_notification_description));

		Log.v(TAG,
				"Downloading [path=" + libraryItem.getFilePath() + "]");

		// store the id created by the DownloadManager
		final long downloadId = enqueueDownload(request);
		// The download id is set before the insert so the stored row carries it.
		libraryItem.setDownloadId(downloadId);

		// update database
		final Uri itemUri = context.getContentResolver()
				.insert(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
						LannelorContract.UserLibrary.toValues(libraryItem));
		// The row id from the returned URI is needed before the intent is built, because the
		// service receives it.
		libraryItem.setId(Long.valueOf(LannelorContract.UserLibrary.getUserLibraryItemId(itemUri)));

		// create the intent
		Intent intent = new Intent(context, DownloadSyncService.class);
		// The service reads the DownloadManager id, the library row id and the product id under
		// these keys.
		intent.putExtra("download_id", libraryItem.getDownloadId());
		intent.putExtra("library_item_id", libraryItem.getId());
		intent.putExtra("product_item_id", libraryItem.getProductId());
		context.startService(intent);

		// tell the database to notify that the values have changed
		context.getContentResolver()
				.notifyChange(LannelorContract.Products.buildLibraryProductUri(libraryItem.getProductId()), null);
		context.getContentResolver()
				.notifyChange(LannelorContract.Products.buildProductUri(libraryItem.getProductId()), null);
		context.getContentResolver()
				.notifyChange(LannelorContract.Products.buildProductsUri(), null);

		return libraryItem;
	}
}
