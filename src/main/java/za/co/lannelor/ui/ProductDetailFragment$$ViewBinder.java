/*
 * Connects a ProductDetailFragment's view fields to the views with matching ids inside a given
 * source, and routes clicks on four of those views to fragment methods. bind must run after the
 * fragment's layout exists, which the fragment does in onCreateView through ButterKnife.bind.
 * unbind clears the same fields again, which the fragment triggers from onDestroyView, so the
 * fragment keeps no references to a destroyed view tree.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

// Generated code from Butter Knife. Do not modify!
public class ProductDetailFragment$$ViewBinder<T extends za.co.lannelor.ui.ProductDetailFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call looks up one id in source and fails when that view is absent. The
   * description string names the field and, where one applies, the method, so that failure can say
   * what was missing. castView then converts the found view to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so a listener must be attached right after its own
    // lookup, before the next assignment replaces the view.
    View view;
    view = finder.findRequiredView(source, R.id.action_button, "field 'actionButton' and method 'openLibraryItem'");
    target.actionButton = finder.castView(view, R.id.action_button, "field 'actionButton'");
    // DebouncingOnClickListener drops rapid repeated taps, so a double tap reaches openLibraryItem
    // once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openLibraryItem();
      }
    });
    view = finder.findRequiredView(source, R.id.download_progress_text1, "field 'downloadProgressTextStart'");
    target.downloadProgressTextStart = finder.castView(view, R.id.download_progress_text1, "field 'downloadProgressTextStart'");
    view = finder.findRequiredView(source, R.id.download_progress_text2, "field 'downloadProgressTextEnd'");
    target.downloadProgressTextEnd = finder.castView(view, R.id.download_progress_text2, "field 'downloadProgressTextEnd'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'downloadProgressBar'");
    target.downloadProgressBar = finder.castView(view, R.id.progress_bar, "field 'downloadProgressBar'");
    // The cancel control is bound both as a field and as a click source, so the fragment can hide
    // it and also react to taps on it.
    view = finder.findRequiredView(source, R.id.download_progress_cancel, "field 'downloadCancel' and method 'cancelDownload'");
    target.downloadCancel = finder.castView(view, R.id.download_progress_cancel, "field 'downloadCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDownload();
      }
    });
    view = finder.findRequiredView(source, R.id.download_progress_restart, "field 'downloadRestart' and method 'restartDownload'");
    target.downloadRestart = finder.castView(view, R.id.download_progress_restart, "field 'downloadRestart'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restartDownload();
      }
    });
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.progressLayout = finder.castView(view, R.id.progress_layout, "field 'progressLayout'");
    view = finder.findRequiredView(source, R.id.product_list_item_image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.product_list_item_image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.product_title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.product_title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.download_size, "field 'downloadSizeTextView'");
    target.downloadSizeTextView = finder.castView(view, R.id.download_size, "field 'downloadSizeTextView'");
    view = finder.findRequiredView(source, R.id.summary, "field 'summaryView'");
    target.summaryView = finder.castView(view, R.id.summary, "field 'summaryView'");
    view = finder.findRequiredView(source, R.id.price, "field 'priceView'");
    target.priceView = finder.castView(view, R.id.price, "field 'priceView'");
    view = finder.findRequiredView(source, R.id.publisher, "field 'publisherView'");
    target.publisherView = finder.castView(view, R.id.publisher, "field 'publisherView'");
    // The floating button and the action button both call openLibraryItem, so the two controls
    // always lead to the same open, download or buy choice.
    view = finder.findRequiredView(source, R.id.fab, "field 'fab' and method 'openLibraryItem'");
    target.fab = finder.castView(view, R.id.fab, "field 'fab'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openLibraryItem();
      }
    });
  }

  /**
   * Nulls every field that bind assigned. The click listeners are left on the views, which are
   * discarded together with the view tree.
   */
  @Override public void unbind(T target) {
    target.actionButton = null;
    target.downloadProgressTextStart = null;
    target.downloadProgressTextEnd = null;
    target.downloadProgressBar = null;
    target.downloadCancel = null;
    target.downloadRestart = null;
    target.progressLayout = null;
    target.imageView = null;
    target.titleView = null;
    target.downloadSizeTextView = null;
    target.summaryView = null;
    target.priceView = null;
    target.publisherView = null;
    target.fab = null;
  }
}
