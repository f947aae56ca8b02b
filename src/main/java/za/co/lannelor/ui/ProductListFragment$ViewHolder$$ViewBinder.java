/*
 * Binds the views of one product list item onto a ViewHolder. Only the label and the image are
 * required. The price, progress layout, progress label and sub-line are looked up with
 * findOptionalView, so an item layout without them leaves those fields null, and the adapter
 * checks each of them for null before use.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class ProductListFragment$ViewHolder$$ViewBinder<T extends ProductListFragment.ViewHolder>
        implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.product_list_item_image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.product_list_item_image, "field 'imageView'");
    view = finder.findOptionalView(source, R.id.product_list_item_price, null);
    target.priceText = finder.castView(view, R.id.product_list_item_price, "field 'priceText'");
    view = finder.findOptionalView(source, R.id.progress_layout, null);
    target.progressLayout = finder.castView(view, R.id.progress_layout, "field 'progressLayout'");
    view = finder.findOptionalView(source, R.id.progress_label, null);
    target.progressLabel = finder.castView(view, R.id.progress_label, "field 'progressLabel'");
    view = finder.findOptionalView(source, android.R.id.text2, null);
    target.subLineView = finder.castView(view, android.R.id.text2, "field 'subLineView'");
    // The label is looked up last, but it is required like the image, so an item layout without
    // android.R.id.text1 fails here.
    view = finder.findRequiredView(source, android.R.id.text1, "field 'labelView'");
    target.labelView = finder.castView(view, android.R.id.text1, "field 'labelView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
    target.priceText = null;
    target.progressLayout = null;
    target.progressLabel = null;
    target.subLineView = null;
    target.labelView = null;
  }
}
