package za.co.lannelor.util;

import android.content.Context;
import android.util.Log;

/**
 * A stand-in for the app's analytics service, not the real thing: no analytics service is used,
 * so every event is only written to the log.
 */
public abstract class AnalyticsManager {

	private static final String TAG = LogUtils.makeLogTag(AnalyticsManager.class);

	/**
	 * Called by every screen on creation; there is no tracker to set up, so it only logs.
	 */
	public static void initializeAnalyticsTracker(final Context context) {
		Log.v(TAG, "initializeAnalyticsTracker [package=" + context.getPackageName() + "]");
	}

	public static void sendEvent(final String category, final String action, final String label) {
		Log.v(TAG, "sendEvent [category=" + category + ", action=" + action + ", label=" + label + "]");
	}
}
