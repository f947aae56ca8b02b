/*
 * Binds the email field of the forgot-password screen and wires its cancel and reset buttons to
 * the activity's handlers. This happens after the BaseActivity binder has run.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

public class ForgotPasswordActivity$$ViewBinder<T extends za.co.lannelor.ui.ForgotPasswordActivity> extends za.co.lannelor.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.forgotPasswordEmailText, "field 'emailText'");
    target.emailText = finder.castView(view, R.id.forgotPasswordEmailText, "field 'emailText'");
    view = finder.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    // DebouncingOnClickListener ignores further clicks that come in quick succession, so a double
    // tap does not call the handler twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onCancelActivity();
        }
      });
    // The reset button is also looked up as required, so the layout must hold it or binding fails.
    view = finder.findRequiredView(source, R.id.resetPasswordBtn, "method 'onForgotPasswordReset'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onForgotPasswordReset();
        }
      });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Only the field is cleared; the click listeners stay on the views.
    target.emailText = null;
  }
}
