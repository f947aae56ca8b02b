/*
 * Binds the PDF reader control on top of the base reader's views, and clears it on unbind. The
 * view with id reader_ctrl must exist and is cast to LannelorPDFViewCtrl.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;
import za.co.lannelor.pdf.LannelorPDFViewCtrl;

public class ReaderPdfActivity$$ViewBinder<T extends ReaderPdfActivity> extends ReaderActivity$$ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.reader_ctrl, "field 'pdfViewCtrl'");
        target.pdfViewCtrl = finder.castView(view, R.id.reader_ctrl, "field 'pdfViewCtrl'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.pdfViewCtrl = null;
    }
}
