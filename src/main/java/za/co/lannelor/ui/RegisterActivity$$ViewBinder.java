/*
 * Binds the registration screen for ButterKnife. bind finds the five text fields and casts them
 * into the target's fields, then attaches debounced click listeners that call onCreateAccount and
 * onCancelActivity. Every lookup is required, so a layout missing any of these ids fails at bind
 * time, with the quoted description in the error. unbind calls the base class first and then nulls
 * the five field references.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

public class RegisterActivity$$ViewBinder<T extends RegisterActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Whatever BaseActivity declares is bound first; the lines below add only this screen's own
    // views.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.registerFirstNameText, "field 'firstNameText'");
    target.firstNameText = finder.castView(view, R.id.registerFirstNameText, "field 'firstNameText'");
    view = finder.findRequiredView(source, R.id.registerLastNameText, "field 'lastNameText'");
    target.lastNameText = finder.castView(view, R.id.registerLastNameText, "field 'lastNameText'");
    view = finder.findRequiredView(source, R.id.registerUsernameText, "field 'usernameText'");
    target.usernameText = finder.castView(view, R.id.registerUsernameText, "field 'usernameText'");
    view = finder.findRequiredView(source, R.id.registerPasswordText, "field 'passwordText'");
    target.passwordText = finder.castView(view, R.id.registerPasswordText, "field 'passwordText'");
    view = finder.findRequiredView(source, R.id.registerEmailText, "field 'emailText'");
    target.emailText = finder.castView(view, R.id.registerEmailText, "field 'emailText'");
    view = finder.findRequiredView(source, R.id.registerBtn, "method 'onCreateAccount'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreateAccount();
      }
    });
    // The cancel button uses the shared cancel_button id and is bound here to this activity's own
    // onCancelActivity.
    view = finder.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelActivity();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    // After unbind the five EditText fields are null, so the activity must not read them past that
    // point.
    target.firstNameText = null;
    target.lastNameText = null;
    target.usernameText = null;
    target.passwordText = null;
    target.emailText = null;
  }
}
