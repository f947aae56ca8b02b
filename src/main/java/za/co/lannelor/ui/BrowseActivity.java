/*
 * Main browsing screen showing two pages, library and reading list, in a tabbed ViewPager. The
 * current page is stored as a "tab" extra in the activity's intent on pause and reapplied on the
 * next resume. On resume the screen starts the API sync service when the last full sync is at
 * least twenty minutes old; the refresh menu item uses a one-minute limit instead. While resumed
 * it listens for sync broadcasts, counts entitled products that have no library row yet, and
 * offers them in a snackbar.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.ui.widget.WorkaroundTabLayoutOnPageChangeListener;
import za.co.lannelor.util.AccountUtils;

public class BrowseActivity extends BaseActivity {
    /**
     * Read from mArgs on the first resume only; when true, the drawer opens on arrival.
     */
    public static final String FLAG_SHOW_DRAWER_LOAD = "flag_show_drawer_load";

    @Bind(R.id.tab_layout) public TabLayout mTabLayout;
    @Bind(R.id.pager) public ViewPager mPager;
    private Snackbar snackBar;

    /**
     * Comes from the launch intent on a fresh start, from the saved state bundle on recreation,
     * and from the new intent in onNewIntent and after each pause.
     */
    private Bundle mArgs;
    /**
     * Separates the first resume after creation from resumes that follow a pause.
     */
    private boolean mWasPaused = false;

    /**
     * After each API sync, counts the entitled products that have no library row yet.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cursor cursor = getContentResolver().query(
                    LannelorContract.Products.buildLibraryProductsUri(), new String[]{"products._id"},
                    "entitlements._id IS NOT NULL AND user_library.STATUS IS NULL", null, null);
            // Only the row count is used, so the query asks for just the product id column.
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                showAvailableDownloads(count);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        // Passing 0 for both animations shows this screen without a transition.
        overridePendingTransition(0, 0);

        mPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        mTabLayout.setupWithViewPager(mPager);
        // setupWithViewPager registers its own page-change listener; clearing all listeners leaves
        // only the workaround listener built around mTabLayout.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new WorkaroundTabLayoutOnPageChangeListener(mTabLayout));

        // On recreation the saved state bundle itself serves as the arguments.
        mArgs = savedInstanceState == null ? intentToFragmentArguments(getIntent())
                : savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        Intent intent = getIntent();
        // The page is written into the activity's intent, not into outState.
        intent.putExtra("tab", mPager.getCurrentItem());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // Replacing the intent makes the next onPause and onResume read this intent's "tab".
        setIntent(intent);
        mArgs = intentToFragmentArguments(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
        // The next onResume reapplies the intent's "tab", so it holds the tab shown now unless a
        // new intent replaces it.
        getIntent().putExtra("tab", mPager.getCurrentItem());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncBroadcastReceiver,
                new IntentFilter("za.co.lannelor.sundayindependent.intent.action.API_SYNC"));

        // Only the first resume after creation can open the drawer, so it does not reopen after
        // every pause.
        if (!mWasPaused && mArgs.getBoolean(FLAG_SHOW_DRAWER_LOAD, false)) {
            if (mDrawerLayout != null) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        }
        if (mWasPaused) {
            mWasPaused = false;
            mArgs = intentToFragmentArguments(getIntent());     // Regenerate since the intent may
            // have changed
            setTab(mArgs.getInt("tab", 0));
        }

        // 1200000 ms is twenty minutes. Example: a last full sync five minutes ago gives a delta
        // of 300000, which is less than 1200000, so no reload starts.
        if (canReloadApiData(1200000L)) {
            reloadApiData();
        }
    }

    public void showAvailableDownloads(int count) {
        final SharedPreferences preferences = LannelorApplication.instance().getPreferences();
        // Defaults to true. Once the user taps dismiss, the preference is false and every later
        // call shows nothing.
        if (preferences.getBoolean("show_available_downloads", true)) {
            // Anchored to the tab layout and shown with no timeout; each call creates a new
            // snackbar and stores it in snackBar.
            snackBar = Snackbar.make(mTabLayout,
                    getString(R.string.you_have_n_new_downloads, count), Snackbar.LENGTH_INDEFINITE);
            snackBar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("show_available_downloads", false);
                    edit.apply();
                }
            }).show();
        }
    }

    public void reloadApiData() {
        Intent intent = new Intent(this, LannelorApiSyncService.class);
        intent.putExtra("sync_products", true);
        intent.putExtra("FLAG_SYNC_ENTITLEMENTS", true);
        startService(intent);
    }

    /**
     * Check that a given amount of time has passed between this call and the last full data sync
     */
    public boolean canReloadApiData(final Long timeIntervalMS) {
        SharedPreferences preferences = LannelorApplication.instance().getPreferences();
        Long now = System.currentTimeMillis();
        // With no stored timestamp the default is now minus the interval, so the delta equals the
        // interval and the method returns true. A missing timestamp therefore always allows a
        // reload.
        Long previous = preferences.getLong("last_time_full_data_sync",
                now - timeIntervalMS);
        Long delta = now - previous;
        return delta >= timeIntervalMS;
    }

    public void setTab(int tabIndex) {
        mPager.setCurrentItem(tabIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the optionMenus; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item is also passed to BaseActivity's handler; that handler adds its own action
        // only for the home id.
        switch (item.getItemId()) {

            case R.id.sign_in:
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                // A manual refresh needs only one minute since the last full sync, compared with
                // twenty minutes on resume.
                if (canReloadApiData(DateUtils.MINUTE_IN_MILLIS)) {
                    reloadApiData();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu is prepared, so the sign-in item disappears for signed-in users.
        if (AccountUtils.getAuthCredentials().isAuthenticated()) {
            // hide the sign_in menu item
            menu.removeItem(R.id.sign_in);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An inner class, so getPageTitle can call the activity's getString. The count is 2: position
     * 0 is the library, and any other position is the reading list, matching the tab indices used
     * by the drawer.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new LibraryListFragment();
                default:
                    return new ReadingListFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case 0:
                    return getString(R.string.drawer_library_title);
                default:
                    return getString(R.string.drawer_reading_title);
            }
        }
    }
}
