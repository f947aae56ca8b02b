/*
 * Lists the user's entitled products whose library status is not COMPLETE or REMOVED and shows
 * each row's download state. The user can open a product or queue every listed product for
 * download. A loader queries the library products URI, and onLoadFinished hands the first cursor
 * to a new ProductRecyclerAdapter and swaps in later ones. The show*View methods switch between
 * loading, empty and list states. The adapter reads product fields from its own cursor but status
 * and byte counts from the shared mCursor field. Download-all reruns the same filter on a worker
 * thread and starts UserLibraryFileService once per product.
 */
package za.co.lannelor.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;
import za.co.lannelor.ui.widget.RecyclerImageOnScrollListener;
import za.co.lannelor.util.AnalyticsManager;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.util.UIUtil;

public class DownloadsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(DownloadsActivity.class);
    /**
     * Lets initLoader, restartLoader and the callbacks all refer to the same loader.
     */
    private static final int LOADER_ID = 18;

    @Bind(R.id.list_view)
    public RecyclerView mListView;
    @Bind(R.id.progress_layout)
    public FrameLayout mProgressLayout;
    @Bind(R.id.empty_list_view)
    public FrameLayout mEmptyListView;
    @Bind(R.id.list_header_title)
    public TextView listHeaderTitle;
    @Bind(R.id.list_header_btn)
    public TextView listHeaderBtn;
    @Bind(R.id.list_header)
    public LinearLayout listHeader;

    protected GridLayoutManager mLayoutManager;

    /**
     * Last cursor delivered by the loader. It is kept so it can be closed when a newer one
     * arrives, and the adapter's bind step reads from it directly.
     */
    private Cursor mCursor;

    private CursorRecyclerAdapter mCursorAdapter;

    /**
     * Lets onResume tell a return to the screen apart from the first resume after onCreate, which
     * has already started the loader.
     */
    private boolean wasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downloads);
        // Zero animations for both enter and exit, so switching to this screen does not animate.
        overridePendingTransition(0,0);

        // A span count of 1 makes the grid a single-column list.
        mLayoutManager = new GridLayoutManager(this, 1);
        mListView.setLayoutManager(mLayoutManager);
        mListView.addOnScrollListener(new RecyclerImageOnScrollListener(this));

        // After recreation, initLoader reuses the existing loader and its data. On a fresh start,
        // restartLoader drops any earlier loader so the query runs anew.
        if (savedInstanceState != null) {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }

        listHeaderTitle.setText(getString(R.string.available));
        listHeaderBtn.setText(getString(R.string.download_all));
        listHeaderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadAllSelect(v);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries only after a real pause, so rows pick up statuses that changed while the
        // screen was away.
        if(wasPaused) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        wasPaused=false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every new loader first switches the screen to the spinner; onLoadFinished later replaces
        // it with the list or the empty view.
        showLoadingView();

        // The selection keeps rows that have an entitlement and whose library status is missing or
        // is neither COMPLETE nor REMOVED. The two arguments fill the question marks in that
        // order. onDownloadAllSelect repeats this filter, so the two must change together.
        return new CursorLoader(
                this,
                LannelorContract.Products.buildLibraryProductsUri(),
                null,
                "entitlements._id IS NOT NULL AND ( user_library.STATUS IS NULL OR (user_library.STATUS != ? AND user_library.STATUS != ?))",
                new String[]{
                        LibraryItem.STATUS.COMPLETE.toString(),
                        LibraryItem.STATUS.REMOVED.toString()
                },
                LannelorContract.Products.getDefaultLibrarySortOrder()
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is built once, from the first cursor; later results reach it only through
        // swapCursor below.
        if (mCursorAdapter == null) {
            mCursorAdapter = new ProductRecyclerAdapter(data);
            mListView.setAdapter(mCursorAdapter);
        }
        // A new cursor closes the previous one and is swapped into the adapter. The same cursor
        // delivered again is left untouched.
        if (mCursor != null && mCursor != data) {
            mCursor.close();
            mCursorAdapter.swapCursor(data);
        }

        // mCursor must stay the adapter's cursor, because onBindViewHolder reads STATUS and byte
        // counts from it instead of from its own argument.
        mCursor = data;

        if (mCursor == null || mCursor.getCount() == 0) {
            showEmptyView();
        } else {
            // Rewinds to before the first row, the position a fresh query cursor starts at.
            mCursor.moveToPosition(-1);
            showListView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter when the loader's data is released, so no row reads
        // from it afterwards.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Each show method makes exactly one of the spinner, the empty view or the list visible. The
     * header with its download-all button appears only together with the list.
     */
    private void showLoadingView() {
        listHeader.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mEmptyListView.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        listHeader.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mEmptyListView.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
    }

    private void showListView() {
        listHeader.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        mEmptyListView.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the detail screen for one library product, passing its URI under the _uri extra after
     * logging the selection.
     */
    public void onProductSelected(int productId) {
        Uri uri = LannelorContract.Products.buildLibraryProductUri(productId);

        AnalyticsManager.sendEvent("Library", "select_product", String.valueOf(productId));
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("_uri", uri);
        startActivity(intent);
    }

    public void onDownloadAllSelect(View clickedView) {
        // The content query runs on a plain thread to keep it off the UI thread; starting services
        // from there needs no view access.
        new Thread() {
            @Override
            public void run() {
                // Uses the same filter as onCreateLoader but projects only product ids, so it
                // picks the products the list's query would return.
                Cursor cursor = getContentResolver().query(
                        LannelorContract.Products.buildLibraryProductsUri(),
                        new String[]{"products.product_id"},
                        "entitlements._id IS NOT NULL AND ( user_library.STATUS IS NULL OR (user_library.STATUS != ? AND user_library.STATUS != ?))",
                        new String[]{
                                LibraryItem.STATUS.COMPLETE.toString(),
                                LibraryItem.STATUS.REMOVED.toString()
                        },
                        LannelorContract.Products.getDefaultLibrarySortOrder()
                );
                // Each row starts UserLibraryFileService with action download and that row's
                // product id, one intent per product. An empty result starts nothing.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int productId = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    "product_id"));
                            Intent intent = new Intent(
                                    DownloadsActivity.this, UserLibraryFileService.class);
                            intent.putExtra("action", "download");
                            intent.putExtra("product_id", productId);
                            startService(intent);
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
            }
        }.start();
    }

    /**
     * Binds library rows to list_item_product_sm views, using the cursor handed over by
     * onLoadFinished.
     */
    class ProductRecyclerAdapter extends CursorRecyclerAdapter<ViewHolder> {
        private final LayoutInflater layoutInflater;

        public ProductRecyclerAdapter(Cursor c) {
            super(c);
            layoutInflater = LayoutInflater.from(DownloadsActivity.this);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
            // Product fields come from the adapter's positioned cursor, while the status below
            // comes from mCursor.
            final Product product = LannelorContract.Products.toProduct(cursor);

            // valueOf throws when the stored text is not the exact name of a STATUS constant.
            LibraryItem.STATUS status=LibraryItem.STATUS.valueOf(
                    mCursor.getString(
                            mCursor.getColumnIndexOrThrow("STATUS")));

            //Set image
            String imageUrl = product.getProductImageURL();
            // Both dimensions shape the cover URL. Picasso then scales the image to the height
            // only; a target width of 0 keeps the aspect ratio.
            final int imageViewHeight = getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
            int imageViewWidth = getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);

            imageUrl = LannelorAPIUtils.formatCoverImageUrl(
                    imageUrl,
                    imageViewWidth,
                    imageViewHeight
            );

            // The placeholder shows while the cover loads and also replaces a cover that fails to
            // load.
            Picasso.with(DownloadsActivity.this)
                    .load(imageUrl)
                    .resize(0, imageViewHeight)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(holder.iconView);
            holder.titleView.setText(product.getLabel());
            holder.text1View.setText(UIUtil.showProductSubLine(product));
            holder.text2View.setText("Available");

            // A new listener on every bind captures this row's product, so a recycled view opens
            // the product it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProductSelected(product.getProductId());
                }
            });

            // Failed, error and available rows show the Available text. Running and processing
            // rows show a progress bar. Pending and paused rows show the loading area with the bar
            // disabled. A status with no case here changes no visibility, so the row keeps
            // whatever the recycled holder last showed. COMPLETE and REMOVED rows are kept out by
            // the query.
            switch (status) {
                case DOWNLOAD_FAILED:
                case ERROR:
                case AVAILABLE:
                    holder.progressBar.setEnabled(false);
                    holder.loadingView.setVisibility(View.GONE);
                    holder.text2View.setVisibility(View.VISIBLE);
                    break;
                case DOWNLOAD_RUNNING:
                case PROCESSING:
                    int downloadedBytes =
                            mCursor.getInt(mCursor.getColumnIndex(
                                    "DOWNLOAD_BYTES"));
                    int totalBytes =
                            mCursor.getInt(mCursor.getColumnIndex(
                                    "DOWNLOAD_TOTAL_BYTES"));

                    int percentage = 0;
                    if(totalBytes > 0) {
                        // The long cast stops overflow. For 30,000,000 of 60,000,000 bytes,
                        // 3,000,000,000 / 60,000,000 gives 50, while 30,000,000 * 100 in int would
                        // exceed 2,147,483,647. A total of 0 leaves the percentage at 0.
                        percentage = (int) (((long)downloadedBytes * 100) / totalBytes);
                    }

                    // A percentage of 0 or less, or of 100 or more, shows an indeterminate bar;
                    // only 1 to 99 shows a determinate value.
                    if (
                            percentage <= 0
                    ) {
                        holder.progressBar.setIndeterminate(true);
                        holder.progressBar.setProgress(0);
                    } else if (
                            percentage < 100
                    ) {
                        holder.progressBar.setIndeterminate(false);
                        holder.progressBar.setProgress(percentage);
                    } else if (
                            percentage >= 100
                    ) {
                        holder.progressBar.setIndeterminate(true);
                        holder.progressBar.setProgress(100);
                    }

                    holder.progressBar.setEnabled(true);
                    holder.loadingView.setVisibility(View.VISIBLE);
                    holder.text2View.setVisibility(View.GONE);
                    break;
                case DOWNLOAD_PENDING:
                case DOWNLOAD_PAUSED:
                    holder.progressBar.setEnabled(false);
                    holder.loadingView.setVisibility(View.VISIBLE);
                    holder.text2View.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot lets the RecyclerView add the view itself while the
            // parent's layout params still apply.
            View v = layoutInflater.inflate(R.layout.list_item_product_sm, parent, false);

            return new ViewHolder(v);
        }
    }

    /**
     * Holds one row's views. Every bound id must exist in list_item_product_sm, or the binding in
     * the constructor throws.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(android.R.id.title)
        public TextView titleView;
        @Bind(android.R.id.text1)
        public TextView text1View;
        @Bind(android.R.id.text2)
        public TextView text2View;
        @Bind(android.R.id.icon)
        public ImageView iconView;

        @Bind(android.R.id.progress)
        public ProgressBar progressBar;
        @Bind(R.id.progress_label)
        public TextView progressLabel;
        @Bind(R.id.loading_layout)
        public LinearLayout loadingView;

        public ViewHolder(View v) {
            super(v);

            // Fills the annotated fields from the row view at construction, so onBindViewHolder
            // can use them directly.
            ButterKnife.bind(this, v);
        }
    }
}
