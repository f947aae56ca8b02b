package za.co.lannelor.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper for building selection clauses for {@link SQLiteDatabase}.
 * <p>
 * Each where clause is wrapped in parentheses and joined with AND, so a clause such as
 * {@code STATUS = ? OR STATUS = ?} stays one condition. The table may be a join whose text holds
 * "?" placeholders: its arguments are bound before the where arguments, because the table comes
 * first in the statement.
 * </p>
 */
public class SelectionBuilder {

	private static final String TAG = LogUtils.makeLogTag(SelectionBuilder.class);

	private String mTable = null;
	private final List<String> mTableArgs = new ArrayList<>();
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<>();

	/**
	 * Sets the table (or join) to work on, with the arguments of the "?" placeholders in its text.
	 */
	public SelectionBuilder table(final String table, final String... tableArgs) {
		mTable = table;
		mTableArgs.clear();
		if (tableArgs != null) {
			mTableArgs.addAll(Arrays.asList(tableArgs));
		}
		return this;
	}

	/**
	 * Appends a clause, combined with AND with any existing clauses. A blank selection is ignored;
	 * giving arguments without a selection is an error.
	 */
	public SelectionBuilder where(final String selection, final String... selectionArgs) {
		if (selection == null || selection.trim().isEmpty()) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				throw new IllegalArgumentException(
						"Valid selection required when including arguments");
			}
			return this;
		}

		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	private void assertTable() {
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	/**
	 * @return the where clause, or null when there is none
	 */
	private String getSelection() {
		return mSelection.length() > 0 ? mSelection.toString() : null;
	}

	/**
	 * @return the table arguments followed by the where arguments
	 */
	private String[] getArgs() {
		final List<String> args = new ArrayList<>(mTableArgs);
		args.addAll(mSelectionArgs);
		return args.toArray(new String[args.size()]);
	}

	public Cursor query(final SQLiteDatabase db, final String[] projection, final String orderBy) {
		assertTable();
		Log.v(TAG, "query(table=" + mTable + ", selection=" + getSelection() + ")");
		return db.query(mTable, projection, getSelection(), getArgs(), null, null, orderBy);
	}

	public int update(final SQLiteDatabase db, final ContentValues values) {
		assertTable();
		Log.v(TAG, "update(table=" + mTable + ", selection=" + getSelection() + ")");
		return db.update(mTable, values, getSelection(), getArgs());
	}

	public int delete(final SQLiteDatabase db) {
		assertTable();
		Log.v(TAG, "delete(table=" + mTable + ", selection=" + getSelection() + ")");
		return db.delete(mTable, getSelection(), getArgs());
	}
}
