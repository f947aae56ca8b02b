/*
 * Opens a PDF book with the PDFTron library and shows it in the reader control. onCreate
 * initialises the library before inflating the layout. loadReader sets up the library again and
 * opens the file, unlocking encrypted books with the decrypted licence key, and onReaderReady
 * hands the document to the view. The remaining lifecycle methods pass pause, resume, destroy, low
 * memory and configuration changes on to the control.
 */
package za.co.lannelor.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import butterknife.Bind;
import butterknife.ButterKnife;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;

import za.co.lannelor.R;
import za.co.lannelor.pdf.PDFTronUtil;
import za.co.lannelor.pdf.LannelorPDFViewCtrl;
import za.co.lannelor.util.LicenceKeyUtil;

/**
 * Reader for PDF documents, shown in LannelorPDFViewCtrl.
 */
public class ReaderPdfActivity extends ReaderActivity {

    @Bind(R.id.reader_ctrl)
    LannelorPDFViewCtrl pdfViewCtrl;
    /**
     * Stays null until loadReader opens the file.
     */
    @Nullable
    protected PDFDoc document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PDFTronUtil.initPDFTron(this);
        setContentView(R.layout.activity_reader_pdf);
        ButterKnife.bind(this);

        hideAppBar();
        prepareToOpen();
    }

    @Override
    public void loadReader() throws Exception {
        super.loadReader();
        PDFTronUtil.setupPDFTron(this);
        document = new PDFDoc(file.getAbsolutePath());

        // An encrypted book opened without a licence key gets no security handler.
        if (libraryItem.isEncrypted() && licenceKey != null) {
            // The decrypted licence key value serves as the password for the standard security
            // handler.
            document.initStdSecurityHandler(new String(LicenceKeyUtil.getDecryptedKeyValue(licenceKey.getLicenceKey())));
        }
    }

    @Override
    public void onReaderReady() {
        if (pdfViewCtrl != null) {
            pdfViewCtrl.init(this);
            try {
                pdfViewCtrl.setDoc(document);
                pdfViewCtrl.updateLayout();
            } catch (PDFNetException e) {
                // A display failure shows the crash dialog; the superclass callback runs whether
                // or not the document was set.
                showReaderCrashDialog("Could not display this document.");
                Log.e(TAG, "Error displaying document", e);
            }
        }
        super.onReaderReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.destroy();
        }
        // Clears the bound view fields after the control is destroyed.
        ButterKnife.unbind(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.purgeMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pdfViewCtrl != null) {
            pdfViewCtrl.updateLayout();
        }
    }

}
