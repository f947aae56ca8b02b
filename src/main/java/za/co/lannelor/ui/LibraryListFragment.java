package za.co.lannelor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AnalyticsManager;

/**
 * A list fragment representing the user's library of products.
 */
public class LibraryListFragment extends ProductListFragment implements ProductListFragment.Callbacks {
    /**
     * Loader id reported through getLoaderId to the ProductListFragment base.
     */
    private static final int LOADER_ID = 11;

    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_library;
    }

    @Override
    public int getProductItemLayout() {
        return R.layout.list_item_product;
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    /**
     * Instantiates and returns a new {@link CursorLoader} for the products updated since the
     * last full data sync.
     *
     * @param id   the id of the loader.
     * @param data the loader arguments.
     * @return the new loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        showLoadingView();

        // With no recorded sync the default of -1 is used, so any product whose _updated exceeds
        // -1 matches.
        Long lastTime = LannelorApplication
                .instance()
                .getPreferences()
                .getLong("last_time_full_data_sync", -1);

        // Lists only products whose _updated is later than the last full data sync. That time is
        // passed as a string selection arg.
        return new CursorLoader(
                getActivity(),
                getDefaultLibraryUri(),
                null,
                "products._updated > ?",
                new String[]{String.valueOf(lastTime)},
                LannelorContract.Products.getDefaultLibrarySortOrder()
        );
    }

    /**
     * Return an Uri for the current Library collection of products.
     *
     * @return a {@link Uri} for the library.
     */
    public static Uri getDefaultLibraryUri() {
        Uri uri;
        // READER mode lists entitled products, and every other mode lists library products.
        switch (LannelorApplication.instance().getReaderMode()) {
            case READER:
                uri = LannelorContract.Products.buildEntitledProductsUri();
                break;
            default:
                uri = LannelorContract.Products.buildLibraryProductsUri();
                break;
        }
        return uri;
    }

    @Override
    public void onProductSelected(int productId) {
        Uri uri = LannelorContract.Products.buildLibraryProductUri(productId);

        AnalyticsManager.sendEvent("Library", "select_product", String.valueOf(productId));
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra("_uri", uri);
        startActivity(intent);
    }

    @Override
    public void onProductLongSelect(int productId) {

    }
}
