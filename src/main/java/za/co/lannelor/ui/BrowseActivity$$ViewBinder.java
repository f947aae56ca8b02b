/*
 * Binds BrowseActivity's views after the inherited BaseActivity fields. Unlike those, the tab
 * layout and pager are required: findRequiredView fails when either id is missing. unbind clears
 * the base fields and then these two.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class BrowseActivity$$ViewBinder<T extends za.co.lannelor.ui.BrowseActivity> extends za.co.lannelor.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // Binding the base fields first lets one layout fill both sets.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mTabLayout = null;
    target.mPager = null;
  }
}
