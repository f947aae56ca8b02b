/*
 * Looks up or requests a licence key for a product on the IntentService worker thread and reports
 * the result as a local broadcast. onHandleIntent checks the product id, the signed-in state and
 * the product row, in that order. retrieveLicenceKey then reuses a key already stored for the user
 * and product, requests a new one when none is stored, and rejects a stored key whose expiry has
 * passed. Results go out on one intent carrying the product and user ids, with a success or failed
 * action, an error message on failure and sometimes an error type.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyRequestException;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;

public class LicenceKeyService extends IntentService {
    public static final String LICENCE_KEY_REQUEST_SUCCESS =
            "za.co.lannelor.sundayindependent.key.request.success";
    public static final String LICENCE_KEY_REQUEST_FAILED =
            "za.co.lannelor.sundayindependent.key.request.failed";

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_ERROR_TYPE = "error_type";
    /**
     * Same string as EXTRA_PRODUCT_ID: the product id is read from the incoming intent under this
     * name and sent back under EXTRA_PRODUCT_ID.
     */
    public static final String FLAG_PRODUCT_ID = "product_id";

    private static final String TAG = LogUtils.makeLogTag(LicenceKeyService.class);

    public LicenceKeyService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles queued intents one at a time on one worker thread, and this block
        // also holds the service's monitor for the whole request.
        synchronized (this) {
            Log.v(TAG, "Starting up licenseKeyService!");

            // A missing extra gives -1, which fails the productId > 0 check below with the
            // invalid-id message.
            int productId = intent.getIntExtra(FLAG_PRODUCT_ID, -1);
            AuthCredentials authCredentials = AccountUtils.getAuthCredentials();
            Intent localBroadcaster = new Intent();

            // Both ids are set before any branch, so every broadcast sent for this request carries
            // them.
            localBroadcaster.putExtra(EXTRA_PRODUCT_ID, productId);
            localBroadcaster.putExtra(EXTRA_USER_ID, authCredentials.getUserId());

            if(productId > 0) {
                if(authCredentials.isAuthenticated()) {
                    Product product = loadProductById(productId);

                    if(product != null) {
                        retrieveLicenceKey(localBroadcaster, authCredentials, product);
                    } else {
                        broadcastFailedResponse(localBroadcaster,
                                "Could not find product [productId=" + productId + "]");
                    }
                } else {
                    broadcastFailedResponse(localBroadcaster,
                            "Requires login to retrieve a license key [productId="+productId+"]");
                }
            } else {
                broadcastFailedResponse(localBroadcaster,
                        "Invalid product id [productId="+productId+"]");
            }
        }
    }

    /**
     * Annotated for worker threads only, as onHandleIntent runs on one. Every LicenceKeyUtil call
     * is made here.
     */
    @WorkerThread
    public void retrieveLicenceKey(Intent localBroadcaster, AuthCredentials authCredentials,
                                   Product product) {

        LicenceKey licenceKey;

        // A key already stored for this user and product is reused instead of requesting a new
        // one.
        licenceKey = LicenceKeyUtil.loadLicenceKeyByProductIdAndUserId(
                            getApplicationContext(),
                            authCredentials.getUserId(),
                            product.getProductId());

        if(licenceKey == null) {
            //request key
            try {
                licenceKey = LicenceKeyUtil.createLicenceKey(getApplicationContext(), product, authCredentials);

                if (licenceKey == null) {
                    broadcastFailedResponse(localBroadcaster, "LicenceKey returned null");
                }
            } catch (LicenceKeyRequestException e) {
                // The request status name becomes the error type, and the message shown is looked
                // up from LicenceKeyUtil by that status.
                localBroadcaster.putExtra(EXTRA_ERROR_TYPE, e.getStatus().toString());

                broadcastFailedResponse(
                        localBroadcaster,
                        LicenceKeyUtil.getErrorLiteralByStatus(getApplicationContext(), e.getStatus()),
                        e);
            } catch (InterruptedException e) {
                broadcastFailedResponse(localBroadcaster, "Request interrupted", e);
            } catch (ExecutionException e) {
                broadcastFailedResponse(localBroadcaster, "Error executing request", e);
            }
        } else {
            // check expiry of the stored key
            if(licenceKey.getExpires().before(new Date())) {
                Log.v(TAG, "Expires: "+ licenceKey.getExpires().toString());
                localBroadcaster.putExtra(EXTRA_ERROR_TYPE,
                        LicenceKeyUtil.LICENCE_REQUEST_STATUS.LICENSE_PERIOD_EXPIRED.toString());
                broadcastFailedResponse(localBroadcaster,
                        getString(R.string.drm_licence_expired));
            } else {
                broadcastSuccessResponse(localBroadcaster);
            }
        }
    }

    public void broadcastSuccessResponse(Intent intent) {
        Log.v(TAG, "License key request success");
        intent.setAction(LICENCE_KEY_REQUEST_SUCCESS);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both failure overloads put the message into the caller's intent and set the failed action.
     * This one logs without a throwable; the other also logs the exception.
     */
    public void broadcastFailedResponse(Intent intent, String errorMessage) {
        Log.e(TAG, errorMessage);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.setAction(LICENCE_KEY_REQUEST_FAILED);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    public void broadcastFailedResponse(Intent intent, String errorMessage, Throwable e) {
        Log.e(TAG, errorMessage, e);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.setAction(LICENCE_KEY_REQUEST_FAILED);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the product by id from the library product URI and returns null when no row matches,
     * which onHandleIntent reports as a missing product.
     */
    protected Product loadProductById(int productId) {
        Uri uri = LannelorContract.Products.buildLibraryProductUri(productId);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        Product product = null;

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            product = LannelorContract.Products.toProduct(cursor);
        }

        cursor.close();
        return product;
    }
}
