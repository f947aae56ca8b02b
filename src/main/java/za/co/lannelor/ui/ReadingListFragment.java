/*
 * Lists the user's reading products from the content provider and lets each one be opened or
 * removed. Tapping an item opens OpenReaderActivity with the product id. A long press records the
 * id, and the context menu registered on the list view then offers to open or remove that product.
 * Removing asks for confirmation before it starts UserLibraryFileService with a delete action.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserLibraryFileService;

public class ReadingListFragment extends ProductListFragment implements ProductListFragment.Callbacks {

    /**
     * Identifies this fragment's cursor loader and is returned by getLoaderId.
     */
    private static final int LOADER_ID = 13;

    /**
     * Set by onProductLongSelect. It stays -1 until an item has been long pressed, and the context
     * menu actions use whatever id it holds.
     */
    protected int longClickedProductId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Registers the whole list view, so a long press opens the menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(view);
        }
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // String resource ids double as menu item ids, and onContextItemSelected switches on them.
        menu.add(Menu.NONE, R.string.open_this_item, Menu.NONE, R.string.open_this_item);
        menu.add(Menu.NONE, R.string.remove_this_item, Menu.NONE, R.string.remove_this_item);
    }

    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_reading;
    }

    @Override
    public int getProductItemLayout() {
        return R.layout.list_item_reading;
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Loads all columns of every reading product in the default library sort order; the
        // loading view is shown first.
        showLoadingView();
        return new CursorLoader(
                getActivity(),
                LannelorContract.Products.buildReadingProductsUri(),
                null,
                null,
                null,
                LannelorContract.Products.getDefaultLibrarySortOrder()
        );
    }

    @Override
    public void onProductSelected(int productId) {
        Intent intent = new Intent(getActivity(), OpenReaderActivity.class);
        intent.putExtra("id", productId); // product id
        startActivity(intent);
    }

    @Override
    public void onProductLongSelect(int productId) {
        longClickedProductId = productId;
    }

    public void removeLibraryItem(final int productId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Only the positive button acts. The negative button's listener is empty, so No just
        // closes the dialog.
        alertDialogBuilder.setMessage(R.string.alert_dialog_remove_this_item)
                .setPositiveButton(
                        R.string.alert_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletion runs in UserLibraryFileService, which gets the delete
                                // action and the product id as extras.
                                Intent intent = new Intent(getActivity(), UserLibraryFileService.class);
                                intent.putExtra("action", "delete");
                                intent.putExtra("product_id", productId);
                                getActivity().startService(intent);
                            }
                        }
                )
                .setNegativeButton(
                        R.string.alert_dialog_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.string.open_this_item:
                onProductSelected(longClickedProductId);
                break;
            case R.string.remove_this_item:
                removeLibraryItem(longClickedProductId);
                break;
            // Other items return false, so normal menu handling goes on.
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
