package za.co.lannelor.util;

import za.co.lannelor.domain.Product;

/**
 * Text helpers shared by the product lists.
 */
public abstract class UIUtil {

	/**
	 * The line shown under a product's label in the lists: its publisher, or an empty line when
	 * the product has none.
	 */
	public static String showProductSubLine(final Product product) {
		final String publisher = product.getPublisher();
		return publisher == null ? "" : publisher;
	}
}
