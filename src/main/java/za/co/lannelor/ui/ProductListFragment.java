/*
 * Shows products from a loader cursor in a grid RecyclerView and lets the user pull to refresh.
 * onCreateView inflates the subclass's layout, binds the views and starts the loader.
 * onLoadFinished creates or feeds the ProductRecyclerAdapter and switches between the list and the
 * empty view. A refresh asks the host BrowseActivity to reload API data, and a local sync
 * broadcast, received only between onResume and onPause, stops the spinner. The app bar offset
 * enables pull-to-refresh only while the bar is fully expanded, and subclasses choose the loader
 * id, both layouts and what a tap or long press does.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;
import za.co.lannelor.ui.widget.RecyclerImageOnScrollListener;
import za.co.lannelor.util.GooglePrice;
import za.co.lannelor.util.LocaleUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.util.UIUtil;

/**
 * The host must be a BrowseActivity, because onRefresh, onPause and onResume cast getActivity() to
 * it.
 */
public abstract class ProductListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = LogUtils.makeLogTag(ProductListFragment.class);

    @Bind(R.id.list_view)
    protected RecyclerView mListView;

    @Bind(R.id.loading)
    protected ProgressBar mLoadingView;

    @Bind(R.id.empty_list_view)
    protected LinearLayout emptyListText;

    @Bind(R.id.swipe_refresh_layout)
    protected SwipeRefreshLayout mSwipeRefresh;

    protected GridLayoutManager mLayoutManager;

    protected ViewGroup mRootView;

    /**
     * Kept across view rebuilds so the list can be reattached without a new load; it is created on
     * the first onLoadFinished.
     */
    private CursorRecyclerAdapter mCursorAdapter;
    /**
     * Last cursor delivered by the loader; onLoadFinished closes it when a different one arrives,
     * and onBindViewHolder reads the STATUS column from it.
     */
    private Cursor mCursor;
    /**
     * Set in onPause so the next onResume knows it follows a pause; the first onResume after
     * creation skips the reload because onCreateView has just started the loader.
     */
    private boolean mWasPaused = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = (ViewGroup)inflater.inflate(getProductListLayout(),
                container, false);
        // Binding must come before any use of mListView or mSwipeRefresh below, since those fields
        // are null until then.
        ButterKnife.bind(this, mRootView);

        mLayoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.lannelor_grid_count));
        mListView.setLayoutManager(mLayoutManager);
        // A view built again for a fragment that kept its adapter, as after the back stack or a
        // pager detach, shows that adapter; onLoadFinished sets it only when it creates it.
        if (mCursorAdapter != null) {
            mListView.setAdapter(mCursorAdapter);
        }

        mListView.addOnScrollListener(
                new RecyclerImageOnScrollListener(getActivity()));

        mSwipeRefresh.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3
        );
        mSwipeRefresh.setOnRefreshListener(this);

        // After a configuration change initLoader reconnects to the existing loader and redelivers
        // its cursor; on a fresh start restartLoader discards any old loader so the query runs
        // again.
        if(savedInstanceState != null){
            getLoaderManager().initLoader(getLoaderId(), null, this);
        }
        else {
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }

        return mRootView;
    }

    @Override
    public void onRefresh() {
        // Asks the host, with a span of one minute, whether a reload may start; when it may not,
        // the spinner that the swipe gesture started is turned off here.
        BrowseActivity activity = (BrowseActivity)getActivity();
        if(activity.canReloadApiData(DateUtils.MINUTE_IN_MILLIS)){
            activity.reloadApiData();
        }
        else {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // The receiver and the offset listener are removed here and added again in onResume, so
        // they are registered only while the fragment is resumed.
        mWasPaused = true;
        BrowseActivity activity = (BrowseActivity)getActivity();
        LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(syncBroadcastReceiver);
        if (activity.mAppBarLayout != null) {
            activity.mAppBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Only a resume that follows a pause reloads. A spinner left running from before the pause
        // is stopped, since the sync broadcast that would stop it could not be received while
        // unregistered.
        if(mWasPaused) {
            mWasPaused = false;
            mSwipeRefresh.setRefreshing(false);
            // Reload the cursor.
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }

        // Listen for API sync updates.
        BrowseActivity activity = (BrowseActivity)getActivity();
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                syncBroadcastReceiver,
                new IntentFilter("za.co.lannelor.sundayindependent.intent.action.API_SYNC")
        );
        if (activity.mAppBarLayout != null) {
            activity.mAppBarLayout.addOnOffsetChangedListener(this);
        }
    }

    /**
     * Listens to the API sync broadcast messages.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any sync broadcast only stops the spinner; this receiver does not reload the list
            // itself.
            mSwipeRefresh.setRefreshing(false);
        }
    };

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only when the app bar is fully expanded: an offset of 0 enables
        // it, while any collapsed offset such as -56 disables it.
        mSwipeRefresh.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {

        // On the first delivery the adapter is built around this cursor and attached, so no swap
        // is needed for it.
        if(mCursorAdapter == null) {
            mCursorAdapter = new ProductRecyclerAdapter(data);
            mListView.setAdapter(mCursorAdapter);
        }

        // On a later delivery of a new cursor, the old one is closed and the adapter is switched
        // to the new one. Redelivering the same cursor, as initLoader may do, changes nothing.
        if(mCursor != null && mCursor != data){
            mCursor.close();
            mCursorAdapter.swapCursor(data);
        }
        mCursor = data;

        // Show the empty view instead of the list when it has no items.
        if(mCursor != null){
            if(mCursor.getCount() == 0){
                showEmptyView();
            }
            else {
                mCursor.moveToPosition(-1);
                showListView();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter stops using the loader's cursor once the loader resets it.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * The three show methods keep exactly one of the loading bar, the list and the empty text
     * visible; the swipe layout is shown only together with the list.
     */
    protected void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
        emptyListText.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mSwipeRefresh.setVisibility(View.GONE);
    }

    protected void showListView() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        emptyListText.setVisibility(View.GONE);
        mSwipeRefresh.setVisibility(View.VISIBLE);
    }

    protected void showEmptyView() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        emptyListText.setVisibility(View.VISIBLE);
        mSwipeRefresh.setVisibility(View.GONE);
    }

    /**
     * Subclasses supply the loader id, the list and item layouts, and the tap and long-press
     * actions, each of which is given the product id.
     */
    public abstract int getLoaderId();

    public abstract int getProductListLayout();

    public abstract int getProductItemLayout();

    public abstract void onProductSelected(int productId);

    public abstract void onProductLongSelect(int productId);

    public interface Callbacks {
        int getLoaderId();

        int getProductListLayout();

        int getProductItemLayout();

        void onProductSelected(int productId);

        void onProductLongSelect(int productId);
    }

    /**
     * An Adapter for binding {@link za.co.lannelor.provider.LannelorContract.Products}.
     */
    class ProductRecyclerAdapter extends CursorRecyclerAdapter<ViewHolder> {

        private final LayoutInflater layoutInflater;

        public ProductRecyclerAdapter(Cursor c) {
            super(c);
            layoutInflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Listeners are cleared on recycling so a recycled holder does not keep acting on the
            // product it last showed until it is bound again.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            super.onViewRecycled(holder);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item layout comes from the subclass; attachToRoot is false because the
            // RecyclerView adds the view itself.
            View v = layoutInflater.inflate(getProductItemLayout(),
                    parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
            final LannelorApplication application = LannelorApplication.instance();
            // Each bind turns the current cursor row into a Product; subLineView is filled only if
            // the item layout has it.
            final Product product = LannelorContract.Products.toProduct(cursor);
            holder.labelView.setText(product.getLabel());

            if(holder.subLineView != null){
                holder.subLineView.setText(UIUtil.showProductSubLine(product));
            }

            // Populate the imageView with the jacket image.
            String imageUrl = product.getProductImageURL();
            // Both dimensions go into the image URL, but Picasso resizes only by height: a width
            // of 0 keeps the image's aspect ratio.
            final int imageViewHeight = application.getResources()
                    .getDimensionPixelSize(R.dimen.jacket_img_height_md);
            final int imageViewWidth = application.getResources()
                    .getDimensionPixelSize(R.dimen.jacket_img_width_md);

            imageUrl = LannelorAPIUtils.formatCoverImageUrl(
                    imageUrl, imageViewWidth, imageViewHeight);
            Picasso.with(getActivity()).load(imageUrl)
                    .resize(0, imageViewHeight)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(holder.imageView);

            // Optionally display the product price if we are in store
            // mode.
            if(holder.priceText != null) {

                // price stays 0 outside store mode, so there the price view is always hidden
                // below.
                double price = 0;
                if(LannelorApplication.isStoreMode()) {
                    final GooglePrice googlePrice =
                            LannelorContract.GoogleProducts
                                    .toGooglePrice(cursor);

                    // A valid Google price supplies both the value and the text; otherwise the
                    // product's own price is formatted with the default price format.
                    if(googlePrice.isValid()){
                        price = googlePrice.getPriceValue();
                        holder.priceText.setText(googlePrice.getPriceText());
                    }
                    else {
                        price = product.getPrice();
                        holder.priceText.setText(
                                LocaleUtils.DEFAULT_PRICE_FORMAT.format(price));
                    }
                }

                // Example: in store mode with an invalid Google price and a product price of 0,
                // the formatted 0 is replaced by the free label; outside store mode the view is
                // hidden.
                if(price <= 0){
                    if(LannelorApplication.isStoreMode()) {
                        holder.priceText.setText(getString(R.string.price_free));
                    }
                    else {
                        holder.priceText.setVisibility(View.GONE);
                    }
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProductSelected(product.getProductId());
                }
            });
            holder.itemView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            onProductLongSelect(product.getProductId());
                            return false;
                        }
                    });

            // Reads STATUS from mCursor, not from the cursor parameter, since both refer to the
            // cursor of the last onLoadFinished. getColumnIndexOrThrow fails without that column,
            // and valueOf fails for a null or unknown status name, even when the item has no
            // progress views.
            final LibraryItem.STATUS status = LibraryItem.STATUS.valueOf(
                    mCursor.getString(mCursor.getColumnIndexOrThrow("STATUS")));
            // Progress is shown only when the item layout has both the progress layout and its
            // label.
            if(holder.progressLayout != null && holder.progressLabel != null) {
                // Processing and download-successful both show the processing label. A running
                // download shows the downloading label.
                if(status.equals(LibraryItem.STATUS.PROCESSING)
                        || status.equals(LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL)){
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.progressLabel.setText(R.string.download_item_processing);
                }
                else if (status.equals(LibraryItem.STATUS.DOWNLOAD_RUNNING)) {
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.progressLabel.setText(R.string.download_item_downloading);
                }
                else {
                    // Any other status hides the layout, which also resets a recycled holder that
                    // showed progress before.
                    holder.progressLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A holder that caches the views of a product list item.
     */
    public static class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

        @Bind(android.R.id.text1)
        public TextView labelView;

        @Nullable @Bind(android.R.id.text2)
        public TextView subLineView;

        @Bind(R.id.product_list_item_image)
        public ImageView imageView;

        /**
         * Not all the grid items will use this optional view, so it may
         * be null.
         */
        @Nullable @Bind(R.id.product_list_item_price)
        public TextView priceText;

        /**
         * The layout to show or hide based on the status
         */
        @Nullable @Bind(R.id.progress_layout)
        public LinearLayout progressLayout;

        /**
         * The text which will be shown below the progress bar.
         */
        @Nullable @Bind(R.id.progress_label)
        public TextView progressLabel;

        public ViewHolder(View v) {
            super(v);

            ButterKnife.bind(this, v);
        }
    }
}
