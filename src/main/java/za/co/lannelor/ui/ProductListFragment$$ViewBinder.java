/*
 * Fills the four view fields of a product list fragment from its inflated layout and clears them
 * again. Each id is looked up with findRequiredView, so a layout lacking any of them fails at bind
 * time with the quoted field name in the message, not later with a null field.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class ProductListFragment$$ViewBinder<T extends ProductListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    target.mLoadingView = finder.castView(view, R.id.loading, "field 'mLoadingView'");
    view = finder.findRequiredView(source, R.id.empty_list_view, "field 'emptyListText'");
    target.emptyListText = finder.castView(view, R.id.empty_list_view, "field 'emptyListText'");
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefresh'");
    target.mSwipeRefresh = finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefresh'");
  }

  /**
   * Drops the view references so the fragment stops holding a layout it no longer shows.
   */
  @Override public void unbind(T target) {
    target.mListView = null;
    target.mLoadingView = null;
    target.emptyListText = null;
    target.mSwipeRefresh = null;
  }
}
