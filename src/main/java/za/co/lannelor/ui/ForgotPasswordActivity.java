/*
 * Asks the server to send a new password to an entered email address. The reset handler checks
 * that the field is not empty, hides the keyboard and runs ForgotPasswordTask. That task shows a
 * blocking progress dialog, calls the authentication API's ForgotPassword endpoint off the UI
 * thread, and reports back through the OnTaskCompleted methods. Success shows a toast and moves to
 * SignInActivity; failure or cancellation shows the same error alert.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

public class ForgotPasswordActivity extends BaseActivity implements OnTaskCompleted {
    @Bind(R.id.forgotPasswordEmailText)
    EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        ActionBar actionbar = getSupportActionBar();
        // The support action bar can be absent depending on the theme, hence the null check.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    @OnClick(R.id.resetPasswordBtn)
    void onForgotPasswordReset() {
        // Only emptiness is checked, so a whitespace-only address still goes to the server.
        boolean hasErrors = TextUtils.isEmpty(emailText.getText().toString());

        if (TextUtils.isEmpty(emailText.getText().toString())) {
            hasErrors = true;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE
        );
        // The keyboard is hidden before branching, so it closes whether the request is sent or a
        // toast is shown.
        imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);

        if (!hasErrors) {
            ForgotPasswordTask forgotPasswordTask =
                    new ForgotPasswordTask(
                            this,
                            emailText.getText().toString()
                    );

            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
            // AsyncTasks on the serial executor.
            forgotPasswordTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The validation string gets the field's hint as its argument, so the message names
            // the field.
            Toast toast = Toast.makeText(
                    this,
                    String.format(
                            getString(R.string.validation_invalid_input),
                            emailText.getHint()
                    ),
                    Toast.LENGTH_SHORT
            );

            toast.show();
        }
    }

    @Override
    public void onTaskCompleted(Object object) {
        // The task passes in its Boolean result, which is unboxed here.
        boolean success = (boolean) object;

        if (success) {
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.new_password_sent),
                    Toast.LENGTH_LONG
            );

            toast.show();

            // Calling finish after starting sign-in removes this screen from the back stack.
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            Dialog alert = new AlertDialog.Builder(this).setTitle(
                    R.string.new_password_error_title).setMessage(
                    R.string.unable_to_send_new_password).setNeutralButton(
                    R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        // The handler is empty because the neutral button only needs to close the
                        // dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }
            ).create();

            alert.show();
        }
    }

    @Override
    public void onTaskCancelled() {
        // A cancelled request shows the same alert as a failed one.
        Dialog alert = new AlertDialog.Builder(this).setTitle(
                R.string.new_password_error_title).setMessage(
                R.string.unable_to_send_new_password).setNeutralButton(
                R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
        ).create();
        alert.show();
    }

    /**
     * Takes its email from the constructor; execute passes no parameters and doInBackground
     * ignores params.
     */
    class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {

        private final Activity activity;
        private final String email;
        private ProgressDialog progress;

        public ForgotPasswordTask(Activity activity, String email) {
            this.activity = activity;
            this.email = email;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(activity);
            progress.setOwnerActivity(activity);
            // The dialog is not cancelable, so it stays until onPostExecute or onCancelled
            // dismisses it.
            progress.setCancelable(false);
            progress.setMessage(
                    activity.getString(R.string.user_forgot_password_task));
            progress.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Builds the endpoint plus /ForgotPassword with the email, app id, app version and
            // appType=android as query parameters. appendQueryParameter encodes each value.
            Uri.Builder builtUri = Uri.parse(LannelorAPIUtils.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("ForgotPassword")
                    .appendQueryParameter("email", email)
                    .appendQueryParameter(
                            "appId",
                            LannelorApplication.instance().getApplicationId()
                    )
                    .appendQueryParameter(
                            "appVersion",
                            LannelorApplication.instance().getApplicationVersion()
                    )
                    .appendQueryParameter("appType", "android");

            JsonResponse jsonResponse = LannelorAPIUtils.getJSON(builtUri.toString());

            // The result is the response's success flag, which onTaskCompleted turns into either
            // the toast or the alert.
            return jsonResponse.getSuccess();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // A screen destroyed while the request ran, by a rotation or by leaving it, has no
            // window left for the dialogs.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }

            // Dismissed before the callback, so the alert or the next screen does not appear
            // beneath the progress dialog.
            progress.dismiss();

            ((OnTaskCompleted) activity).onTaskCompleted(success);
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task has been cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            progress.dismiss();

            ((OnTaskCompleted) activity).onTaskCancelled();
        }
    }
}
