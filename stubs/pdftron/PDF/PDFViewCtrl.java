/*
 * Stand-in for the PDFTron SDK (pdftron.PDF.PDFViewCtrl), not the real thing and not a renderer:
 * a plain view that keeps its document and passes a confirmed single tap to
 * onSingleTapConfirmed. Only the members this project calls; display settings are accepted and
 * do nothing.
 */
package pdftron.PDF;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import pdftron.Common.PDFNetException;

public class PDFViewCtrl extends View {
    private final GestureDetector gestureDetector;
    private PDFDoc doc;

    public PDFViewCtrl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return PDFViewCtrl.this.onSingleTapConfirmed(e);
            }
        });
    }

    /**
     * @throws PDFNetException when the document is still locked (no or a wrong password)
     */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        if (doc == null || doc.isLocked()) {
            throw new PDFNetException("The document is locked", null);
        }
        this.doc = doc;
        invalidate();
    }

    public PDFDoc getDoc() {
        return doc;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    protected boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return true;
    }

    public void setClientBackgroundColor(int red, int green, int blue, boolean transparent) {
        setBackgroundColor(Color.rgb(red, green, blue));
    }

    public void setZoomLimits(int referenceMode, double min, double max) {
    }

    public void setProgressiveRendering(boolean progressive) {
    }

    public void setImageSmoothing(boolean smoothing) {
    }

    public void setHighlightFields(boolean highlight) {
    }

    public void setCaching(boolean caching) {
    }

    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache,
                                int maxThumbSize, long maxDiskCacheSize, double maxMemoryFraction) {
    }

    public void setPageViewMode(int mode) {
    }

    public void setPageRefViewMode(int mode) {
    }

    public void setPagePresentationMode(int mode) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void purgeMemory() {
    }

    public void destroy() {
        if (doc != null) {
            doc.close();
            doc = null;
        }
    }
}
