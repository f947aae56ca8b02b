package za.co.lannelor.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;

/**
 * Utilities and constants related to apps and packages for Android.
 */
public abstract class ApkUtils {

	public static final String TAG = LogUtils.makeLogTag(ApkUtils.class);

	/**
	 * Check if package is installed
	 *
	 * @param libraryItem the library item with package details
	 * @return true if the specified package is installed
	 */
	public static boolean isPackageInstalled(final LibraryItem libraryItem) {
		// An empty or null package name skips the lookup and returns false.
		if (!TextUtils.isEmpty(libraryItem.getPackageName())) {
			try {
				final PackageManager packageManager =
						LannelorApplication.instance().getPackageManager();
				final PackageInfo packageInfo =
						packageManager.getPackageInfo(libraryItem.getPackageName(),
								PackageManager.GET_ACTIVITIES);

				// A matching version code or an equal version name is enough. A package present at
				// another version returns false.
				if (libraryItem.getPackageVersionCode() == packageInfo.versionCode ||
						packageInfo.versionName
								.equals(libraryItem.getPackageVersionName())) {
					return true;
				}

			} catch (final PackageManager.NameNotFoundException exception) {
				Log.v(TAG, "Package not found", exception);
			}
		}

		return false;
	}

	public static Intent getLaunchIntent(final String packageName) {
		final PackageManager packageManager =
				LannelorApplication.instance().getPackageManager();
		// Returns null when the package is not installed or has no launchable activity.
		return packageManager.getLaunchIntentForPackage(packageName);
	}

	/**
	 * Utility method to launch system installer.
	 *
	 * @param localFile the local file
	 * @return the apk installation intent
	 */
	public static Intent getInstallIntent(final Uri localFile) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type makes the system package installer handle the file.
		promptInstall.setDataAndType(localFile, "application/vnd.android.package-archive");
		return promptInstall;
	}
}
