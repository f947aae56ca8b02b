package za.co.lannelor.ui;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;

/**
 * Binds every BaseActivity field as optional, so a missing id leaves the field null instead of
 * failing; a view of another type still fails in castView.
 */
public class BaseActivity$$ViewBinder<T extends za.co.lannelor.ui.BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.drawer_layout, null);
    target.mDrawerLayout = (DrawerLayout) finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findOptionalView(source, R.id.drawer_navigation, null);
    target.mNavigationView = (NavigationView) finder.castView(view, R.id.drawer_navigation, "field 'mNavigationView'");
    view = finder.findOptionalView(source, R.id.chosen_account_view, null);
    target.chosenAccountView = view;
    view = finder.findOptionalView(source, R.id.app_bar, null);
    target.mAppBar = (Toolbar) finder.castView(view, R.id.app_bar, "field 'mAppBar'");
    view = finder.findOptionalView(source, R.id.appbar_layout, null);
    target.mAppBarLayout = (AppBarLayout) finder.castView(view, R.id.appbar_layout, "field 'mAppBarLayout'");
  }

  /**
   * After clearing, the null checks in BaseActivity skip the drawer and toolbar work.
   */
  @Override public void unbind(T target) {
    target.mDrawerLayout = null;
    target.mNavigationView = null;
    target.chosenAccountView = null;
    target.mAppBar = null;
    target.mAppBarLayout = null;
  }
}
