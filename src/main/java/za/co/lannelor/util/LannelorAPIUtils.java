package za.co.lannelor.util;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;

/**
 * Builds the store API's URLs from one base URL and talks to it: GET with query parameters,
 * answers are JSON objects, a 2xx answer is a success, a 4xx answer carries an "error_message".
 */
public abstract class LannelorAPIUtils {
	private static final String TAG = LogUtils.makeLogTag(LannelorAPIUtils.class);

	/**
	 * Settings key that points the app at another store server.
	 */
	public static final String KEY_API_BASE_URL = "api_base_url";

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * @return the API base URL, ending in '/': the setting {@code api_base_url}, else the string
	 * resource of the same name
	 */
	public static String getApiBaseUrl() {
		final LannelorApplication application = LannelorApplication.instance();
		String base = application.getSettings().getString(KEY_API_BASE_URL, null);
		if (TextUtils.isEmpty(base)) {
			base = application.getString(R.string.api_base_url);
		}
		return base.endsWith("/") ? base : base + "/";
	}

	/**
	 * Callers append the path SignIn, RegisterUser or ForgotPassword.
	 */
	public static String getAuthenticationApiEndpoint() {
		return getApiBaseUrl() + "auth";
	}

	public static String buildSignInUrl(final String username, final String password) {
		return Uri.parse(getAuthenticationApiEndpoint()).buildUpon()
				.appendPath("SignIn")
				.appendQueryParameter("uuid",
						LannelorApplication.instance().getApplicationInstallationUUID())
				.appendQueryParameter("username", username)
				.appendQueryParameter("password", password)
				.toString();
	}

	/**
	 * The catalogue: {"products": [product rows named as the products table's columns]}.
	 */
	public static String getCatalogueUrl() {
		return getApiBaseUrl() + "products";
	}

	/**
	 * The user's entitlements: {"entitlements": [{"product_name", "date_created"}]}.
	 */
	public static String buildEntitlementsUrl(final String authToken) {
		return Uri.parse(getApiBaseUrl() + "entitlements").buildUpon()
				.appendQueryParameter("token", authToken)
				.toString();
	}

	/**
	 * Redeems a voucher for the signed-in user: {"valid": true, ...} or
	 * {"valid": false, "error_message": ...}.
	 */
	public static String buildRedeemVoucherUrl(final String voucherCode) {
		return Uri.parse(getApiBaseUrl() + "vouchers/redeem").buildUpon()
				.appendQueryParameter("code", voucherCode)
				.appendQueryParameter("token", AccountUtils.getAuthCredentials().getAuthToken())
				.toString();
	}

	/**
	 * The licence key endpoint, which takes a POST with a JSON body (see LicenceKeyUtil).
	 */
	public static String getLicenceKeyRequestEndpoint() {
		return getApiBaseUrl() + "licencekey";
	}

	public static String getUserAgent() {
		return "Lannelor/" + LannelorApplication.instance().getApplicationVersion()
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Asks for a cover of the given size. An empty URL gives null, which Picasso shows as its
	 * placeholder.
	 */
	public static String formatCoverImageUrl(final String url, final int width, final int height) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return Uri.parse(url).buildUpon()
				.appendQueryParameter("width", String.valueOf(width))
				.appendQueryParameter("height", String.valueOf(height))
				.toString();
	}

	/**
	 * GETs a JSON object. Successful only for a 2xx answer with a JSON object body; a refusal or a
	 * network error gives an unsuccessful response with an error string, never an exception.
	 */
	@WorkerThread
	public static JsonResponse getJSON(final String url) {
		final JsonResponse response = new JsonResponse();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", getUserAgent());
			connection.setRequestProperty("Accept", "application/json");

			final int code = connection.getResponseCode();
			final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			final JsonElement body = in == null ? null : JsonParser.parseString(readFully(in));
			if (body != null && body.isJsonObject()) {
				response.setJsonObject(body.getAsJsonObject());
			}
			response.setSuccess(code >= 200 && code < 300 && body != null && body.isJsonObject());

			final JsonObject json = response.getJsonObject();
			if (!response.getSuccess()) {
				response.setErrorString(json.has("error_message") && !json.get("error_message").isJsonNull()
						? json.get("error_message").getAsString() : "HTTP " + code);
			}
		} catch (final Exception e) {
			Log.e(TAG, "Request failed [url=" + url + "]", e);
			response.setSuccess(false);
			response.setErrorString(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Fills the credentials from a successful auth answer
	 * ({"user_id", "first_name", "last_name", "username", "email", "token"}); otherwise leaves
	 * them unauthenticated.
	 */
	public static void getUserFromAuthResponse(final AuthCredentials credentials, final JsonResponse response) {
		final JsonObject json = response.getJsonObject();
		if (!response.getSuccess() || getString(json, "user_id") == null || getString(json, "token") == null) {
			credentials.setAuthenticated(false);
			return;
		}
		credentials.setUserId(json.get("user_id").getAsInt());
		credentials.setFirstName(getString(json, "first_name"));
		credentials.setLastName(getString(json, "last_name"));
		credentials.setUsername(getString(json, "username"));
		credentials.setEmail(getString(json, "email"));
		credentials.setAuthToken(getString(json, "token"));
		credentials.setAuthenticated(true);
	}

	private static String getString(final JsonObject json, final String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
	}

	private static String readFully(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}
}
