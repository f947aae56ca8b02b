/*
 * Raises a startup-load flag after the app package is replaced. It compares the app_version stored
 * in settings with 138; when they differ it stores 138 and sets run_startup_load, so the flag is
 * raised once per new stored value.
 */
package za.co.lannelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import za.co.lannelor.LannelorApplication;

public class UpgradeNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Lannelor", Intent.ACTION_MY_PACKAGE_REPLACED);
        LannelorApplication application = LannelorApplication.instance();
        SharedPreferences sharedPreferences = application.getSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A missing key yields -1, which differs from 138 and so also raises the flag.
        int version = sharedPreferences.getInt("app_version", -1);

        // Flag a startup load once per new app version
        if (version != 138) {
            editor.putInt("app_version", 138);
            editor.putBoolean("run_startup_load", true);
            // apply commits the edit asynchronously, and a later replacement that finds 138
            // already stored leaves run_startup_load untouched.
            editor.apply();
        }
    }

}
