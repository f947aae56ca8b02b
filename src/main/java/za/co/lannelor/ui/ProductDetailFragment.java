/*
 * Shows one product's details, read through a CursorLoader from the product URI carried in the
 * fragment arguments. onLoadFinished passes the first row to bindProductToView. That method works
 * out price, entitlement and download status, looks up the user's library entry, fills the views
 * and chooses between the action buttons and the download progress panel. Clicks go either to the
 * hosting ProductDetailActivity or to UserLibraryFileService as intents carrying a product id and
 * an action string. The arguments are kept in mArguments, saved across recreation, and reloaded
 * under loader id 1 whenever the fragment resumes after a pause.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LibraryItem.STATUS;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.Product.DOCUMENT_TYPE;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.ApkUtils;
import za.co.lannelor.util.GooglePrice;
import za.co.lannelor.util.LocaleUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;

/**
 * A fragment that shows the details of a product.
 */
public class ProductDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(ProductDetailFragment.class);

	/**
	 * Key under which mArguments is stored in the saved instance state.
	 */
	private static final String STATE_ARGUMENTS = "arguments";

	@Bind(R.id.product_list_item_image)
	ImageView imageView;
	@Bind(R.id.product_title)
	TextView titleView;
	@Bind(R.id.download_size)
	TextView downloadSizeTextView;

	@Bind(R.id.summary)
	TextView summaryView;
	@Bind(R.id.price)
	TextView priceView;

	@Bind(R.id.publisher)
	TextView publisherView;

	/**
	 * Stays null when the status is AVAILABLE. While set, it makes the buttons open the library
	 * entry instead of downloading or buying.
	 */
	@Nullable
	public LibraryItem libraryItem;

	public Product product;
	public STATUS status;
	/**
	 * Read from the ENTITLED column, but forced to true whenever the price works out to zero or
	 * less.
	 */
	public boolean entitled = false;

	@Bind(R.id.action_button)
	Button actionButton;

	@Bind(R.id.progress_layout)
	CardView progressLayout;

	@Bind(R.id.download_progress_text1)
	TextView downloadProgressTextStart;

	@Bind(R.id.download_progress_text2)
	TextView downloadProgressTextEnd;

	@Bind(R.id.progress_bar)
	ProgressBar downloadProgressBar;

	@Bind(R.id.download_progress_cancel)
	ImageButton downloadCancel;

	@Bind(R.id.download_progress_restart)
	ImageButton downloadRestart;

	@Bind(R.id.fab)
	FloatingActionButton fab;

	/**
	 * Makes sure only a resume that follows a real pause reloads the data. The first resume is
	 * skipped because the loader has already been started by then.
	 */
	private boolean mWasPaused = false;

	private Bundle mArguments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a first creation no loader starts here; loading waits for reloadFromArguments. After
		// recreation, initLoader reattaches to the existing loader, or creates one from the
		// restored arguments.
		if(savedInstanceState != null) {
			mArguments = savedInstanceState.getParcelable(STATE_ARGUMENTS);
			getLoaderManager().initLoader(1, mArguments, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(STATE_ARGUMENTS, mArguments);
	}

	void reloadFromArguments(Bundle arguments) {
		// Keeps its own copy, so later changes the caller makes to its Bundle do not reach the
		// loader. A null argument is stored as an empty Bundle.
		mArguments = (arguments == null) ? new Bundle() : (Bundle) arguments.clone();
		reloadProductData();
	}

	private void reloadProductData() {
		// restartLoader discards any previous load and queries again with the current arguments,
		// whereas initLoader would reuse existing data.
		getLoaderManager().restartLoader(1, mArguments, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail, container, false);
		ButterKnife.bind(this, rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.unbind(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The arguments are turned back into an Intent whose data URI names the product. The null
		// projection requests every column, including STATUS and ENTITLED.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(args);
		Uri productUri = intent.getData();
		return new CursorLoader(getActivity(), productUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "Loaded product data [count=" + cursor.getCount() + "]");
		// An empty result binds nothing, so the views keep whatever they showed before.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			bindProductToView(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onPause() {
		super.onPause();
		mWasPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mWasPaused) {
			mWasPaused = false;
			reloadProductData();
		}
	}

	public void bindProductToView(Cursor cursor) {
		product = LannelorContract.Products.toProduct(cursor);
		libraryItem = null;
		// STATUS.valueOf requires the column to hold an exact constant name of STATUS.
		status = STATUS.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("STATUS")));
		entitled = cursor.getInt(cursor.getColumnIndexOrThrow("ENTITLED")) == 1;
		// Outside store mode, price stays 0. The product is then treated as free: it counts as
		// entitled and the price row is hidden.
		double price = 0;
		String priceText = "";

		if (LannelorApplication.isStoreMode()) {
			GooglePrice gPrice = LannelorContract.GoogleProducts.toGooglePrice(cursor);

			// When the store price is invalid, the product's own price is formatted with the
			// default format instead. For example, a valid store price of 25.99 is used together
			// with its own text.
			if(gPrice.isValid()) {
				price = gPrice.getPriceValue();
				priceText = gPrice.getPriceText();
			} else {
				price = product.getPrice();
				priceText = LocaleUtils.DEFAULT_PRICE_FORMAT.format(price);
			}
		}

		// display items not for sale as unlocked
		if(price <= 0) {
			entitled = true;
		}

		// The selection limits the lookup to this product and the current user, and excludes
		// REMOVED entries.
		if (!status.equals(STATUS.AVAILABLE)) {
			String libSelection = "PRODUCT_ID = ? AND USER_ID = ? AND STATUS != ?";
			String[] libArguments = new String[]{String.valueOf(product.getProductId()), String.valueOf(AccountUtils.getAuthCredentials().getUserId()), STATUS.REMOVED.toString()};
			Cursor libCursor = getActivity().getContentResolver().query(LannelorContract.UserLibrary.buildUserLibraryItemsUri(), null, libSelection, libArguments, null);
			libCursor.moveToFirst();
			libraryItem = LannelorContract.UserLibrary.toLibraryItem(libCursor);
			libCursor.close();

			// Only app products start the install check, which later relabels the action button.
			if (product.getDocumentType().equals(DOCUMENT_TYPE.APP)) {
				new getAPKArchiveInfo().execute();
			}
		}

		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
		}

		int imageHeight = getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
		int imageWidth = getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);

		String resizedImageURL = product.getProductImageURL();

		// The cover URL is formatted for the medium jacket size. Picasso's resize(0, height) then
		// scales to that height while keeping the aspect ratio, and the placeholder is shown both
		// while loading and on error.
		resizedImageURL = LannelorAPIUtils.formatCoverImageUrl(resizedImageURL, imageWidth, imageHeight);

		Picasso.with(getActivity())
				.load(resizedImageURL)
				.resize(0, imageHeight)
				.placeholder(R.drawable.image_placeholder)
				.error(R.drawable.image_placeholder)
				.into(imageView);

		titleView.setText(product.getLabel());

		// The size is converted to int before formatting, so values above the int range do not
		// survive the conversion intact.
		downloadSizeTextView.setText("Download (" + Formatter.formatShortFileSize(getActivity(), product.getProductDownloadSize().intValue()) + ")");

		String pub = product.getPublisher();
		publisherView.setText(pub);

		String description = processProductDescription(product.getProductDescription());
		if(TextUtils.isEmpty(description)) {
			description = getString(R.string.DESCRIPTION);
		}
		summaryView.setText(description);

		// A zero price reads as free in store mode; otherwise the price row is hidden.
		if (price <= 0 ) {
			if(LannelorApplication.isStoreMode()) {
				priceView.setText(getString(R.string.price_free));
			} else {
				priceView.setVisibility(View.GONE);
			}
		} else {
			priceView.setText(priceText);
		}

		// The checks run in priority order: a library entry means open, then entitled or free
		// means download, and anything else means buy. Example: no library entry, price 10 and not
		// entitled gives the cart icon.
		if (libraryItem != null) {
			fab.setImageResource(R.drawable.ic_action_open_doc);
			actionButton.setText(getString(R.string.purchase_view_library));
		} else if (entitled || price <= 0 ){
			fab.setImageResource(R.drawable.ic_action_download_light);
			actionButton.setText(getString(R.string.purchase_add_library));
		} else {
			fab.setImageResource(R.drawable.ic_action_cart_light);
			actionButton.setText(getString(R.string.purchase_buy_library));
		}

		// Only AVAILABLE and COMPLETE show the floating button and the action button. Each
		// download state hides both of them and shows the progress panel instead.
		switch (status) {
			case AVAILABLE:
			case COMPLETE:
				fab.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				break;
			case DOWNLOAD_PENDING:
				// Download Pending : Spinner only
				downloadProgressBar.setProgress(0);
				downloadProgressBar.setIndeterminate(true);
				downloadProgressTextStart.setText(getString(R.string.download_item_pending));
				downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_RUNNING:
				// A running download with no library entry leaves the views exactly as they were.
				if (libraryItem != null) {
					updateDownloadProgress(libraryItem);

					downloadCancel.setVisibility(View.VISIBLE);
					downloadRestart.setVisibility(View.GONE);
					fab.setVisibility(View.GONE);
					actionButton.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
				}

				break;
			case DOWNLOAD_PAUSED:
				downloadProgressBar.setProgress(0);
				downloadProgressBar.setIndeterminate(true);
				downloadProgressTextStart.setText(getString(R.string.download_item_paused));
				downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			// A failed download shows a determinate empty bar with only the restart control
			// visible.
			case DOWNLOAD_FAILED:
				downloadProgressBar.setProgress(0);
				downloadProgressBar.setIndeterminate(false);
				downloadProgressTextStart.setText(getString(R.string.download_item_failed));
				downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.VISIBLE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_SUCCESSFUL:
			case PROCESSING:
				downloadProgressBar.setProgress(0);
				downloadProgressBar.setIndeterminate(true);
				downloadProgressTextStart.setText(getString(R.string.download_item_processing));
				downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			// Any other status only hides the progress panel and leaves the button visibility
			// untouched.
			default:
				progressLayout.setVisibility(View.GONE);

		}
	}

	@OnClick({R.id.fab, R.id.action_button})
	protected void openLibraryItem() {
		// Assumes the host is a ProductDetailActivity. Outside store mode, the product is
		// downloaded without checking entitlement.
		ProductDetailActivity activity = (ProductDetailActivity) getActivity();
		if (libraryItem != null) {
			activity.openLibraryItem(libraryItem);
		} else if(LannelorApplication.isStoreMode()) {
			if(entitled) {
				activity.downloadProduct(product);
			} else {
				activity.purchaseProduct(product);
			}
		} else {
			activity.downloadProduct(product);
		}
	}

	@OnClick(R.id.download_progress_cancel)
	protected void cancelDownload() {
		// A stop request is sent only when the library entry reports that the download can be
		// cancelled.
		if (libraryItem != null && libraryItem.isDownloadCancellable()) {

			Intent stopDownloadIntent = new Intent(getActivity(), UserLibraryFileService.class);

			stopDownloadIntent.putExtra("product_id", product.getProductId());
			stopDownloadIntent.putExtra("action", "cancel_download");

			getActivity().startService(stopDownloadIntent);
		} else {
			Log.v(TAG, "No download to stop.");
		}
	}

	@OnClick(R.id.download_progress_restart)
	void restartDownload() {
		if (libraryItem != null) {
			Intent restartDownloadIntent = new Intent(getActivity(), UserLibraryFileService.class);

			restartDownloadIntent.putExtra("product_id", product.getProductId());
			restartDownloadIntent.putExtra("action", "restart_download");

			getActivity().startService(restartDownloadIntent);
		} else {
			Log.v(TAG, "No download to restart.");
		}
	}

	/**
	 * Asks for confirmation first. Yes sends a delete action for this product to
	 * UserLibraryFileService; no only closes the dialog.
	 */
	public void removeLibraryItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.alert_dialog_remove_this_item)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent removeFromLibraryIntent = new Intent(getActivity(), UserLibraryFileService.class);
						removeFromLibraryIntent.putExtra("action", "delete");
						removeFromLibraryIntent.putExtra("product_id", product.getProductId());
						getActivity().startService(removeFromLibraryIntent);
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@WorkerThread
	public void updateDownloadProgress(@NonNull LibraryItem libraryItem) {
		// Both byte counts are copied into final longs before posting, so the Runnable draws from
		// that snapshot. runOnUiThread runs it at once when the caller is already on the UI
		// thread, as happens from bindProductToView.
		final long currentBytes = libraryItem.getDownloadBytes();
		final long maxBytes = libraryItem.getDownloadSize();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int percentage = 0;
				// The zero check avoids dividing by zero. Example: 30 MB of 120 MB gives 3000 /
				// 120 = 25 percent.
				if (maxBytes > 0) {
					percentage = (int) (currentBytes * 100 / maxBytes);
				}

				String strCurrentDown = Formatter.formatShortFileSize(getActivity(), currentBytes);
				String strTotalDown = Formatter.formatShortFileSize(getActivity(), maxBytes);

				String progressString = strCurrentDown + " / " + strTotalDown;

				if (percentage <= 0) {
					// Download still hasn't started.
					downloadProgressBar.setIndeterminate(true);
					downloadProgressBar.setProgress(0);
					downloadProgressTextStart.setText(getString(R.string.download_item_preparing));
					downloadProgressTextEnd.setText(Formatter.formatShortFileSize(getActivity(), maxBytes));
				} else if (percentage < 100) {
					// Download has started
					downloadProgressBar.setIndeterminate(false);
					downloadProgressBar.setProgress(percentage);
					downloadProgressTextStart.setText(progressString);
					downloadProgressTextEnd.setText(percentage + "%");
				} else if (percentage >= 100) {
					// Download is basically complete
					downloadProgressBar.setIndeterminate(true);
					downloadProgressBar.setProgress(100);
					downloadProgressTextStart.setText(getString(R.string.download_item_completing));
					downloadProgressTextEnd.setText(Formatter.formatShortFileSize(getActivity(), maxBytes));
					// Hide Buttons
					downloadCancel.setVisibility(View.GONE);
					downloadRestart.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Replaces each literal backslash-r-backslash-n sequence in the text with two line separators,
	 * which produces a blank line. Null or empty input is returned unchanged.
	 */
	String processProductDescription(String productDescription) {
		if (!TextUtils.isEmpty(productDescription)) {
			productDescription = productDescription.replace("\\r\\n", System.getProperty("line.separator")
					+ System.getProperty("line.separator"));
		}

		return productDescription;
	}

	/**
	 * onPreExecute disables the action button, doInBackground checks whether the library entry's
	 * package is installed, and onPostExecute relabels the button and enables it again.
	 */
	private class getAPKArchiveInfo extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is false when there is no library entry or when its package name is
			// empty.
			return (libraryItem != null && !TextUtils.isEmpty(libraryItem.getPackageName()) && ApkUtils.isPackageInstalled(libraryItem));
		}

		@Override
		protected void onPostExecute(Boolean isInstalled) {
			// A fragment whose view is gone, as after leaving the screen, has no button to set.
			if (getView() == null) {
				return;
			}
			if (isInstalled) {
				actionButton.setText(getString(R.string.purchase_view_library));
			} else {
				actionButton.setText(getString(R.string.purchase_install_library));
			}

			actionButton.setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			// The button stays disabled until the check finishes, so it cannot be tapped under a
			// label that may be about to change.
			actionButton.setEnabled(false);
		}
	}

}
