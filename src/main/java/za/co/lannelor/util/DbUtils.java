package za.co.lannelor.util;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Utilities for interacting with the database.
 */
public class DbUtils {

	/**
	 * Utility method to convert from the DB based {@link android.content.ContentProvider} to Java easily. Pass in the
	 * number
	 * of columns and it will return the appropriate SQL fragment to insert that number of
	 * placeholders.
	 *
	 * @param itemCount the number of columns/values in the DB
	 * @return the comma separated placeholders i.e. "?, ?, ?, ?"
	 */
	public static String makePlaceHolders(final int itemCount) {
		// For example, 3 gives "?, ?, ?". 0 gives an empty string, and a negative count throws.
		final String[] str = new String[itemCount];
		Arrays.fill(str, "?");
		return TextUtils.join(", ", str);
	}
}
