/*
 * Base class for the app's screens that adds an optional navigation drawer, toolbar and account
 * header to whatever layout a subclass sets. setContentView binds the views and installs the
 * toolbar as the action bar. onPostCreate then wires the drawer menu and the account header
 * according to the current sign-in state. Between onResume and onPause the activity listens for
 * local download and library broadcasts, which it shows as toasts, and for system connectivity
 * changes. Static helpers convert between an Intent and a fragment-argument Bundle, carrying the
 * data Uri under "_uri".
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.receiver.NetworkChangeReceiver;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.AnalyticsManager;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * All five view fields may stay null because the binder looks them up as optional; every use
     * below checks for null or runs behind a check on mDrawerLayout.
     */
    @Nullable
    @Bind(R.id.chosen_account_view)
    protected View chosenAccountView;

    @Nullable
    @Bind(R.id.drawer_layout)
    protected DrawerLayout mDrawerLayout;
    @Nullable
    @Bind(R.id.drawer_navigation)
    protected NavigationView mNavigationView;
    @Nullable
    @Bind(R.id.app_bar)
    protected Toolbar mAppBar;
    @Nullable
    @Bind(R.id.appbar_layout)
    public AppBarLayout mAppBarLayout;

    /**
     * Registered for the system connectivity action in onResume and unregistered in onPause, so it
     * only receives while this activity is in the foreground.
     */
    private BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver();

    /**
     * Registered only for the download-failed action. It reads the status extra and shows a toast
     * only for DOWNLOAD_FAILED; any other status is ignored.
     */
    private BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibraryItem.STATUS status = (LibraryItem.STATUS)
                    intent.getSerializableExtra("EXTRA_DOWNLOAD_STATUS");
            switch (status) {
                case DOWNLOAD_FAILED:
                    Toast toast = Toast.makeText(BaseActivity.this,
                            getString(R.string.notification_download_failed), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One receiver is registered under three filters, so it branches on the action string: error
     * and deleted each show their own message, complete shows the new-item message, and any other
     * action does nothing.
     */
    private BroadcastReceiver libraryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "za.co.lannelor.sundayindependent.library.error":
                    Toast toast = Toast.makeText(BaseActivity.this,
                            getString(R.string.notification_download_failed), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case "za.co.lannelor.sundayindependent.library.complete":
                    toast = Toast.makeText(BaseActivity.this,
                            getString(R.string.notification_new_item_in_library), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case "za.co.lannelor.sundayindependent.library.deleted":
                    toast = Toast.makeText(BaseActivity.this,
                            getString(R.string.notification_removed_item_from_library), Toast.LENGTH_SHORT);
                    toast.show();
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every activity creation and passes the application context, not the activity.
        AnalyticsManager.initializeAnalyticsTracker(getApplicationContext());
    }

    /**
     * Binds the views and sets up the app bar whenever a layout is set, including in all subclasses.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The layout must be inflated before binding, because ButterKnife searches the view
        // hierarchy that this call creates.
        super.setContentView(layoutResID);

        // Inject views
        ButterKnife.bind(this);

        // mAppBar is null when the layout has no app_bar id; the activity then keeps whatever
        // action bar the theme gives it.
        if (mAppBar != null) {
            setSupportActionBar(mAppBar);
        }
    }

    /**
     * Runs after onCreate, so the views a subclass bound in onCreate through setContentView are
     * already set. The drawer is wired before the account header.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavDrawer();
        setupAccountBox();
    }

    /**
     * Only acts when the layout has the account header. The name and email come from the stored
     * credentials only when the user is signed in; otherwise the two TextViews keep their layout
     * text. findById searches the whole activity, not just the header.
     */
    private void setupAccountBox() {
        if (chosenAccountView != null) {
            final TextView nameTextView = ButterKnife.findById(this, R.id.profile_name_text);
            final TextView email = ButterKnife.findById(this, R.id.profile_email_text);

            if (AccountUtils.getAuthCredentials().isAuthenticated()) {
                final AuthCredentials chosenAccount = AccountUtils.getAuthCredentials();
                nameTextView.setText(chosenAccount.getUsername());
                email.setText(chosenAccount.getEmail());
            }

            chosenAccountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed-in users can tap the header without effect; signed-out users are sent
                    // to SplashActivity.
                    if (!AccountUtils.getAuthCredentials().isAuthenticated()) {
                        startActivity(new Intent(BaseActivity.this, SplashActivity.class));
                    }
                }
            });
        }
    }

    private void setupNavDrawer() {
        // Without a drawer there is nothing to open, so neither the menu listener nor the
        // toolbar's navigation icon is installed.
        if (mDrawerLayout == null) {
            return;
        }

        if (mNavigationView != null) {
            mNavigationView
                    .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(
                                final MenuItem menuItem) {
                            final int id = menuItem.getItemId();
                            // Don't navigate to current selection
                            if (id != getSelfNavDrawerItem()) {
                                goToNavDrawerItem(id);
                            }
                            // The drawer closes even when the selected item is this screen's own
                            // item, and returning true marks the item as handled.
                            mDrawerLayout.closeDrawer(GravityCompat.START);

                            return true;
                        }
                    });

            // The sign-in state is read once, here. Exactly one of the sign-in and voucher items
            // is visible and enabled: voucher when signed in, sign-in otherwise.
            if (AccountUtils.getAuthCredentials().isAuthenticated()) {
                mNavigationView.getMenu()
                        .findItem(R.id.drawer_sign_in_item).setEnabled(false).setVisible(false);
                mNavigationView.getMenu()
                        .findItem(R.id.drawer_voucher_item).setEnabled(true).setVisible(true);
            } else {
                mNavigationView.getMenu()
                        .findItem(R.id.drawer_sign_in_item).setEnabled(true).setVisible(true);
                mNavigationView.getMenu()
                        .findItem(R.id.drawer_voucher_item).setEnabled(false).setVisible(false);
            }
        }

        if (mAppBar != null) {
            mAppBar.setNavigationIcon(R.drawable.ic_drawer);
            mAppBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mDrawerLayout cannot be null here, because setupNavDrawer returns before
                    // this point when it is.
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    /**
     * Returns whether the navigation drawer is open.
     *
     * @return {@code true} if the drawer is open, {@code false} otherwise.
     */
    protected boolean isNavDrawerOpen() {
        // Returns false when the layout has no drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The library and reading items map to pager tabs 0 and 1. Inside BrowseActivity they switch
     * the page in place. From any other screen they start BrowseActivity with a "tab" extra and
     * finish the current activity, so it is not left on the back stack. The other items open their
     * activity on top of this one, and unknown ids do nothing.
     */
    private void goToNavDrawerItem(int item) {
        Intent intent;
        switch (item) {
            case R.id.drawer_sign_in_item:
                intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_library_item:
                // Example: choosing the reading item from DownloadsActivity starts BrowseActivity
                // with tab=1 and finishes DownloadsActivity. Choosing it inside BrowseActivity
                // only calls setTab(1).
                if (this instanceof BrowseActivity) {
                    ((BrowseActivity) this).setTab(0);
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                } else {
                    intent = new Intent(this, BrowseActivity.class);
                    intent.putExtra("tab", 0);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.drawer_reading_item:
                if (this instanceof BrowseActivity) {
                    ((BrowseActivity) this).setTab(1);
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                } else {
                    intent = new Intent(this, BrowseActivity.class);
                    intent.putExtra("tab", 1);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.drawer_download_items:
                intent = new Intent(this, DownloadsActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_voucher_item:
                intent = new Intent(this, RedeemVoucherActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_settings_item:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the screen.
        if (isNavDrawerOpen() && mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Base behavior is to return {@code -1} (no selection)
     *
     * @return Id of the nav drawer item that corresponds to this activity
     */
    protected int getSelfNavDrawerItem() {
        // Resource ids are positive, so -1 never equals a selected item's id and every drawer
        // selection navigates unless a subclass overrides this.
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(this);

        // Each registration made here is matched in onPause, so receivers never stay registered
        // while the activity is paused.
        localBroadcastManager.registerReceiver(downloadBroadcastReceiver,
                new IntentFilter("za.co.lannelor.sundayindependent.download.failed"));

        localBroadcastManager.registerReceiver(libraryBroadcastReceiver,
                new IntentFilter("za.co.lannelor.sundayindependent.library.deleted"));

        // The same receiver is registered under three filters.
        // LocalBroadcastManager.unregisterReceiver removes all of a receiver's filters, so the
        // single unregister call in onPause is enough.
        localBroadcastManager.registerReceiver(libraryBroadcastReceiver,
                new IntentFilter("za.co.lannelor.sundayindependent.library.error"));

        localBroadcastManager.registerReceiver(libraryBroadcastReceiver,
                new IntentFilter("za.co.lannelor.sundayindependent.library.complete"));

        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver goes through the context's system-wide registration, not
        // LocalBroadcastManager, so it needs its own unregisterReceiver call in onPause.
        registerReceiver(networkChangeReceiver, networkFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.unregisterReceiver(downloadBroadcastReceiver);

        localBroadcastManager.unregisterReceiver(libraryBroadcastReceiver);

        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home is reported as handled; every other id takes the answer of the superclass.
        boolean result = true;
        switch (item.getItemId()) {

            // Navigate to parent
            case android.R.id.home:
                // The toolbar's home/up button acts like Back: it closes an open drawer or else
                // leaves the screen.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Convert from Intent to Fragment arguments for use within the
     * {@link android.support.v4.app.FragmentManager}.
     */
    public static Bundle intentToFragmentArguments(final Intent intent) {
        // A null intent gives an empty bundle rather than null, so callers can read from the
        // result without checking.
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            // The data Uri goes in first, so an extra that is also named "_uri" overwrites it when
            // putAll runs below.
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    /**
     * Convert from Fragment arguments to Intent for consistency.
     */
    public static Intent fragmentArgumentsToIntent(final Bundle arguments) {
        // A null bundle gives an empty intent.
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        Uri uri = arguments.getParcelable("_uri");
        if (uri != null) {
            intent.setData(uri);
        }

        // Every entry is copied as an extra, then "_uri" is removed so the Uri appears only as the
        // data. Example: {_uri: u, tab: 1} becomes an intent with data u and the single extra
        // tab=1.
        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }
}
