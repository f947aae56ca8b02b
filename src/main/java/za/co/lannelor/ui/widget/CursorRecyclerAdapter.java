package za.co.lannelor.ui.widget;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A {@link RecyclerView.Adapter} over the rows of a {@link Cursor}: one item per row, bound with
 * the cursor moved to that row. The adapter never closes a cursor; its owner does.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH> {

	private Cursor mCursor;

	public CursorRecyclerAdapter(final Cursor cursor) {
		mCursor = cursor;
	}

	/**
	 * Binds the row at the cursor's current position.
	 */
	public abstract void onBindViewHolder(VH holder, Cursor cursor);

	@Override
	public final void onBindViewHolder(final VH holder, final int position) {
		if (mCursor == null || !mCursor.moveToPosition(position)) {
			throw new IllegalStateException("Cannot move cursor to position " + position);
		}
		onBindViewHolder(holder, mCursor);
	}

	@Override
	public int getItemCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	/**
	 * Uses a new cursor (null for none) and redraws the list. The old cursor is returned, not
	 * closed.
	 */
	public Cursor swapCursor(final Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		final Cursor oldCursor = mCursor;
		mCursor = newCursor;
		notifyDataSetChanged();
		return oldCursor;
	}
}
