package za.co.lannelor.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

public class SignInActivity$$ViewBinder<T extends SignInActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.signInUsernameText, "field 'usernameText'");
    target.usernameText = finder.castView(view, R.id.signInUsernameText, "field 'usernameText'");
    view = finder.findRequiredView(source, R.id.signInPasswordText, "field 'passwordText'");
    target.passwordText = finder.castView(view, R.id.signInPasswordText, "field 'passwordText'");
    view = finder.findRequiredView(source, R.id.signInBtn, "method 'onSignIn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSignIn();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelActivity();
      }
    });
    view = finder.findRequiredView(source, R.id.signInForgotPasswordBtn, "method 'onForgotPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onForgotPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.signInRegisterBtn, "method 'onRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRegister();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.usernameText = null;
    target.passwordText = null;
  }
}
