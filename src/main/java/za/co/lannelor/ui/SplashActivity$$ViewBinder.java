/*
 * Generated ButterKnife binder for SplashActivity: it binds the base class's views, then connects
 * two buttons to their click methods.
 */
package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

public class SplashActivity$$ViewBinder<T extends SplashActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws if the id is absent, naming the method in its message.
    view = finder.findRequiredView(source, R.id.splashSignInBtn, "method 'onSignIn'");
    // The debouncing listener drops a second click that comes before the first one's re-enable
    // runs on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSignIn();
      }
    });
    view = finder.findRequiredView(source, R.id.splashRegisterBtn, "method 'onRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRegister();
      }
    });
  }
}
