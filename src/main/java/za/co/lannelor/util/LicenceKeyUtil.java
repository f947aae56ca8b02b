/*
 * Manages per-user RSA key material and product licence keys. A key pair is generated once per
 * user and stored split across the checksum fields. The public half goes to the licence API, whose
 * encrypted licence key and expiry are decrypted with the private half. createLicenceKey saves the
 * key through the content provider, and getLicenceKeyCipher later turns it into an AES decryption
 * cipher. createLicenceKey blocks on network I/O and belongs on a worker thread.
 */
package za.co.lannelor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Utility methods for managing the Lannelor licence keys.
 */
public abstract class LicenceKeyUtil {
    /**
     * Built from the class's simple name by LogUtils.makeLogTag; "LicenceKeyUtil" has 14
     * characters, within the 23-character cap, so it passes through unchanged.
     */
    private static final String TAG = LogUtils.makeLogTag(LicenceKeyUtil.class);

    /**
     * Enum encoding different possible status codes from the API when a licence is requested for a product
     */
    public enum LICENCE_REQUEST_STATUS {
        /**
         * createLicenceKey maps the API's "type" or "status" text onto these constants with
         * valueOf, so each name must match the server's text exactly; renaming a constant breaks
         * that mapping.
         */
        INTERNAL_SERVER_ERROR, INVALID_AUTH_TOKEN, FORBIDDEN, NOT_ENTITLED, ASSET_NOT_FOUND,
        DEVICE_LIMIT_EXCEEDED, INCOMPATIBLE_DEVICE_APPLICATION_VERSION, LICENSE_PERIOD_EXPIRED
    }

    /**
     * Get the application's RSA private key, rebuilt from the stored application checksum.
     *
     * @return private key
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     */
    public static PrivateKey getPrivateKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
        final ApplicationChecksum checksum = LannelorApplication.instance().getApplicationChecksum();
        final String key = ApplicationChecksum.getPrivateKey(checksum);

        return EncryptionUtils.base64PrivateKeyToPrivateKey(key);
    }

    /**
     * Base64-decodes the input and RSA-decrypts it with the key from getPrivateKey. Any
     * GeneralSecurityException, including one raised while rebuilding the key, is logged and
     * yields null, so callers must handle a null result.
     */
    @Nullable
    public static byte[] getDecryptedKeyValue(@NonNull final String encryptedValue) {
        byte[] decryptedValue = null;

        try {
            decryptedValue = EncryptionUtils.rsaDecrypt(Base64.decode(encryptedValue, Base64.DEFAULT), getPrivateKey());
        } catch (final GeneralSecurityException e) {
            Log.e(TAG, "Error decrypting key value", e);
        }

        return decryptedValue;
    }

    /**
     * Get an AES decryption cipher initialised with the key held by the given licence key.
     *
     * @param key licence key
     * @return initialized cipher
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     */
    public static Cipher getLicenceKeyCipher(@NonNull final LicenceKey key)
            throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        final Cipher cipher = Cipher.getInstance("AES");
        // The RSA-decrypted bytes are themselves Base64 text, so a second decode is needed to
        // reach the raw AES key; a key whose length is not 16, 24 or 32 bytes makes init throw
        // InvalidKeyException.
        final byte[] decrypted = Base64.decode(getDecryptedKeyValue(key.getLicenceKey()), Base64.DEFAULT);

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decrypted, "AES"));

        return cipher;
    }

    /**
     * Get the application's checksum. This method looks up the application's checksum in the Lannelor database by
     * the user id. If not found, a new checksum is generated and saved in the database.
     *
     * @param context application context
     * @param userId  user id
     * @return the application's checksum
     */
    public static ApplicationChecksum getApplicationChecksum(@NonNull final Context context, final int userId) {
        ApplicationChecksum checksum = null;

        final ContentResolver resolver = context.getContentResolver();
        final Cursor data = resolver.query(LannelorContract.ApplicationCheckSums.buildChecksumUri(userId), null,
                null, null, null);

        // A null cursor and an empty result both take the else branch, which generates and inserts
        // a fresh key pair. If rows exist but moveToFirst fails, null is returned and nothing is
        // inserted.
        if (data != null && data.getCount() > 0) {
            if (data.moveToFirst()) {
                checksum = LannelorContract.ApplicationCheckSums.toApplicationChecksum(data);
            }
        } else {
            checksum = buildChecksum(userId);

            // Persisting the new checksum lets later calls for the same user read it back instead
            // of generating a different key pair.
            resolver.insert(LannelorContract.ApplicationCheckSums.buildChecksumsUri(),
                    LannelorContract.ApplicationCheckSums.toValues(checksum));
        }

        // Closed on both branches; the guard covers a provider that returns no cursor.
        if (data != null) {
            data.close();
        }

        return checksum;
    }

    /**
     * Generate a new checksum
     *
     * @param userId user id
     * @return checksum, or null if it could not be generated
     */
    protected static ApplicationChecksum buildChecksum(final int userId) {
        // Stays null when any step throws, because the catch takes every Exception.
        ApplicationChecksum checksum = null;

        try {
            final KeyPair keyPair = EncryptionUtils.generateRsaKeyPair();
            final byte[] encodedPublicKey = Base64.encode(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
            final byte[] encodedPrivateKey = Base64.encode(keyPair.getPrivate().getEncoded(), Base64.DEFAULT);
            final String publicKey = new String(encodedPublicKey, "UTF-8");
            final String privateKey = new String(encodedPrivateKey, "UTF-8");

            // Cuts the Base64 text into 10 private and 5 public pieces. For example, a
            // 1625-character private key gives a chunk length of ceil(162.5) = 163, and a
            // 400-character public key gives 80.
            final int privateKeyChunkLength = (int) Math.ceil(privateKey.length() / 10f);
            final int publicKeyChunkLength = (int) Math.ceil(publicKey.length() / 5f);

            final List<String> privateKeyChunks = EncryptionUtils.splitChunks(privateKey, privateKeyChunkLength, 10);
            final List<String> publicKeyChunks = EncryptionUtils.splitChunks(publicKey, publicKeyChunkLength, 5);

            checksum = new ApplicationChecksum();
            checksum.setUserId(userId);
            // Private-key chunks go to checks 1, 3, 5, 7, 8, 9, 10, 11, 13 and 14, and public-key
            // chunks to 2, 4, 6, 12 and 15; code that rejoins the keys needs this same mapping.
            // Indices 0–9 and 0–4 are read, so fewer pieces make get throw, and the catch turns
            // that into a null result.
            checksum.setCheck1(privateKeyChunks.get(0));
            checksum.setCheck3(privateKeyChunks.get(1));
            checksum.setCheck5(privateKeyChunks.get(2));
            checksum.setCheck7(privateKeyChunks.get(3));
            checksum.setCheck8(privateKeyChunks.get(4));
            checksum.setCheck9(privateKeyChunks.get(5));
            checksum.setCheck10(privateKeyChunks.get(6));
            checksum.setCheck11(privateKeyChunks.get(7));
            checksum.setCheck13(privateKeyChunks.get(8));
            checksum.setCheck14(privateKeyChunks.get(9));
            checksum.setCheck2(publicKeyChunks.get(0));
            checksum.setCheck4(publicKeyChunks.get(1));
            checksum.setCheck6(publicKeyChunks.get(2));
            checksum.setCheck12(publicKeyChunks.get(3));
            checksum.setCheck15(publicKeyChunks.get(4));
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return checksum;
    }

    /**
     * Request a licence key from the Lannelor API for the given product and store it.
     *
     * @param context application context
     * @param product product
     * @return licence key
     */
    @Nullable
    @WorkerThread
    public static LicenceKey createLicenceKey(@NonNull final Context context, @NonNull final Product product,
                                              @NonNull final AuthCredentials credentials)
            throws LicenceKeyRequestException, InterruptedException, ExecutionException {
        Log.v(TAG, "No licence key found for product, requesting a new one. [productId=" + product.getProductId() + "]");

        final JsonObject body = new JsonObject();

        // The device is identified by ANDROID_ID and the installation UUID. The user's RSA public
        // key is sent so that the returned values can be decrypted with the matching private key.
        body.addProperty("deviceId", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        body.addProperty("uuId", LannelorApplication.instance().getApplicationInstallationUUID());
        body.addProperty("entityId", product.getProductId());
        body.addProperty("userId", credentials.getUserId());
        body.addProperty("publicKey",
                ApplicationChecksum.getPublicKey(LannelorApplication.instance().getApplicationChecksum()));
        body.addProperty("devicePlatform", "android");
        body.addProperty("deviceApplicationVersion", "android");
        // The body's authToken comes from AccountUtils' current credentials, while the Token
        // header uses the credentials argument.
        body.addProperty("authToken", AccountUtils.getAuthCredentials().getAuthToken());

        // get() blocks until the response arrives and passes InterruptedException or
        // ExecutionException on to the caller.
        final Response<JsonObject> response =
                Ion.with(context)
                        .load(LannelorAPIUtils.getLicenceKeyRequestEndpoint())
                        .setHeader("Token", credentials.getAuthToken())
                        .setHeader("User-Agent", LannelorAPIUtils.getUserAgent())
                        .setHeader("Content-Type", "application/json")
                        .setHeader("Accept", "application/json")
                        .setLogging(TAG, Log.DEBUG)
                        .setJsonObjectBody(body)
                        .asJsonObject()
                        .withResponse()
                        .get();
        final JsonObject result = response.getResult();
        LICENCE_REQUEST_STATUS status = null;

        // The checks run in order. A 403 wins regardless of body, then a missing body, then a
        // non-null "type" when "status" exists, then "status" alone. For example,
        // {"status":"X","type":"NOT_ENTITLED"} gives NOT_ENTITLED, and {"status":"ABC"} reaches
        // the catch and gives INTERNAL_SERVER_ERROR.
        final int responseCode = response.getHeaders().code();

        if (responseCode == 403) {
            status = LICENCE_REQUEST_STATUS.FORBIDDEN;
        } else if (result == null) {
            status = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
        } else if (result.has("status") && result.has("type") && !result.get("type").isJsonNull()) {
            // An unknown type name is not caught here, so valueOf's IllegalArgumentException
            // leaves the method instead of a LicenceKeyRequestException.
            status = LICENCE_REQUEST_STATUS.valueOf(result.get("type").getAsString());
        } else if (result.has("status") && !result.get("status").isJsonNull()) {
            try {
                status = LICENCE_REQUEST_STATUS.valueOf(result.get("status").getAsString());
            } catch (final Exception e) {
                status = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
            }
        } else if (responseCode != 200) {
            status = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
        }

        Log.v(TAG, "Response: [code=" + response.getHeaders().code() + "]");

        // Only a 200 response whose body has no non-null "status" reaches the saving code.
        if (status != null) {
            throw new LicenceKeyRequestException(status);
        }

        Log.v(TAG, "License key received saving.");

        // Both values arrive Base64-encoded and RSA-encrypted. The licence key is stored exactly
        // as received, for getLicenceKeyCipher to decrypt later, while only the expiry is
        // decrypted here.
        final String licenceKeyValue = result.get("licenceKey").getAsString();
        final String licenceKeyExpires = result.get("expires").getAsString();

        if (TextUtils.isEmpty(licenceKeyValue) || TextUtils.isEmpty(licenceKeyExpires)) {
            throw new LicenceKeyRequestException(LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR);
        }

        final LicenceKey licenceKey = new LicenceKey();
        licenceKey.setProductId(product.getProductId());
        licenceKey.setUserId(credentials.getUserId());
        licenceKey.setLicenceKey(licenceKeyValue);

        // The decrypted bytes become text using the platform default charset.
        final String rawExpiresDate = new String(getDecryptedKeyValue(licenceKeyExpires));
        Date expiryDate = new Date();

        // The literal "never" is turned into a date 60 months after the current time.
        if (TextUtils.equals("never", rawExpiresDate)) {
            final Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.MONTH, 60);

            expiryDate = calendar.getTime();
        } else {
            try {
                // The expected pattern is yyyy-MM-dd'T'HH:mm:ss.SSSZ with a numeric zone such as
                // +0200. If parsing fails, expiryDate keeps the current time, so the saved key
                // expires at the moment it was received.
                expiryDate = LocaleUtils.DATETIME_FORMAT_ISO.parse(rawExpiresDate);
            } catch (final Exception e) {
                Log.e(TAG, "Unable to parse date for licence key", e);
            }
        }

        licenceKey.setExpires(expiryDate);

        // Stored so that loadLicenceKeyByProductIdAndUserId can later find it by user and product.
        context.getContentResolver().insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                LannelorContract.LicenceKeys.toValues(licenceKey));

        return licenceKey;
    }

    /**
     * For a given status code return a translatable string value
     *
     * @param context appplication context
     * @param status  status code
     * @return translatable string value
     */
    public static String getErrorLiteralByStatus(@NonNull final Context context, @NonNull final LICENCE_REQUEST_STATUS status) {
        // FORBIDDEN shares the generic server-error string with INTERNAL_SERVER_ERROR. Every
        // current constant has a case, so null comes back only for a constant added without one.
        String error = null;

        switch (status) {
            case INTERNAL_SERVER_ERROR:
                error = context.getString(R.string.drm_server_error);
                break;
            case INVALID_AUTH_TOKEN:
                error = context.getString(R.string.drm_invalid_auth_token);
                break;
            case FORBIDDEN:
                error = context.getString(R.string.drm_server_error);
                break;
            case NOT_ENTITLED:
                error = context.getString(R.string.drm_not_entitled);
                break;
            case ASSET_NOT_FOUND:
                error = context.getString(R.string.drm_asset_not_found);
                break;
            case DEVICE_LIMIT_EXCEEDED:
                error = context.getString(R.string.drm_limit_reached);
                break;
            case INCOMPATIBLE_DEVICE_APPLICATION_VERSION:
                error = context.getString(R.string.drm_application_update_required);
                break;
            case LICENSE_PERIOD_EXPIRED:
                error = context.getString(R.string.drm_licence_expired);
                break;
        }

        return error;
    }

    /**
     * Get specific user licence key details for a product.
     *
     * @param context   application context
     * @param userId    user id
     * @param productId product id
     * @return LicenceKey containing specified user information
     */
    @Nullable
    public static LicenceKey loadLicenceKeyByProductIdAndUserId(@NonNull final Context context, final int userId,
                                                                final int productId) {
        LicenceKey licenceKey = null;

        final ContentResolver resolver = context.getContentResolver();
        // Filters on both ids and returns the first matching row, or null when none match.
        final Cursor data = resolver.query(LannelorContract.LicenceKeys.buildLicenceKeysUri(), null,
                "USER_ID = ? AND PRODUCT_ID = ?",
                new String[]{String.valueOf(userId), String.valueOf(productId)}, null);

        if (data.getCount() > 0) {
            if (data.moveToFirst()) {
                licenceKey = LannelorContract.LicenceKeys.toLicenceKey(data);
            }
        }

        data.close();

        return licenceKey;
    }
}
