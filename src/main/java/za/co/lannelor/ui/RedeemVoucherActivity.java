/*
 * Lets the user type a voucher code and redeem it against the API. Tapping redeem checks the field
 * and starts RedeemVoucherTask on the thread pool. The task shows a blocking progress dialog,
 * fetches the redeem URL off the main thread and hands the result back through the OnTaskCompleted
 * callbacks. Success shows a toast, asks LannelorApiSyncService to sync entitlements and closes
 * the screen. Failure or cancellation shows an alert and leaves the screen open for another try.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import za.co.lannelor.R;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

public class RedeemVoucherActivity extends BaseActivity implements OnTaskCompleted {

  @Bind(R.id.redeemVoucherCodeText)
  EditText voucherCodeText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_redeem_voucher);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /*
   * Attempt to redeem the voucher from the client
   */
  @OnClick(R.id.redeemVoucherBtn)
  void onRedeemVoucher() {

    // Only an empty field counts as an error; any other text, spaces included, is sent exactly as
    // typed.
    boolean hasErrors = TextUtils.isEmpty(voucherCodeText.getText().toString());

    //hide keyboard
    InputMethodManager imm = (InputMethodManager)getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden on both paths, before the task starts or the toast appears.
    imm.hideSoftInputFromWindow(voucherCodeText.getWindowToken(), 0);

    if (!hasErrors) {
      RedeemVoucherTask redeemVoucherTask = new RedeemVoucherTask(this, voucherCodeText.getText().toString());
      // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
      // behind them on the default serial executor.
      redeemVoucherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else {
      // The format string takes the field's hint as its argument, so the message names the field
      // the user sees.
      Toast toast = Toast.makeText(RedeemVoucherActivity.this, String.format(getString(R.string.validation_invalid_input),
          voucherCodeText.getHint()), Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  /*
    * Closes this activity
   */
  @OnClick(R.id.cancel_button)
  void onCancelActivity() {
    finish();
  }


  @Override
  public void onTaskCompleted(Object object) {
    // RegisterTask's sibling here, RedeemVoucherTask, passes its JsonResponse to this method, so
    // the cast matches what it delivers.
    JsonResponse response = (JsonResponse)object;

    if (response.getSuccess()) {
      Toast toast = Toast.makeText(this, getString(R.string.redeeming_voucher_success_summary), Toast.LENGTH_LONG);
      toast.show();

      //trigger sync to sync entitlements
      Intent intent = new Intent(this, LannelorApiSyncService.class);
      // This extra asks the sync service to refresh entitlements once the redemption has
      // succeeded.
      intent.putExtra("FLAG_SYNC_ENTITLEMENTS", true);
      startService(intent);

      finish();
    } else {
      // A message copied in from the server's error_message takes priority; a null or empty one
      // falls back to the generic error summary.
      String error = response.getErrorString();
      if (TextUtils.isEmpty(error)) {
        error = getString(R.string.redeeming_voucher_error_summary);
      }

      Dialog alert = new AlertDialog.Builder(this)
          .setTitle(R.string.redeem_voucher_error)
          .setMessage(error)
          .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              //do nothing
            }
          })
          .create();
      alert.show();
    }
  }

  @Override
  public void onTaskCancelled() {
    // Reached from the task's onCancelled, where there is no response, so only the generic message
    // can be shown.
    Dialog alert = new AlertDialog.Builder(this)
        .setTitle(R.string.redeem_voucher_error)
        .setMessage(R.string.redeeming_voucher_error_summary)
        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            //do nothing
          }
        })
        .create();

    alert.show();
  }

  /**
   * Runs one redemption. onPreExecute shows a non-cancelable progress dialog on the main thread,
   * and doInBackground calls the API. onPostExecute or onCancelled then dismisses the dialog and
   * reports back through the activity's OnTaskCompleted methods. As an inner class it also reaches
   * the enclosing activity's fragment manager.
   */
  class RedeemVoucherTask extends AsyncTask<Void, Void, JsonResponse> {

    private final Activity activity;
    private final String voucherCode;
    private ProgressDialog progress;

    public RedeemVoucherTask(Activity activity, String voucherCode) {
      this.activity = activity;
      this.voucherCode = voucherCode;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      progress = new ProgressDialog(activity);
      progress.setOwnerActivity(activity);
      // Back presses and outside taps cannot close the dialog while the request runs.
      progress.setCancelable(false);
      progress.setTitle(activity.getString(R.string.redeem_voucher));
      progress.setMessage(activity.getString(R.string.please_wait));
      progress.show();
    }

    @Override
    protected JsonResponse doInBackground(Void... params) {

      JsonResponse jsonResponse = LannelorAPIUtils.getJSON(LannelorAPIUtils.buildRedeemVoucherUrl(voucherCode));
      JsonObject jsonObject = jsonResponse.getJsonObject();

      if (jsonResponse.getSuccess()) {
        // A successful call can still carry a rejected voucher. If the body has valid set to
        // false, the response becomes a failure carrying the body's error_message. If valid is
        // missing or true, the success stands.
        if (jsonObject.has("valid") && !jsonObject.get("valid").getAsBoolean()) {
          jsonResponse.setSuccess(false);
          jsonResponse.setErrorString(jsonObject.get("error_message").getAsString());
        }
      }

      return jsonResponse;
    }

    @Override
    protected void onPostExecute(JsonResponse jsonResponse) {
      super.onPostExecute(jsonResponse);
      // A screen destroyed while the request ran has no window left for the dialogs.
      if (getSupportFragmentManager().isDestroyed()) {
        return;
      }
      // Dismissed before the callback, so the progress dialog is gone before the screen finishes
      // or the error alert opens.
      progress.dismiss();

      ((OnTaskCompleted)activity).onTaskCompleted(jsonResponse);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // On cancellation the dialog is dismissed and the activity shows its generic error through
      // onTaskCancelled.
      progress.dismiss();

      ((OnTaskCompleted)activity).onTaskCancelled();
    }
  }

}
