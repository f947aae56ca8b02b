/*
 * Runs the sign-in screen's flow: the sign-in button reads both fields, names the first empty one
 * in a toast, or starts a SignInTask. That task shows a non-cancellable progress dialog, sends the
 * sign-in request off the main thread and builds an AuthCredentials from the answer. Back on the
 * main thread, the task closes its dialog and hands the result to onTaskCompleted, which either
 * finishes signing in or shows an error dialog. A cancelled task goes to onTaskCancelled instead.
 */
package za.co.lannelor.ui;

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

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

/**
 * Signs in with a username and password. On success the user is saved, the session started and a
 * sync of entitlements and orphaned data requested, then the main activity runs its startup load.
 */
public class SignInActivity extends BaseActivity implements OnTaskCompleted {

    @Bind(R.id.signInUsernameText)
    EditText usernameText;
    @Bind(R.id.signInPasswordText)
    EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown only when the theme provides an action bar;
            // getSupportActionBar returns null otherwise.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /*
     * Validates the input and signs in
     */
    @OnClick(R.id.signInBtn)
    void onSignIn() {
        String usernameString = usernameText.getText().toString();
        String passwordString = passwordText.getText().toString();

        //hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the username field's window token, which both fields
        // share, so it closes whichever field had focus.
        imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);

        // The first empty field is named in the toast.
        EditText emptyField = null;
        // Username is checked first, so when both fields are empty only the username is named.
        if (TextUtils.isEmpty(usernameString)) {
            emptyField = usernameText;
        } else if (TextUtils.isEmpty(passwordString)) {
            emptyField = passwordText;
        }

        if (emptyField != null) {
            // The field's hint fills the format placeholder; for example, an empty password gives
            // the validation message built with the password field's hint.
            Toast toast = Toast.makeText(SignInActivity.this, String.format(
                    getString(R.string.validation_invalid_input), emptyField.getHint()),
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            SignInTask signInTask = new SignInTask(usernameString, passwordString);
            // The thread pool executor lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
     * Closes this activity
     */
    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    @OnClick(R.id.signInForgotPasswordBtn)
    void onForgotPassword() {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    @OnClick(R.id.signInRegisterBtn)
    void onRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /*
     * Processed once the sign in task completes
     */
    @Override
    public void onTaskCompleted(Object object) {
        // The only caller is SignInTask.onPostExecute, and doInBackground always returns a
        // non-null AuthCredentials, so the cast and the call below are on a real object.
        AuthCredentials authenticatedUser = (AuthCredentials)object;

        if (authenticatedUser.isAuthenticated()) {
            // The user is saved and the session started before the sync service is started, so the
            // service runs with the new session in place.
            AccountUtils.saveUserWithCredentials(this, authenticatedUser);
            LannelorApplication.instance().startUserSession(authenticatedUser);
            LannelorApplication.instance().forcedSignIn = true;

            //sync the entitlements and any data stored before signing in
            Intent syncIntent = new Intent(this, LannelorApiSyncService.class);
            // These extra keys are read by LannelorApiSyncService and must match its spelling.
            syncIntent.putExtra("FLAG_SYNC_ENTITLEMENTS", true);
            syncIntent.putExtra("FLAG_SYNC_ORPHANED_USER", true);
            startService(syncIntent);

            //go back to the main activity
            Intent intent = new Intent(this, LannelorMainActivity.class);
            intent.putExtra("flag_show_startup_load", true);
            // Clearing the task removes this screen and the splash screen from the back stack, so
            // Back from the main activity will not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            //kill this activity
            finish();
        } else {
            // This covers a wrong password and a failed request alike: getJSON reports network
            // errors as an unsuccessful response, and getUserFromAuthResponse then leaves the
            // credentials unauthenticated.
            Dialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.user_sign_in_error_title)
                    .setMessage(R.string.alert_dialog_sign_in_unsuccessful)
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
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.user_sign_in_error_title)
                .setMessage(R.string.alert_dialog_cannot_sign_in)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }
                })
                .create();
        alert.show();
    }

    private class SignInTask extends AsyncTask<String, Void, AuthCredentials> {

        private final String username;
        private final String password;
        private ProgressDialog progress;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(SignInActivity.this);
            progress.setOwnerActivity(SignInActivity.this);
            // A non-cancellable dialog stays up until the task dismisses it, so the form cannot be
            // submitted again meanwhile.
            progress.setCancelable(false);
            progress.setMessage(SignInActivity.this.getString(R.string.user_sign_in_message));
            progress.show();
        }

        @Override
        protected AuthCredentials doInBackground(String... strings) {

            AuthCredentials authCredentials = new AuthCredentials();
            // These defaults are what a failed request returns, because getUserFromAuthResponse
            // returns early without setting the user id.
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            JsonResponse jsonResponse = LannelorAPIUtils.getJSON(
                    LannelorAPIUtils.buildSignInUrl(username, password));

            LannelorAPIUtils.getUserFromAuthResponse(authCredentials, jsonResponse);

            return authCredentials;
        }

        @Override
        protected void onPostExecute(AuthCredentials authCredentials) {
            super.onPostExecute(authCredentials);
            // A screen destroyed while the request ran has no window left for the dialogs.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            // The dialog is dismissed before onTaskCompleted, whose success path finishes this
            // activity.
            progress.dismiss();
            onTaskCompleted(authCredentials);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onCancelled runs instead of onPostExecute, so the dialog must be dismissed here as
            // well.
            progress.dismiss();
            onTaskCancelled();
        }
    }
}
