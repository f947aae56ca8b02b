package za.co.lannelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.ui.BaseActivity;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.util.LogUtils;

/**
 * The launcher. On a first start, after an upgrade ("run_startup_load" in the settings) or when
 * asked with the "flag_show_startup_load" extra, it shows a loading screen while the products and
 * entitlements are synced; then, or straight away otherwise, it opens BrowseActivity and finishes.
 */
public class LannelorMainActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(LannelorMainActivity.class);

    private boolean mShowStartupLoad;
    private boolean mReceiverRegistered = false;

    /**
     * The first API sync broadcast ends the startup load.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Startup load finished");
            SharedPreferences.Editor editor = LannelorApplication.instance().getSettings().edit();
            editor.putBoolean("run_startup_load", false);
            editor.apply();

            openBrowse();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowStartupLoad = getIntent().getBooleanExtra("flag_show_startup_load", false);
        boolean runStartupLoad = LannelorApplication.instance().getSettings()
                .getBoolean("run_startup_load", true);

        if (mShowStartupLoad || runStartupLoad) {
            setContentView(R.layout.activity_main);

            LocalBroadcastManager.getInstance(this).registerReceiver(syncBroadcastReceiver,
                    new IntentFilter("za.co.lannelor.sundayindependent.intent.action.API_SYNC"));
            mReceiverRegistered = true;

            Intent intent = new Intent(this, LannelorApiSyncService.class);
            intent.putExtra("sync_products", true);
            intent.putExtra("FLAG_SYNC_ENTITLEMENTS", true);
            startService(intent);
        } else {
            openBrowse();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterSyncReceiver();
        super.onDestroy();
    }

    private void unregisterSyncReceiver() {
        if (mReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncBroadcastReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * After a requested startup load the drawer opens, so it shows the new account state.
     */
    private void openBrowse() {
        unregisterSyncReceiver();

        Intent intent = new Intent(this, BrowseActivity.class);
        if (mShowStartupLoad) {
            intent.putExtra(BrowseActivity.FLAG_SHOW_DRAWER_LOAD, true);
        }
        startActivity(intent);
        finish();
    }
}
