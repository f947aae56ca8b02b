/*
 * Binds the EPUB reader's views after the base reader's views. The reader control is required and
 * is cast to an EpubWebView. The progress bar is looked up as optional, so bookProgressBar may
 * stay null. unbind clears both fields after the base fields.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import za.co.lannelor.R;
import za.co.lannelor.epub.ui.widget.EpubWebView;

public class ReaderEpubActivity$$ViewBinder<T extends ReaderEpubActivity> extends ReaderActivity$$ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.reader_ctrl, "field 'epubWebView'");
        target.epubWebView = finder.castView(view, R.id.reader_ctrl, "field 'epubWebView'");
        view = finder.findOptionalView(source, R.id.book_progressbar, null);
        target.bookProgressBar = finder.castView(view, R.id.book_progressbar, "field 'bookProgressBar'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.epubWebView = null;
        target.bookProgressBar = null;
    }
}
