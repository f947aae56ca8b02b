/*
 * Reads and writes user credentials through the content provider's users table, keyed by the
 * USER_ID column, and exposes sign-in state held on the application instance. loadUserByUserId is
 * the shared query. It returns a cursor already moved to its first row. loadPersistedUser reads
 * credentials from that row, while saveUserWithCredentials uses the cursor only to choose between
 * insert and update, and both close it. hasOrphanedData separately checks for user library rows
 * whose USER_ID is 0.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;

/**
 * Utility class for access to our application account.
 */
public abstract class AccountUtils {

	/**
	 * True if the user has signed in directly and forced a background sync.
	 */
	public static boolean isForcedSignIn() {
		return LannelorApplication.instance().forcedSignIn;
	}

	public static AuthCredentials getAuthCredentials() {
		return LannelorApplication.instance().getAuthCredentials();
	}

	public static AuthCredentials loadPersistedUser(final Context context, final int userId) {
		final Cursor cursor = loadUserByUserId(context, userId);
		AuthCredentials credentials;

		// When no row matches, fresh credentials carrying only the requested id are returned
		// instead of reading from an empty cursor.
		if (cursor.getCount() > 0) {
			credentials = LannelorContract.Users.toAuthCredentials(cursor);
		} else {
			credentials = new AuthCredentials();
			credentials.setUserId(userId);
		}

		cursor.close();
		return credentials;
	}

	public static void saveUserWithCredentials(final Context context,
			final AuthCredentials authCredentials) {
		final Cursor cursor = loadUserByUserId(context, authCredentials.getUserId());

		// With no row for this id a new row is inserted; otherwise every row with that USER_ID is
		// overwritten with the same values.
		if (cursor.getCount() <= 0) {
			context.getContentResolver()
					.insert(LannelorContract.Users.buildUsersUri(),
							LannelorContract.Users.toValues(authCredentials));
		} else {
			context.getContentResolver()
					.update(LannelorContract.Users.buildUsersUri(),
							LannelorContract.Users.toValues(authCredentials),
							"USER_ID = ?",
							new String[] { String.valueOf(authCredentials.getUserId()) });
		}

		cursor.close();
	}

	public static Cursor loadUserByUserId(final Context context, final int userId) {
		final Cursor cursor = context.getContentResolver()
				.query(LannelorContract.Users.buildUsersUri(), null, "USER_ID = ?",
						new String[] { String.valueOf(userId) }, null);
		// Moving to the first row lets toAuthCredentials read straight from the cursor, and on an
		// empty result moveToFirst just returns false; callers must close the returned cursor.
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Checks if there is any orphaned user data in the database. Specifically data in the
	 * {@code user_library} table where the {@code USER_ID} column is {@code 0}.
	 */
	public static boolean hasOrphanedData() {
		Context context = LannelorApplication.instance().getApplicationContext();
		Cursor cursor =
				context.getContentResolver().query(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
						new String[] { "USER_ID" },
						"user_library.USER_ID = ?", new String[] { String.valueOf(0) }, null);

		// Only the row count matters, so the query projects just the USER_ID column.
		final boolean hasOrphanedData = cursor.getCount() > 0;
		cursor.close();
		return hasOrphanedData;
	}
}
