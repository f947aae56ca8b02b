package za.co.lannelor.util;

import android.text.TextUtils;

/**
 * Helper class for Google Play Inventory check responses.
 */
public class GooglePrice {

	/**
	 * This is the value used for calculations.
	 */
	public double priceValue;

	/**
	 * This is the price with correct currency formatting.
	 */
	public String priceText;

	/**
	 * The currency ISO code.
	 */
	public String currency;

	public GooglePrice(final double priceValue, final String priceText, final String currency) {
		this.priceValue = priceValue;
		this.priceText = priceText;
		this.currency = currency;
	}

	/**
	 * Valid only when the currency and the formatted text are both non-empty. priceValue is not
	 * checked, so a value of 0 can still be valid.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(currency) && !TextUtils.isEmpty(priceText);
	}

	public double getPriceValue() {
		return priceValue;
	}

	public void setPriceValue(final double priceValue) {
		this.priceValue = priceValue;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(final String priceText) {
		this.priceText = priceText;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(final String currency) {
		this.currency = currency;
	}
}
