package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Util class with the result of requests.
 */
public abstract class BillingUtils {

	// Success
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// Network connection is down
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	// Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	// Invalid arguments provided to the API. This error can also indicate that the application was
	// not correctly signed or properly set up for in-app billing in Google Play, or does not have
	// the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	// Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// Failure to consume since item is not owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static String getAssetIAP(final Context context, final Product product) {
		return getAssetIAP(context, product.getIapId(), product.getName());
	}

	public static String getAssetIAP(final Context context, String productIAP,
			final String productName) {
		// Falls back to the product name when no IAP id is set, so every product still yields a
		// SKU.
		productIAP = TextUtils.isEmpty(productIAP) ? productName : productIAP;
		return context.getString(R.string.BILLING_IAP_FORMAT,
				LannelorApplication.instance().getApplicationId(), productIAP);
	}

	public static String getIdFragmentFromAssetIAP(final Context context,
			final String assetIAPString) {
		// Formatting with an empty id yields only the prefix. Removing it leaves the id part, and
		// every occurrence of the prefix is removed, not just a leading one.
		final String lannelorFormat = context.getString(R.string.BILLING_IAP_FORMAT,
				LannelorApplication.instance().getApplicationId(), "");
		return assetIAPString.replace(lannelorFormat, "");
	}

	/**
	 * Builds one SKU per product row; an empty table gives an empty list.
	 */
	public static ArrayList<String> getProductGoogleIAPList() {
		final ArrayList<String> skuList = new ArrayList<>();
		final Context context =
				LannelorApplication.instance().getApplicationContext();
		Cursor cursor = context.getContentResolver().query(LannelorContract.Products.buildProductsUri(),
				new String[] { "products.product_name", "products.iap_id" }, null, null, null);

		if (cursor.getCount() > 0) {
			// Moves before the first row so the loop visits every row, including the first.
			cursor.moveToPosition(-1);

			while (cursor.moveToNext()) {
				final String productName = cursor.getString(
						cursor.getColumnIndex("product_name"));
				final String productIAP = cursor.getString(
						cursor.getColumnIndex("iap_id"));

				skuList.add(getAssetIAP(context, productIAP, productName));
			}
		}

		cursor.close();
		return skuList;
	}
}
