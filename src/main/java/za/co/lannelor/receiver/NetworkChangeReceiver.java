package za.co.lannelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import za.co.lannelor.R;

/**
 * Registered by BaseActivity for connectivity changes while a screen is visible. When the
 * connection is lost it tells the user with a short toast; nothing else is done.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration reports the current state, not a change.
        if (isInitialStickyBroadcast()) {
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(context, R.string.network_connection_lost, Toast.LENGTH_SHORT).show();
        }
    }
}
