package za.co.lannelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import butterknife.OnClick;

import za.co.lannelor.R;

/**
 * Started by the drawer's sign-in item, the sign_in menu item and the account box: offers to sign
 * in or to create an account.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @OnClick(R.id.splashSignInBtn)
    void onSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
    }

    @OnClick(R.id.splashRegisterBtn)
    void onRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
