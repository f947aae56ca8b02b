package za.co.lannelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;

/**
 * The application: holds the user session, the installation id and the app's settings.
 * <p>
 * The signed-in user's id and token are kept in the settings, so a restart of the application
 * restores the session (the user's details come from the users table).
 * </p>
 */
public class LannelorApplication extends Application {

    private static final String TAG = LogUtils.makeLogTag(LannelorApplication.class);

    /**
     * The type of the app's external files directory that downloads are written to
     * ({@code getExternalFilesDir(EXTERNAL_FILE_TYPE_DOWNLOADS)}).
     */
    public static final String EXTERNAL_FILE_TYPE_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;

    private static final String SETTINGS_NAME = "lannelor_settings";
    private static final String KEY_SESSION_USER_ID = "session_user_id";
    private static final String KEY_SESSION_AUTH_TOKEN = "session_auth_token";
    private static final String KEY_INSTALLATION_UUID = "installation_uuid";

    /**
     * READER lists the products the user is entitled to; STORE lists the whole catalogue for sale.
     */
    public enum ReaderMode {
        READER, STORE
    }

    private static LannelorApplication sInstance;

    /**
     * True once the user has signed in directly and forced a background sync.
     */
    public boolean forcedSignIn = false;

    private AuthCredentials authCredentials;

    public static LannelorApplication instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * @return true when the app is built as a store (bool resource {@code store_mode})
     */
    public static boolean isStoreMode() {
        return instance().getResources().getBoolean(R.bool.store_mode);
    }

    public ReaderMode getReaderMode() {
        return isStoreMode() ? ReaderMode.STORE : ReaderMode.READER;
    }

    /**
     * @return the current user; never null. A signed-out user is user 0, not authenticated.
     */
    public synchronized AuthCredentials getAuthCredentials() {
        if (authCredentials == null) {
            authCredentials = restoreUserSession();
        }
        return authCredentials;
    }

    /**
     * Signs the user in: remembers the user id and token for later starts. The caller has saved
     * the user (AccountUtils.saveUserWithCredentials), whose details a later start restores.
     */
    public synchronized void startUserSession(AuthCredentials credentials) {
        credentials.setAuthenticated(true);
        getSettings().edit()
                .putInt(KEY_SESSION_USER_ID, credentials.getUserId())
                .putString(KEY_SESSION_AUTH_TOKEN, credentials.getAuthToken())
                .commit();
        authCredentials = credentials;
        Log.v(TAG, "User session started [userId=" + credentials.getUserId() + "]");
    }

    /**
     * Signs the user out; the current user becomes the signed-out user 0.
     */
    public synchronized void closeUserSession() {
        getSettings().edit()
                .remove(KEY_SESSION_USER_ID)
                .remove(KEY_SESSION_AUTH_TOKEN)
                .commit();
        authCredentials = signedOutUser();
        forcedSignIn = false;
        Log.v(TAG, "User session closed");
    }

    private AuthCredentials restoreUserSession() {
        final SharedPreferences settings = getSettings();
        if (!settings.contains(KEY_SESSION_USER_ID)) {
            return signedOutUser();
        }
        final AuthCredentials credentials =
                AccountUtils.loadPersistedUser(this, settings.getInt(KEY_SESSION_USER_ID, 0));
        credentials.setAuthToken(settings.getString(KEY_SESSION_AUTH_TOKEN, null));
        credentials.setAuthenticated(true);
        return credentials;
    }

    private static AuthCredentials signedOutUser() {
        final AuthCredentials credentials = new AuthCredentials();
        credentials.setUserId(0);
        credentials.setAuthenticated(false);
        return credentials;
    }

    /**
     * @return the application's key pair of the current user, created on first use
     */
    public ApplicationChecksum getApplicationChecksum() {
        return LicenceKeyUtil.getApplicationChecksum(this, getAuthCredentials().getUserId());
    }

    /**
     * @return an id made once for this installation and kept until the app is uninstalled
     */
    public synchronized String getApplicationInstallationUUID() {
        final SharedPreferences settings = getSettings();
        String uuid = settings.getString(KEY_INSTALLATION_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            settings.edit().putString(KEY_INSTALLATION_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * @return the app's own settings (session, installation id, app version, startup load flag)
     */
    public SharedPreferences getSettings() {
        return getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the user's preferences (the default shared preferences of the settings screens)
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * @return the store's id of this application (string resource {@code store_application_id})
     */
    public String getApplicationId() {
        return getString(R.string.store_application_id);
    }

    /**
     * @return the version name of the installed package
     */
    public String getApplicationVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
            return "";
        }
    }
}
