/*
 * Fills and clears the five view fields of a BaseActivity. bind looks up each id with
 * findOptionalView, so a layout without that id leaves the field null instead of failing, and
 * casts the view to the field's type. unbind sets every field back to null.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class BaseActivity$$ViewBinder<T extends za.co.lannelor.ui.BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.drawer_layout, null);
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findOptionalView(source, R.id.drawer_navigation, null);
    target.mNavigationView = finder.castView(view, R.id.drawer_navigation, "field 'mNavigationView'");
    view = finder.findOptionalView(source, R.id.chosen_account_view, null);
    // chosenAccountView is a plain View field, so it is assigned without a cast.
    target.chosenAccountView = view;
    view = finder.findOptionalView(source, R.id.app_bar, null);
    target.mAppBar = finder.castView(view, R.id.app_bar, "field 'mAppBar'");
    view = finder.findOptionalView(source, R.id.appbar_layout, null);
    target.mAppBarLayout = finder.castView(view, R.id.appbar_layout, "field 'mAppBarLayout'");
  }

  @Override public void unbind(T target) {
    target.mDrawerLayout = null;
    target.mNavigationView = null;
    target.chosenAccountView = null;
    target.mAppBar = null;
    target.mAppBarLayout = null;
  }
}
