/*
 * Stand-in for the PDFTron SDK (pdftron.PDF.PDFNet), not the real thing and not a renderer. Only
 * the members this project calls; setup calls are accepted and do nothing.
 */
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {
    private PDFNet() {
    }

    public static void initialize(Context context, String licenceKey) throws PDFNetException {
    }

    public static void initialize(Context context, int configResourceId) throws PDFNetException {
    }

    public static double getVersion() {
        return 0;
    }

    public static void setColorManagement(int mode) {
    }

    public static void setDefaultDiskCachingEnabled(boolean enabled) {
    }

    public static void addFontSubst(String fontName, String fontPath) {
    }
}
