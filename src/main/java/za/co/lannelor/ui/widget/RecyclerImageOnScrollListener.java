package za.co.lannelor.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

/**
 * Class to be used when Picasso is used with a {@link RecyclerView}.
 * <p>
 * When the screen scrolls we can choose to pause image loading and resume when scrolling stops
 * </p>
 */
public class RecyclerImageOnScrollListener extends RecyclerView.OnScrollListener {

	private Context context;

	public RecyclerImageOnScrollListener(final Context context) {
		this.context = context;
	}

	@Override
	public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
		super.onScrollStateChanged(recyclerView, newState);

		if (context != null) {
			Picasso picasso = Picasso.with(context);

			// Loading pauses only while the user drags. Settling after a fling already resumes it,
			// so images start before the list fully stops.
			switch (newState) {
			case RecyclerView.SCROLL_STATE_IDLE:
			case RecyclerView.SCROLL_STATE_SETTLING:
				// The context is the tag, so only requests tagged with this same context are
				// paused or resumed.
				picasso.resumeTag(context);
				break;
			case RecyclerView.SCROLL_STATE_DRAGGING:
				picasso.pauseTag(context);
				break;
			}
		}
	}
}
