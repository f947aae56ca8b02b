/*
 * Binds the redeem screen's views for ButterKnife: bind looks up the voucher code field and both
 * buttons in the source and wires each button to its handler in the target. Every lookup is
 * required, so a layout missing one of these ids fails at bind time. unbind runs the base class
 * first and then clears the field.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

public class RedeemVoucherActivity$$ViewBinder<T extends RedeemVoucherActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The quoted description is only used to label the error raised when the view cannot be found.
    view = finder.findRequiredView(source, R.id.redeemVoucherCodeText, "field 'voucherCodeText'");
    target.voucherCodeText = finder.castView(view, R.id.redeemVoucherCodeText, "field 'voucherCodeText'");
    view = finder.findRequiredView(source, R.id.redeemVoucherBtn, "method 'onRedeemVoucher'");
    // The debouncing listener ignores a click that closely follows another, which keeps a quick
    // double tap from running the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRedeemVoucher();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelActivity();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.voucherCodeText = null;
  }
}
