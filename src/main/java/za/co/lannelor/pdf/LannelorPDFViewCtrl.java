/*
 * A PDFViewCtrl preset for the reader. init applies display, zoom and thumbnail settings and
 * stores the optional ReaderPdfActivity. updateLayout picks the page presentation from the current
 * orientation, and a confirmed single tap toggles that activity's app bar.
 */
package za.co.lannelor.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import pdftron.PDF.PDFViewCtrl;

import za.co.lannelor.ui.ReaderPdfActivity;

public class LannelorPDFViewCtrl extends  PDFViewCtrl {
    @Nullable
    private ReaderPdfActivity activity;

    public LannelorPDFViewCtrl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Taps toggle the app bar only after init has stored a non-null activity. Otherwise they reach
     * only the base class.
     */
    public void init(@Nullable ReaderPdfActivity activity) {
        this.activity = activity;

        setClientBackgroundColor(0, 0, 0, true);   // black
        setZoomLimits(2, 1.0, 5.0);
        setProgressiveRendering(true);
        setImageSmoothing(false);
        setHighlightFields(true);
        setCaching(false);
        setupThumbnails(false,
                true,
                true,
                0,
                209715200L,       // 200 MB
                0.1);
    }

    public void updateLayout() {
        Configuration config = getResources().getConfiguration();
        // The configuration is read on every call, so calling this again after a rotation switches
        // the mode.
        int orientation = config.orientation;
        setPageViewMode(0);
        setPageRefViewMode(0);

        // Landscape shows facing pages, portrait a single page
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Any orientation other than portrait, including an undefined one, takes this branch.
            setPagePresentationMode(3);
        } else {
            setPagePresentationMode(1);
        }
    }

    @Override
    protected boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Log.v("Lannelor", "Toggle Toolbars");
        if (activity != null) {
            if (activity.isAppBarHidden()) {
                activity.showAppBar();
            } else {
                activity.hideAppBar();
            }
        }
        // The base handler still runs after the toggle, so the tap is not swallowed here.
        return super.onSingleTapConfirmed(motionEvent);
    }
}
