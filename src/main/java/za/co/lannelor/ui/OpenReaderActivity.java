package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.services.LicenceKeyService;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.ApkUtils;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;

/**
 * Opens the library item of the product in the "id" extra for the signed-in user. An app is
 * launched or offered for install; a protected item first gets its licence key checked by
 * LicenceKeyService; PDF and SNAP items open in ReaderPdfActivity, EPUB items in
 * ReaderEpubActivity. Any failure is shown in a dialog that closes this screen.
 */
public class OpenReaderActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(OpenReaderActivity.class);

    private Product product;
    private LibraryItem libraryItem;
    private boolean mReceiverRegistered = false;

    /**
     * Waits for the outcome of the licence key check of this product.
     */
    private BroadcastReceiver licenceKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(LicenceKeyService.EXTRA_PRODUCT_ID, -1) != product.getProductId()) {
                return;
            }
            unregisterLicenceKeyReceiver();

            if (LicenceKeyService.LICENCE_KEY_REQUEST_SUCCESS.equals(intent.getAction())) {
                openReader(LicenceKeyUtil.loadLicenceKeyByProductIdAndUserId(OpenReaderActivity.this,
                        AccountUtils.getAuthCredentials().getUserId(), product.getProductId()));
            } else {
                showErrorDialog(intent.getStringExtra(LicenceKeyService.EXTRA_ERROR_MESSAGE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int productId = getIntent().getIntExtra("id", -1);
        product = UserLibraryFileService.loadProduct(this, productId);
        libraryItem = UserLibraryFileService.loadLibraryItem(this, productId);

        if (product == null || libraryItem == null) {
            Log.e(TAG, "Nothing to open [productId=" + productId + "]");
            showErrorDialog(null);
        } else if (Product.DOCUMENT_TYPE.APP.equals(product.getDocumentType())) {
            openApp();
        } else if (libraryItem.isEncrypted()) {
            IntentFilter filter = new IntentFilter(LicenceKeyService.LICENCE_KEY_REQUEST_SUCCESS);
            filter.addAction(LicenceKeyService.LICENCE_KEY_REQUEST_FAILED);
            LocalBroadcastManager.getInstance(this).registerReceiver(licenceKeyReceiver, filter);
            mReceiverRegistered = true;

            Intent intent = new Intent(this, LicenceKeyService.class);
            intent.putExtra(LicenceKeyService.FLAG_PRODUCT_ID, productId);
            startService(intent);
        } else {
            openReader(null);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterLicenceKeyReceiver();
        super.onDestroy();
    }

    private void unregisterLicenceKeyReceiver() {
        if (mReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(licenceKeyReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Launches the installed app, or offers the downloaded package to the system installer.
     */
    private void openApp() {
        Intent intent;
        if (ApkUtils.isPackageInstalled(libraryItem)) {
            intent = ApkUtils.getLaunchIntent(libraryItem.getPackageName());
        } else {
            intent = ApkUtils.getInstallIntent(Uri.fromFile(libraryItem.getFile()));
        }

        try {
            if (intent == null) {
                throw new IllegalStateException("No launch intent for " + libraryItem.getPackageName());
            }
            startActivity(intent);
            finish();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open app", e);
            showErrorDialog(null);
        }
    }

    /**
     * Opens the reader for the item's document type, handing it the product, library item and
     * licence key (null for an unprotected item).
     */
    private void openReader(LicenceKey licenceKey) {
        Class<?> readerClass;
        switch (product.getDocumentType()) {
            case PDF:
            case SNAP:
                readerClass = ReaderPdfActivity.class;
                break;
            case EPUB:
                readerClass = ReaderEpubActivity.class;
                break;
            default:
                Log.e(TAG, "No reader for " + product.getDocumentType());
                showErrorDialog(null);
                return;
        }

        Intent intent = new Intent(this, readerClass);
        intent.putExtra("product", product);
        intent.putExtra("libraryItem", libraryItem);
        intent.putExtra("licenceKey", licenceKey);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the message (a general one when null) and closes this screen on OK.
     */
    private void showErrorDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.open_reader_error);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create()
                .show();
    }
}
