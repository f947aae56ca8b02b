/*
 * Collects the details for a new account, checks them on the main thread and registers the user
 * through the authentication API. onCreateAccount checks the fields in a fixed order and stops at
 * the first failure with a toast. When all checks pass it starts RegisterTask, which builds the
 * RegisterUser URL in the background and turns the JSON reply into AuthCredentials.
 * onTaskCompleted then either saves the credentials, starts the session and restarts the main
 * activity in a fresh task, or shows an alert.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.regex.Pattern;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

public class RegisterActivity  extends BaseActivity implements OnTaskCompleted {

    /**
     * Both patterns accept 5 to 25 letters, digits, underscores or hyphens, and matches() tests
     * the whole string. So "john_doe" passes, while "john doe" with its space, or "jo", fails.
     */
    private static final Pattern USERNAME_CHECK = Pattern.compile("([0-9A-Za-z_-]{5,25})");
    private static final Pattern PASSWORD_CHECK = Pattern.compile("([0-9A-Za-z_-]{5,25})");

    @Bind(R.id.registerFirstNameText)
    EditText firstNameText;
    @Bind(R.id.registerLastNameText)
    EditText lastNameText;
    @Bind(R.id.registerUsernameText)
    EditText usernameText;
    @Bind(R.id.registerPasswordText)
    EditText passwordText;
    @Bind(R.id.registerEmailText)
    EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /*
     * Validates the input and registers a new account
     */
    @OnClick(R.id.registerBtn)
    void onCreateAccount() {
        // The checks form one else-if chain, so at most one toast appears per tap. With an empty
        // first name and a short password, only the first-name message shows.
        boolean hasErrors = false;
        String firstNameString = firstNameText.getText().toString();
        String lastNameString = lastNameText.getText().toString();
        String emailString = emailText.getText().toString();
        String usernameString = usernameText.getText().toString();
        String passwordString = passwordText.getText().toString();

        //hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The fields share one activity window, so the first name's token is enough to hide the
        // keyboard.
        imm.hideSoftInputFromWindow(firstNameText.getWindowToken(), 0);

        // First name, last name and email are only checked for being non-empty; no format is
        // tested.
        if (TextUtils.isEmpty(firstNameString)) {
            hasErrors = true;
            Toast toast = Toast.makeText(RegisterActivity.this, "Invalid " + firstNameText.getHint() + "!", Toast
                    .LENGTH_SHORT);
            toast.show();
        } else if (TextUtils.isEmpty(lastNameString)) {
            hasErrors = true;
            Toast toast = Toast.makeText(RegisterActivity.this, "Invalid " + lastNameText.getHint() + "!", Toast
                    .LENGTH_SHORT);
            toast.show();
        } else if (TextUtils.isEmpty(emailString)) {
            hasErrors = true;
            Toast toast = Toast.makeText(RegisterActivity.this, "Invalid " + emailText.getHint() + "!", Toast
                    .LENGTH_SHORT);
            toast.show();
        } else if (!PASSWORD_CHECK.matcher(passwordString).matches()) {
            // The password is checked before the username, so a bad password is reported even when
            // the username is also bad.
            hasErrors = true;
            String toastText;
            // A length outside 5 to 25, such as "abc" with 3 characters, gets the length message.
            // Otherwise a disallowed character caused the mismatch, as in "abc$def" with 7, and
            // the general invalid-input message shows.
            if ((passwordString.length() < 5) || (passwordString.length() > 25)) {
                toastText = String.format(getString(R.string.validation_register_invalid_input_length),
                        passwordText.getHint());
            } else {
                toastText = String.format(getString(R.string.validation_register_invalid_input),
                    passwordText.getHint());
            }

            Toast toast = Toast.makeText(RegisterActivity.this, toastText, Toast.LENGTH_SHORT);
            toast.show();

        } else if (!USERNAME_CHECK.matcher(usernameString).matches()){
            // The username follows the same two-message rule as the password above.
            hasErrors = true;
            String toastText;
            if ((usernameString.length() < 5) || (usernameString.length() > 25)) {
                toastText = String.format(getString(R.string.validation_register_invalid_input_length),
                        usernameText.getHint());
            } else {
                toastText = String.format(getString(R.string.validation_register_invalid_input),
                        usernameText.getHint());
            }

            Toast toast = Toast.makeText(RegisterActivity.this, toastText, Toast.LENGTH_SHORT);
            toast.show();
        }

        if (!hasErrors) {
            // The constructor takes the username first, then first name, last name, password and
            // email; the arguments follow that order.
            RegisterTask registerTask = new RegisterTask(usernameText.getText().toString(),
                    firstNameText.getText().toString(), lastNameText.getText().toString(), passwordText.getText().toString(), emailText.getText().toString());
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
        * Closes this activity
       */
    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    /*
   * Processed once an async task completes
   */
    @Override
    public void onTaskCompleted(Object object) {
        // RegisterTask passes its AuthCredentials here, so the cast matches what it delivers.
        AuthCredentials authenticatedUser = (AuthCredentials)object;

        if (authenticatedUser.isAuthenticated()) {

            Toast toast = Toast.makeText(this, getString(R.string.account_successfully_registered), Toast.LENGTH_LONG);
            toast.show();

            // The credentials are saved and the session started before the main activity launches,
            // so it opens with the new user in place.
            AccountUtils.saveUserWithCredentials(this, authenticatedUser);
            LannelorApplication.instance().startUserSession(authenticatedUser);

            //go back to the main activity
            Intent intent = new Intent(this, LannelorMainActivity.class);
            // This is the same extra the sign-out path in SettingsFragment sends to the main
            // activity.
            intent.putExtra("flag_show_startup_load", true);
            // NEW_TASK with CLEAR_TASK removes every activity in the current task, so pressing
            // back on the main screen does not return to registration.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            //kill this activity
            finish();
        } else {
            // Any result not marked authenticated lands here with the same fixed message; no
            // server text is shown.
            Dialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.user_registration_in_error_title)
                    .setMessage(R.string.alert_dialog_register_unsuccessful)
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
        // The title and message differ from the failure alert above, so a cancelled request reads
        // differently from a rejected one.
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.user_registration_error_title)
                .setMessage(R.string.alert_dialog_cannot_register)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }
                })
                .create();
        alert.show();
    }

    /**
     * Its callbacks call the enclosing onTaskCompleted and onTaskCancelled directly and use
     * RegisterActivity.this for the dialog. doInBackground ignores its String arguments and uses
     * the values captured by the constructor.
     */
    private class RegisterTask extends AsyncTask<String, Void, AuthCredentials> {

        private final String username;
        private final String first_name;
        private final String last_name;
        private final String password;
        private final String email;
        private ProgressDialog progress;

        public RegisterTask(String username, String first_name, String last_name, String password,
                            String email) {
            this.first_name = first_name;
            this.last_name = last_name;
            this.username = username;
            this.password = password;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(RegisterActivity.this);
            progress.setOwnerActivity(RegisterActivity.this);
            // Back presses and outside taps cannot close the dialog while the request runs.
            progress.setCancelable(false);
            progress.setMessage(RegisterActivity.this.getString(R.string.user_register_message));
            progress.show();
        }

        @Override
        protected AuthCredentials doInBackground(String... strings) {

            // The credentials start unauthenticated with user id 0, so unless the reply fills them
            // in, onTaskCompleted takes the failure branch.
            AuthCredentials authCredentials = new AuthCredentials();
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            // appendQueryParameter percent-encodes each value, so names or passwords containing
            // spaces or symbols such as & reach the server intact.
            Uri.Builder builtUri = Uri.parse(LannelorAPIUtils
                    .getAuthenticationApiEndpoint()).buildUpon()
                    .appendPath("RegisterUser")
                    .appendQueryParameter("uuid",
                            LannelorApplication.instance().getApplicationInstallationUUID())
                    .appendQueryParameter("forename", first_name)
                    .appendQueryParameter("lastname", last_name)
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("email", email);


            JsonResponse jsonResponse = LannelorAPIUtils.getJSON(builtUri.toString());

            // Fills authCredentials from the reply in place; the same object is then returned.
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
            // Dismissed before the callback, so the dialog is gone before the main activity starts
            // or the alert opens.
            progress.dismiss();
            onTaskCompleted(authCredentials);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancellation the dialog is dismissed and the cancel alert is shown through
            // onTaskCancelled.
            progress.dismiss();
            onTaskCancelled();
        }
    }
}
