/*
 * Starts the PDFNet library and registers bundled TrueType fonts as substitutes. initPDFTron
 * initialises it with a licence string from the app's resources. setupPDFTron initialises it from
 * a raw resource instead and sets colour management and disk caching. For each pair in fonts, it
 * copies the asset into a fonts folder under the cache directory when the file is absent, then
 * registers the file under the pair's name. PDFNet errors are logged, not thrown, so callers
 * cannot tell whether setup succeeded.
 */
package za.co.lannelor.pdf;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFNet;

import za.co.lannelor.util.LogUtils;

public class PDFTronUtil {
    public static final String TAG = LogUtils.makeLogTag(PDFTronUtil.class);

    /**
     * Each pair is the substitute name PDFNet matches, then the file name used both under
     * assets/fonts and in the cache folder. For example, "Minion Pro" is served from
     * Minion_Pro.ttf.
     */
    public static final List<String []> fonts = Arrays.asList(
            new String[] { "simpbdo_7", "simpbdo_7.ttf" },
            new String[] { "simpbsbd_1", "simpbsbd_1.ttf" },
            new String[] { "simpfxo_7", "simpfxo_7.ttf" },
            new String[] { "simpo_7", "simpo_7.ttf" },
            new String[] { "traditional-arabic", "traditional-arabic.ttf" },
            new String[] { "traditional-arabic-bold", "traditional-arabic-bold.ttf" },
            new String[] { "traditional-arabic-bold", "traditional-arabic-bold.ttf" },
            new String[] { "Minion Pro", "Minion_Pro.ttf" },
            new String[] { "gill_light_ssi_light", "gill_light_ssi_light.ttf" }
    );

    public static void initPDFTron(Context context) {
        try {
            Log.v(TAG, "Initializing PDF Tron");
            PDFNet.initialize(context, context.getString(za.co.lannelor.R.string.PDFTRON_LICENCE_KEY));
            Log.v(TAG, "Version: " + PDFNet.getVersion());
        } catch (PDFNetException e) {
            Log.e(TAG, "Error setting up PDFTron", e);
        }
    }

    public static void setupPDFTron(Context context) {
        try {
            // This R resolves to the class in this package, not the application R used by
            // initPDFTron.
            PDFNet.initialize(context, R.raw.pdfnet);

            PDFNet.setColorManagement(0);

            PDFNet.setDefaultDiskCachingEnabled(true);

            // Register the bundled fonts as substitutes, copying them to the cache first
            File fontDir = getFontCacheDir(context);
            // If the folder could not be created, font registration is skipped entirely.
            if (fontDir.exists()) {
                for (String[] str: fonts) {
                    addFontSubset(context, fontDir, str[0], str[1]);
                }
            }
        } catch (PDFNetException e) {
            Log.e(TAG, "Error setting up PDFTron", e);
        }
    }

    /**
     * Errors for one font are logged and swallowed, so the loop in setupPDFTron moves on to the
     * next font.
     */
    static void addFontSubset(Context context, File dir, String name, String filename) {
        try {
            File file = getFont(context, dir, filename);

            if (file.exists()) {
                Log.v(TAG, "Adding font [filename=" + filename + ", size=" + file.length() + "]");
                PDFNet.addFontSubst(name, file.getPath());
            } else {
                Log.e(TAG, "Font not found [" + file.getPath() + "]");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding font subset [" + filename + "]", e);
        }
    }



    static File getFont(Context context, File dir, String filename) {
        File file = new File(dir.getAbsolutePath(), filename);

        // A file already in the cache is reused without checking its size or contents, so the
        // asset is copied only when the file is missing.
        if (!file.exists()) {
            AssetManager am = context.getAssets();

            try {
                InputStream is = am.open("fonts/" + filename);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                Log.e(TAG, "Copied font to [filename=" + filename + ", size=" + size + "]");

                FileOutputStream fos = new FileOutputStream(file);
                fos.write(buffer);
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Error loading font from asset path [dir=" + dir.getAbsolutePath() + "]", e);
                // A partial copy would be reused as is on every later setup.
                file.delete();
            }
        }

        return file;
    }

    static File getFontCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "fonts");

        // The directory is returned even when creation fails, so callers must check exists()
        // before using it.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create directories [dir=" + dir.getAbsolutePath() + "]");
        } else {
            Log.v(TAG, "Loaded font cache dir [dir=" + dir.getAbsolutePath() + "]");
        }

        return dir;
    }
}
