package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;

import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.util.GooglePrice;

/**
 * Contract of {@link LannelorProvider}: the URIs its matcher accepts, the readers of the ids in
 * them, and the mappers between cursors / domain objects and the columns of
 * {@link LannelorDatabase}.
 */
public final class LannelorContract {

    public static final String CONTENT_AUTHORITY = "za.co.lannelor.sundayindependent.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * A write to a URI carrying this query parameter set to "true" sends no change notification.
     */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    private static final String PATH_PRODUCT = "product";
    private static final String PATH_LIBRARY = "library";
    private static final String PATH_READING = "reading";
    private static final String PATH_ENTITLED = "entitled";
    private static final String PATH_USER_LIBRARY = "userlibrary";
    private static final String PATH_GOOGLE_PRODUCT = "googleproduct";
    private static final String PATH_CHECKSUMS = "checksums";
    private static final String PATH_ENTITLEMENTS = "entitlements";
    private static final String PATH_USER = "user";
    private static final String PATH_LICENCE_KEY = "licencekey";

    private LannelorContract() {
    }

    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true", uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
    }

    /**
     * @return the second path segment, the id every item URI of the provider carries
     */
    private static String getIdSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static Uri build(String... segments) {
        Uri.Builder builder = BASE_CONTENT_URI.buildUpon();
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static int getInt(Cursor cursor, String column) {
        return (int) getLong(cursor, column);
    }

    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getDouble(index);
    }

    private static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Products, alone or joined with the signed-in user's library, entitlements and Google prices.
     */
    public static final class Products {

        /**
         * Newest publication first, then by title. Qualified, so it also works on the joins.
         */
        public static String getDefaultLibrarySortOrder() {
            return "products.publication_date DESC, products.title ASC";
        }

        /** product */
        public static Uri buildProductsUri() {
            return build(PATH_PRODUCT);
        }

        /** product/&lt;productId&gt; */
        public static Uri buildProductUri(int productId) {
            return build(PATH_PRODUCT, String.valueOf(productId));
        }

        /** product/library */
        public static Uri buildLibraryProductsUri() {
            return build(PATH_PRODUCT, PATH_LIBRARY);
        }

        /** product/&lt;productId&gt;/library */
        public static Uri buildLibraryProductUri(int productId) {
            return build(PATH_PRODUCT, String.valueOf(productId), PATH_LIBRARY);
        }

        /** product/entitled */
        public static Uri buildEntitledProductsUri() {
            return build(PATH_PRODUCT, PATH_ENTITLED);
        }

        /** product/reading */
        public static Uri buildReadingProductsUri() {
            return build(PATH_PRODUCT, PATH_READING);
        }

        /** The product_id of product/&lt;productId&gt;. */
        public static String getProductId(Uri uri) {
            return getIdSegment(uri);
        }

        /** The product_id of product/&lt;productId&gt;/library. */
        public static String getLibraryProductId(Uri uri) {
            return getIdSegment(uri);
        }

        /** The product_id of product/&lt;productId&gt;/entitled. */
        public static String getEntitledProductId(Uri uri) {
            return getIdSegment(uri);
        }

        /**
         * Reads the product columns of the cursor's current row.
         */
        public static Product toProduct(Cursor cursor) {
            Product product = new Product();
            product.setProductId(getInt(cursor, "product_id"));
            product.setName(getString(cursor, "product_name"));
            product.setLabel(getString(cursor, "title"));
            product.setProductDescription(getString(cursor, "description"));
            product.setProductImageURL(getString(cursor, "product_image_url"));
            product.setProductDownloadURL(getString(cursor, "product_download_url"));
            product.setProductDownloadSize(getLong(cursor, "download_size"));
            product.setDocumentType(Product.DOCUMENT_TYPE.fromValue(getInt(cursor, "document_type")));
            product.setPrice(getDouble(cursor, "price"));
            product.setPublisher(getString(cursor, "publisher"));
            product.setIapId(getString(cursor, "iap_id"));
            return product;
        }
    }

    /**
     * Items of the users' libraries (table user_library).
     */
    public static final class UserLibrary {

        /** product/userlibrary */
        public static Uri buildUserLibraryItemsUri() {
            return build(PATH_PRODUCT, PATH_USER_LIBRARY);
        }

        /** product/&lt;rowId&gt;/userlibrary */
        public static Uri buildUserLibraryItemUri(long rowId) {
            return build(PATH_PRODUCT, String.valueOf(rowId), PATH_USER_LIBRARY);
        }

        /** The row id (_id) of product/&lt;rowId&gt;/userlibrary. */
        public static String getUserLibraryItemId(Uri uri) {
            return getIdSegment(uri);
        }

        /**
         * Reads the cursor's current row.
         *
         * @return the item, or null when the cursor is not on a row (e.g. it is empty)
         */
        public static LibraryItem toLibraryItem(Cursor cursor) {
            if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
                return null;
            }
            LibraryItem item = new LibraryItem();
            item.setId(getLong(cursor, "_id"));
            item.setUserId(getInt(cursor, "USER_ID"));
            item.setProductId(getInt(cursor, "PRODUCT_ID"));
            item.setLabel(getString(cursor, "LABEL"));
            String filePath = getString(cursor, "FILE_PATH");
            item.setFilePath(filePath == null ? null : new File(filePath));
            item.setImageUrl(getString(cursor, "PRODUCT_IMAGE_URL"));
            item.setDownloadUrl(getString(cursor, "PRODUCT_DOWNLOAD_URL"));
            item.setDownloadSize(getLong(cursor, "DOWNLOAD_SIZE"));
            item.setDownloadId(getLong(cursor, "DOWNLOAD_ID"));
            item.setDownloadBytes(getLong(cursor, "DOWNLOAD_BYTES"));
            item.setDownloadTotalBytes(getLong(cursor, "DOWNLOAD_TOTAL_BYTES"));
            String status = getString(cursor, "STATUS");
            item.setStatus(status == null ? null : LibraryItem.STATUS.valueOf(status));
            item.setEncrypted(getInt(cursor, "ENCRYPTED") == 1);
            item.setPackageName(getString(cursor, "PACKAGE_NAME"));
            item.setPackageVersionName(getString(cursor, "PACKAGE_VERSION_NAME"));
            item.setPackageVersionCode(getInt(cursor, "PACKAGE_VERSION_CODE"));
            return item;
        }

        /**
         * The columns of the item, without _id (the row id is given by the database).
         */
        public static ContentValues toValues(LibraryItem item) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", item.getUserId());
            values.put("PRODUCT_ID", item.getProductId());
            values.put("LABEL", item.getLabel());
            values.put("FILE_PATH", item.getFilePath());
            values.put("PRODUCT_IMAGE_URL", item.getImageUrl());
            values.put("PRODUCT_DOWNLOAD_URL", item.getDownloadUrl());
            values.put("DOWNLOAD_SIZE", item.getDownloadSize());
            values.put("DOWNLOAD_ID", item.getDownloadId());
            values.put("DOWNLOAD_BYTES", item.getDownloadBytes());
            values.put("DOWNLOAD_TOTAL_BYTES", item.getDownloadTotalBytes());
            values.put("STATUS", item.getStatus().toString());
            values.put("ENCRYPTED", item.isEncrypted() ? 1 : 0);
            values.put("PACKAGE_NAME", item.getPackageName());
            values.put("PACKAGE_VERSION_NAME", item.getPackageVersionName());
            values.put("PACKAGE_VERSION_CODE", item.getPackageVersionCode());
            return values;
        }
    }

    /**
     * Users that signed in on this device (table users). The session token is not stored here.
     */
    public static final class Users {

        /** user */
        public static Uri buildUsersUri() {
            return build(PATH_USER);
        }

        /** user/&lt;rowId&gt; */
        public static Uri buildUserUri(long rowId) {
            return build(PATH_USER, String.valueOf(rowId));
        }

        /** The row id (_id) of user/&lt;rowId&gt;, which the provider matches. */
        public static String getUserId(Uri uri) {
            return getIdSegment(uri);
        }

        /**
         * Reads the user of the cursor's current row; the result is not authenticated.
         */
        public static AuthCredentials toAuthCredentials(Cursor cursor) {
            AuthCredentials credentials = new AuthCredentials();
            credentials.setUserId(getInt(cursor, "USER_ID"));
            credentials.setFirstName(getString(cursor, "FIRST_NAME"));
            credentials.setLastName(getString(cursor, "LAST_NAME"));
            credentials.setUsername(getString(cursor, "USERNAME"));
            credentials.setEmail(getString(cursor, "EMAIL"));
            return credentials;
        }

        public static ContentValues toValues(AuthCredentials credentials) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", credentials.getUserId());
            values.put("FIRST_NAME", credentials.getFirstName());
            values.put("LAST_NAME", credentials.getLastName());
            values.put("USERNAME", credentials.getUsername());
            values.put("EMAIL", credentials.getEmail());
            return values;
        }
    }

    /**
     * Entitlements of users to products, by product name (table entitlements).
     */
    public static final class Entitlements {

        /** entitlements */
        public static Uri buildEntitlementsUri() {
            return build(PATH_ENTITLEMENTS);
        }

        /** entitlements/&lt;rowId&gt; */
        public static Uri buildEntitlementUri(long rowId) {
            return build(PATH_ENTITLEMENTS, String.valueOf(rowId));
        }

        /** The row id (_id) of entitlements/&lt;rowId&gt;. */
        public static String getEntitlementId(Uri uri) {
            return getIdSegment(uri);
        }

        public static Entitlement toEntitlement(Cursor cursor) {
            Entitlement entitlement = new Entitlement();
            entitlement.setUserId(getInt(cursor, "USER_ID"));
            entitlement.setProductName(getString(cursor, "PRODUCT_NAME"));
            int index = cursor.getColumnIndex("DATE_CREATED");
            entitlement.setDateCreated(index < 0 || cursor.isNull(index)
                    ? null : new Date(cursor.getLong(index)));
            return entitlement;
        }

        public static ContentValues toValues(Entitlement entitlement) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", entitlement.getUserId());
            values.put("PRODUCT_NAME", entitlement.getProductName());
            values.put("DATE_CREATED", toMillis(entitlement.getDateCreated()));
            return values;
        }
    }

    /**
     * Licence keys of users for protected products (table license_keys).
     */
    public static final class LicenceKeys {

        /** licencekey */
        public static Uri buildLicenceKeysUri() {
            return build(PATH_LICENCE_KEY);
        }

        /** licencekey/&lt;rowId&gt; */
        public static Uri buildLicenceKeysItemUri(long rowId) {
            return build(PATH_LICENCE_KEY, String.valueOf(rowId));
        }

        /** The row id (_id) of licencekey/&lt;rowId&gt;. */
        public static String getLicenceKeyId(Uri uri) {
            return getIdSegment(uri);
        }

        /**
         * Reads the key of the cursor's current row; a missing expiry reads as already expired.
         */
        public static LicenceKey toLicenceKey(Cursor cursor) {
            LicenceKey licenceKey = new LicenceKey();
            licenceKey.setUserId(getInt(cursor, "USER_ID"));
            licenceKey.setProductId(getInt(cursor, "PRODUCT_ID"));
            licenceKey.setLicenceKey(getString(cursor, "LICENCE_KEY"));
            licenceKey.setExpires(new Date(getLong(cursor, "EXPIRES")));
            return licenceKey;
        }

        public static ContentValues toValues(LicenceKey licenceKey) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", licenceKey.getUserId());
            values.put("PRODUCT_ID", licenceKey.getProductId());
            values.put("LICENCE_KEY", licenceKey.getLicenceKey());
            values.put("EXPIRES", toMillis(licenceKey.getExpires()));
            return values;
        }
    }

    /**
     * Google Play prices of products (table google_products).
     */
    public static final class GoogleProducts {

        /** googleproduct */
        public static Uri buildGoogleProductsUri() {
            return build(PATH_GOOGLE_PRODUCT);
        }

        /** googleproduct/&lt;rowId&gt; */
        public static Uri buildGoogleProductsItemUri(long rowId) {
            return build(PATH_GOOGLE_PRODUCT, String.valueOf(rowId));
        }

        /** The row id (_id) of googleproduct/&lt;rowId&gt;. */
        public static String getGoogleProductId(Uri uri) {
            return getIdSegment(uri);
        }

        /**
         * Reads PRICE_VALUE, PRICE_TEXT and CURRENCY of the cursor's current row (as joined into
         * the product queries). A product without a Google price gives an invalid price.
         */
        public static GooglePrice toGooglePrice(Cursor cursor) {
            return new GooglePrice(getDouble(cursor, "PRICE_VALUE"),
                    getString(cursor, "PRICE_TEXT"), getString(cursor, "CURRENCY"));
        }
    }

    /**
     * The application's key pair per user (table application_checksum).
     */
    public static final class ApplicationCheckSums {

        /** checksums */
        public static Uri buildChecksumsUri() {
            return build(PATH_CHECKSUMS);
        }

        /** checksums/&lt;userId&gt; */
        public static Uri buildChecksumUri(int userId) {
            return build(PATH_CHECKSUMS, String.valueOf(userId));
        }

        /** The user id (USER_ID, not the row id) of checksums/&lt;userId&gt;. */
        public static String getUserId(Uri uri) {
            return getIdSegment(uri);
        }

        public static ApplicationChecksum toApplicationChecksum(Cursor cursor) {
            ApplicationChecksum checksum = new ApplicationChecksum();
            checksum.setUserId(getInt(cursor, "USER_ID"));
            for (int i = 1; i <= ApplicationChecksum.CHECK_COUNT; i++) {
                checksum.setCheck(i, getString(cursor, "CHECK_" + i));
            }
            return checksum;
        }

        public static ContentValues toValues(ApplicationChecksum checksum) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", checksum.getUserId());
            for (int i = 1; i <= ApplicationChecksum.CHECK_COUNT; i++) {
                values.put("CHECK_" + i, checksum.getCheck(i));
            }
            return values;
        }
    }
}
