/*
 * Fills the seven view fields of a DownloadsActivity row holder from one inflated row view, and
 * clears them on unbind. Five ids come from the platform's android.R set and two from the app's
 * own resources. Each lookup fails when the row layout lacks that id, and castView turns the found
 * view into the field's declared type. Unlike the activity binder, there is no parent binder to
 * call first.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class DownloadsActivity$ViewHolder$$ViewBinder<T extends za.co.lannelor.ui.DownloadsActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findRequiredView(source, android.R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, android.R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, android.R.id.text1, "field 'text1View'");
    target.text1View = finder.castView(view, android.R.id.text1, "field 'text1View'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'text2View'");
    target.text2View = finder.castView(view, android.R.id.text2, "field 'text2View'");
    view = finder.findRequiredView(source, android.R.id.icon, "field 'iconView'");
    target.iconView = finder.castView(view, android.R.id.icon, "field 'iconView'");
    // The view with the progress id must really be a ProgressBar in the row layout, or castView
    // fails instead of assigning it.
    view = finder.findRequiredView(source, android.R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, android.R.id.progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.progress_label, "field 'progressLabel'");
    target.progressLabel = finder.castView(view, R.id.progress_label, "field 'progressLabel'");
    view = finder.findRequiredView(source, R.id.loading_layout, "field 'loadingView'");
    target.loadingView = finder.castView(view, R.id.loading_layout, "field 'loadingView'");
  }

  /**
   * Only the fields are nulled; the row views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.titleView = null;
    target.text1View = null;
    target.text2View = null;
    target.iconView = null;
    target.progressBar = null;
    target.progressLabel = null;
    target.loadingView = null;
  }
}
