/*
 * Hosts epub content in a WebView that turns horizontal flings into swipe callbacks. setupDefaults
 * configures the settings and creates the GestureDetector. onTouchEvent passes every touch to that
 * detector first. The detector's private listener compares a fling's horizontal and vertical
 * travel and calls the EpubGestureListener given to setGestureListener. setupDefaults must run
 * before the first touch event, and a listener must be set before the first horizontal fling,
 * because both fields start null and are used without checks.
 */
package za.co.lannelor.epub.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class EpubWebView extends WebView {
    public static final String TAG = EpubWebView.class.getSimpleName();

    /**
     * Kept from whichever constructor ran, because setupDefaults needs it to build the
     * GestureDetector.
     */
    private Context context;
    private EpubGestureListener gestureListener;
    private GestureDetector gestureDetector;

    public EpubWebView(Context context) {
        super(context);
        this.context = context;
    }

    public EpubWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public EpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupDefaults() {
        // In the layout editor the WebSettings are skipped, but the scroll bar settings and the
        // detector below are still set up.
        if (!isInEditMode()) {
            // Configure all the default settings
            WebSettings settings = getSettings();

            // WebView settings
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setSupportMultipleWindows(false);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            // These two setters exist only from API 16, so older devices keep the platform
            // defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
            }
        }

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setDrawingCacheEnabled(false);

        gestureDetector = new GestureDetector(context, new EpubWebViewGestureListener());

        Log.d(TAG, "setupDefaults");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector reports the event as consumed, for example because a swipe callback
        // returned true, super.onTouchEvent is skipped and the WebView's own scrolling never sees
        // the event.
        return (gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    public void setGestureListener(EpubGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    private class EpubWebViewGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            boolean result;
            final float distanceX = e2.getX() - e1.getX();
            final float distanceY = e2.getY() - e1.getY();

            // The fling counts as horizontal only when its horizontal travel is strictly larger.
            // From (100, 200) to (300, 230), distanceX is 200 and distanceY is 30, so onSwipeRight
            // is called. Equal travel goes to the default handler, which returns false.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                if (distanceX > 0) {
                    Log.d(TAG, "onSwipeRight");
                    result = gestureListener.onSwipeRight();
                } else {
                    Log.d(TAG, "onSwipeLeft");
                    result = gestureListener.onSwipeLeft();
                }
            } else {
                result = super.onFling(e1, e2, velocityX, velocityY);
            }

            return result;
        }
    }

    public interface EpubGestureListener {
        boolean onSwipeRight();
        boolean onSwipeLeft();
    }
}
