/*
 * Binds the reader's loading frame and main content, both required, and the toolbar, which is
 * looked up as optional. A layout without R.id.app_bar therefore leaves mAppBar null, and
 * ReaderActivity checks it for null before showing or hiding it. unbind clears all three fields.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class ReaderActivity$$ViewBinder<T extends ReaderActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingContent'");
    target.loadingContent = finder.castView(view, R.id.loading, "field 'loadingContent'");
    view = finder.findRequiredView(source, R.id.main_content, "field 'mainContent'");
    target.mainContent = finder.castView(view, R.id.main_content, "field 'mainContent'");
    view = finder.findOptionalView(source, R.id.app_bar, null);
    target.mAppBar = finder.castView(view, R.id.app_bar, "field 'mAppBar'");
  }

  @Override public void unbind(T target) {
    target.loadingContent = null;
    target.mainContent = null;
    target.mAppBar = null;
  }
}
