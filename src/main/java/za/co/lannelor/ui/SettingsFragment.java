/*
 * Builds the settings screen from preference XML and wires up its actions. Account settings are
 * added only when the stored credentials are authenticated; store and general settings are always
 * added. Restoring purchases disables its entry and starts PurchaseSyncService. While the fragment
 * is resumed, a purchase-sync-complete broadcast starts an entitlement sync, and an API-sync
 * broadcast re-enables the entry. Signing out closes the session and restarts the main activity in
 * a cleared task.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.util.AccountUtils;

/**
 * Settings for the Application.
 */
public class SettingsFragment extends PreferenceFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //load preferences from file

    if(AccountUtils.getAuthCredentials().isAuthenticated()) {
      // Each addPreferencesFromResource call appends to the screen, so account settings appear
      // above the store and general sections.
      addPreferencesFromResource(R.xml.account_settings);
    }

    addPreferencesFromResource(R.xml.store_settings);
    addPreferencesFromResource(R.xml.general_settings);

    // findPreference returns null for a key found in no loaded resource, so this lookup is
    // guarded, as are the sign-out and restore lookups.
    Preference prefMngAccount = findPreference(getString(R.string.pref_account_manage_key));
    if(prefMngAccount!=null) {
      // The manage-account entry stays on screen but is disabled when the account-management URL
      // resource is empty.
      if(TextUtils.isEmpty(getString(R.string.ACCOUNT_MANAGEMENT_URL))) {
        prefMngAccount.setEnabled(false);
      }
    }

    Preference prefSignOut = findPreference(getString(R.string.pref_sign_out_key));
    if (prefSignOut != null) {
      prefSignOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

          // Nothing happens until the user confirms; the negative button only closes the dialog.
          Dialog alert = new AlertDialog.Builder(getActivity())
                  .setTitle(getString(R.string.sign_out_dialog_title))
                  .setMessage(getString(R.string.sign_out_dialog_confirm))
                  .setNegativeButton(R.string.sign_out_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                  }).setNeutralButton(R.string.sign_out_dialog_btn_sign_out, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      // The session is closed before the restart. NEW_TASK with CLEAR_TASK drops
                      // the whole back stack, and finish ends the host activity.
                      LannelorApplication.instance().closeUserSession();
                      Intent intent = new Intent(getActivity(), LannelorMainActivity.class);
                      intent.putExtra("flag_show_startup_load", true);
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                      getActivity().startActivity(intent);
                      getActivity().finish();
                    }
                  }).create();
          alert.show();

          // Returning false reports the click as not handled, so the preference's default click
          // handling still runs.
          return false;
        }
      });
    }

    // The entry stays disabled from the tap until dataSyncServiceReceiver re-enables it, so
    // repeated taps cannot start more restores in the meantime.
    final Preference prefSyncPurchases = findPreference(getString(R.string.pref_restore_purchases_key));
    if(prefSyncPurchases != null) {
      prefSyncPurchases.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          //disable the restore button
          prefSyncPurchases.setEnabled(false);

          Toast toast = Toast.makeText(getActivity(), getString(R.string.pref_restoring_purchases), Toast.LENGTH_LONG);
          toast.show();

          //trigger restore
          Intent intent = new Intent(getActivity(), PurchaseSyncService.class);
          // This extra tells PurchaseSyncService to restore purchases.
          intent.putExtra("flag_restore_purchases", true);
          getActivity().startService(intent);

          return false;
        }
      });
    }

    Preference prefAppVersion = findPreference(getString(R.string.pref_app_version_key));
    // This lookup is not null-checked, so one of the loaded resources must define the app-version
    // key.
    prefAppVersion.setSummary(LannelorApplication.instance().getApplicationVersion());
  }


  /**
   * Listen for sync service intents being broadcast by the service
   */
  private BroadcastReceiver purchaseSyncServiceReceiver = new BroadcastReceiver() {
    // On a purchase-sync-complete broadcast, starts LannelorApiSyncService with three flags: sync
    // entitlements, sync the orphaned user and show a notification. getActivity() is available
    // because the receiver is registered only between onResume and onPause.
    @Override
    public void onReceive(Context context, Intent intent) {

      //sync entitlements after restoring purchases
      Intent entitlementSyncIntent = new Intent(getActivity(), LannelorApiSyncService.class);
      entitlementSyncIntent.putExtra("FLAG_SYNC_ENTITLEMENTS", true);
      entitlementSyncIntent.putExtra("FLAG_SYNC_ORPHANED_USER", true);
      entitlementSyncIntent.putExtra("FLAG_SHOW_NOTIFICATION", true);
      getActivity().startService(entitlementSyncIntent);
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    // Registration is paired with onPause, so broadcasts sent while the fragment is paused or
    // stopped are not received.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseSyncServiceReceiver,
        new IntentFilter("za.co.lannelor.sundayindependent.purchase.sync.complete"));

    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataSyncServiceReceiver,
            new IntentFilter("za.co.lannelor.sundayindependent.intent.action.API_SYNC"));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Both receivers registered in onResume are removed here.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseSyncServiceReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataSyncServiceReceiver);
  }


  /**
   * Runs on any API-sync broadcast, whatever started the sync. It re-enables the restore entry if
   * present and shows the done toast.
   */
  private BroadcastReceiver dataSyncServiceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      //enable the restore purchases button
      Preference prefSyncPurchases = findPreference(getString(R.string.pref_restore_purchases_key));
      if (prefSyncPurchases != null) {
        prefSyncPurchases.setEnabled(true);
      }

      Toast toast = Toast.makeText(getActivity(), getString(R.string.pref_restore_purchases_done), Toast.LENGTH_SHORT);
      toast.show();
    }
  };
}
