/*
 * Serves the app's SQLite tables to Android content resolvers. Every request is first mapped by a
 * shared, static UriMatcher to an integer code. buildSimpleSelection turns that code into a
 * SelectionBuilder holding the table or join expression plus any row filter taken from the URI,
 * and query, update and delete then add the caller's own selection to it. Insert instead switches
 * on the code to pick a table directly. Every write notifies observers of the request URI unless
 * it carries the sync-adapter parameter, and applyBatch runs a list of operations against this
 * provider inside one database transaction.
 */
package za.co.lannelor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.SelectionBuilder;

/*
 * Content Provider to Sqlite interactions.
 *
 * Exposes endpoints for products (optionally joined with the user's library,
 * entitlements and Google prices), Google products, checksums, entitlements,
 * user library items, users and licence keys.
 */
public class LannelorProvider extends ContentProvider {
    /**
     * URIs only match when they carry this authority, so contract URIs and the provider
     * declaration must use the same value.
     */
    private static final String AUTHORITY = "za.co.lannelor.sundayindependent.provider";

    private static final String TAG = LogUtils.makeLogTag(LannelorProvider.class);

    /**
     * Match codes only need to be distinct; each table has a block of its own, with the single-row
     * variant at the same block plus three and the product join variants in between.
     */
    private static final int PRODUCTS = 100;
    private static final int PRODUCTS_ID = 103;
    private static final int PRODUCTS_JOIN_LIBRARY = 104;
    private static final int PRODUCTS_JOIN_READING = 106;
    private static final int PRODUCTS_JOIN_ENTITLEMENTS = 107;
    private static final int PRODUCTS_ID_JOIN_LIBRARY = 105;
    private static final int PRODUCTS_ID_JOIN_ENTITLEMENTS = 108;

    private static final int CHECKSUMS = 200;
    private static final int CHECKSUMS_ID = 203;

    private static final int ENTITLEMENTS = 300;
    private static final int ENTITLEMENTS_ID = 303;

    private static final int USER_LIBRARY = 400;
    private static final int USER_LIBRARY_ID = 403;

    private static final int USERS = 500;
    private static final int USERS_ID = 503;

    private static final int LICENCE_KEYS = 600;
    private static final int LICENCE_KEYS_ID = 603;

    private static final int GOOGLE_PRODUCTS = 700;
    private static final int GOOGLE_PRODUCTS_ID = 703;

    /**
     * Built once in a static initialiser and shared by getType, query, insert and
     * buildSimpleSelection, so every entry point resolves a URI the same way.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private LannelorDatabase databaseHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        //  product requests

        //  Products joined with the user's library and entitlements,
        //  filtered to library items with STATUS COMPLETE or PROCESSING
        matcher.addURI(AUTHORITY, "product/reading", PRODUCTS_JOIN_READING);

        //  All products joined with the user's library, entitlements
        //  and Google prices
        matcher.addURI(AUTHORITY, "product/library", PRODUCTS_JOIN_LIBRARY);

        // Products for which the current user has an entitlement row.
        matcher.addURI(AUTHORITY, "product/entitled", PRODUCTS_JOIN_ENTITLEMENTS);

        // Sits under the product path but resolves to the plain user_library table, not a product
        // join.
        matcher.addURI(AUTHORITY, "product/userlibrary", USER_LIBRARY);


        //  Library info for a single product by product_id
        matcher.addURI(AUTHORITY, "product/*/library", PRODUCTS_ID_JOIN_LIBRARY);

        // The wildcard segment is the product id, read back by
        // LannelorContract.Products.getEntitledProductId.
        matcher.addURI(AUTHORITY, "product/*/entitled", PRODUCTS_ID_JOIN_ENTITLEMENTS);

        matcher.addURI(AUTHORITY, "product/*/userlibrary", USER_LIBRARY_ID);


        matcher.addURI(AUTHORITY, "product/*", PRODUCTS_ID);

        matcher.addURI(AUTHORITY, "product", PRODUCTS);


        //  Google product requests

        matcher.addURI(AUTHORITY, "googleproduct/*", GOOGLE_PRODUCTS_ID);

        // Each remaining table follows the same pattern: the bare path lists the whole table and
        // the path with one more segment addresses a single row.
        matcher.addURI(AUTHORITY, "googleproduct", GOOGLE_PRODUCTS);


        //  Checksum requests

        matcher.addURI(AUTHORITY, "checksums/*", CHECKSUMS_ID);

        matcher.addURI(AUTHORITY, "checksums", CHECKSUMS);


        //  Entitlement requests

        matcher.addURI(AUTHORITY, "entitlements/*", ENTITLEMENTS_ID);

        matcher.addURI(AUTHORITY, "entitlements", ENTITLEMENTS);

        //  User requests

        matcher.addURI(AUTHORITY, "user/*", USERS_ID);

        matcher.addURI(AUTHORITY, "user", USERS);

        //  License Key requests

        matcher.addURI(AUTHORITY, "licencekey/*", LICENCE_KEYS_ID);

        matcher.addURI(AUTHORITY, "licencekey", LICENCE_KEYS);

        return matcher;
    }


    /**
     * Only builds the helper and reports success; each query, insert, update, delete and
     * applyBatch call asks the helper for the database itself.
     */
    @Override
    public boolean onCreate() {
        databaseHelper = new LannelorDatabase(getContext());
        return true;
    }


    @Override
    public String getType(Uri uri) {
        // A URI that matches no pattern gives UriMatcher.NO_MATCH, which reaches the default
        // branch and throws.
        final int match = sUriMatcher.match(uri);
        String type;
        switch (match) {
            // Every list-style product URI, joined or not, reports the same product directory
            // type, so clients can't tell the join variants apart by type.
            case PRODUCTS_JOIN_LIBRARY:
            case PRODUCTS_JOIN_READING:
            case PRODUCTS_JOIN_ENTITLEMENTS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.product";

                break;
            }
            // Single-product URIs, joined or not, share the item type.
            case PRODUCTS_ID:
            case PRODUCTS_ID_JOIN_LIBRARY:
            case PRODUCTS_ID_JOIN_ENTITLEMENTS: {
                type = "vnd.android.cursor.item/vnd.lannelor.product";

                break;
            }
            case PRODUCTS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.product";

                break;
            }
            case GOOGLE_PRODUCTS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.google.products";

                break;
            }
            case GOOGLE_PRODUCTS_ID: {
                type = "vnd.android.cursor.item/vnd.lannelor.google.products";

                break;
            }
            case CHECKSUMS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.applicationchecksums";

                break;
            }
            case CHECKSUMS_ID: {
                type = "vnd.android.cursor.item/vnd.lannelor.applicationchecksums";

                break;
            }
            case ENTITLEMENTS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.entitlement";

                break;
            }
            case ENTITLEMENTS_ID: {
                type = "vnd.android.cursor.item/vnd.lannelor.entitlement";

                break;
            }
            // Reached by "product/userlibrary" even though it sits under the product path.
            case USER_LIBRARY: {
                type = "vnd.android.cursor.dir/vnd.lannelor.userlibrary";

                break;
            }
            case USER_LIBRARY_ID: {
                type = "vnd.android.cursor.item/vnd.lannelor.userlibrary";

                break;
            }
            case USERS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.user";

                break;
            }
            case USERS_ID: {
                type = "vnd.android.cursor.item/vnd.lannelor.user";

                break;
            }
            case LICENCE_KEYS: {
                type = "vnd.android.cursor.dir/vnd.lannelor.licence.key";

                break;
            }
            case LICENCE_KEYS_ID: {
                type = "vnd.android.cursor.item/vnd.lannelor.licence.key";

                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return type;
    }

    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation applies itself by calling back into this provider's insert, update or
        // delete.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            // The results array is handed to every operation so that later ones can use
            // back-references to values produced by earlier ones, e.g. operation 1 using the row
            // URI returned by operation 0.
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Only reached when no operation threw; when one throws, endTransaction in the finally
            // block runs without this mark and the changes are not kept.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a single {@link SelectionBuilder} instance for querying data
     * that matched the given {@link Uri}. The returned {@link SelectionBuilder} has had
     * <ul>
     * <li>the columns required to query the base table</li>
     * <li> the where arguments added as required for any additional table
     * that is part of the full query.</li>
     * </ul>
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {

        // Used by query, update and delete, so any URI accepted here can also be the target of an
        // update or delete.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case PRODUCTS: {
                return builder.table("products");
            }
            case PRODUCTS_ID: {
                // The product id is taken from the URI as a string and bound as an argument rather
                // than spliced into the SQL.
                final String productId = LannelorContract.Products.getProductId(uri);
                return builder.table("products")
                        .where("products.product_id= ?", productId);
            }
            case PRODUCTS_JOIN_LIBRARY: {
                // The signed-in user's id is read on every request, so results follow whichever
                // account AccountUtils currently reports.
                final int userID = AccountUtils.getAuthCredentials().getUserId();

                // The user filters sit in the ON clauses of LEFT JOINs rather than in a WHERE, so
                // every product still appears even when this user has no library or entitlement
                // row. For example, with user 42 and a product that only has a library row for
                // user 9, the product comes back with null user_library columns. The two
                // placeholders are filled in order with the same user id.
                return builder.table("products LEFT JOIN user_library"
                                + " ON (user_library.PRODUCT_ID = products.product_id"
                                + " AND user_library.USER_ID = ?) "

                                + " LEFT JOIN entitlements"
                                + " ON (entitlements.PRODUCT_NAME = products.product_name"
                                + " AND entitlements.USER_ID = ?) "

                                + " LEFT JOIN google_products"
                                + " ON (products.product_name = google_products.PRODUCT_NAME) "
                        , String.valueOf(userID), String.valueOf(userID));
            }
            // Uses the same joins as the library listing and then keeps only rows whose STATUS is
            // COMPLETE or PROCESSING.
            case PRODUCTS_JOIN_READING: {
                final int userID = AccountUtils.getAuthCredentials().getUserId();
                // A product with no library row for this user has a null STATUS, and null never
                // equals either bound value, so such products are left out.
                return builder.table("products LEFT JOIN user_library"
                                + " ON (user_library.PRODUCT_ID = products.product_id"
                                + " AND user_library.USER_ID = ?) "

                                + " LEFT JOIN entitlements"
                                + " ON (entitlements.PRODUCT_NAME = products.product_name"
                                + " AND entitlements.USER_ID = ?) "

                                + " LEFT JOIN google_products"
                                + " ON (products.product_name = google_products.PRODUCT_NAME) "
                        , String.valueOf(userID), String.valueOf(userID))
                        .where("STATUS = ? OR STATUS = ?",

                                LibraryItem.STATUS.COMPLETE.toString(),
                                LibraryItem.STATUS.PROCESSING.toString());
            }
            // Unlike the library listing, entitlements are INNER JOINed and filtered on the user
            // in the WHERE clause, so only products with at least one entitlement row for this
            // user are returned. If the user has two entitlement rows for the same product name,
            // that product appears twice.
            case PRODUCTS_JOIN_ENTITLEMENTS: {
                final int userID = AccountUtils.getAuthCredentials().getUserId();
                // Only the user_library join has a placeholder here, so just one user id is passed
                // with the table expression; the second one goes to the WHERE clause below.
                return builder.table("products LEFT JOIN user_library"
                                + " ON (user_library.PRODUCT_ID = products.product_id"
                                + " AND user_library.USER_ID = ?) "

                                + " INNER JOIN entitlements"
                                + " ON (entitlements.PRODUCT_NAME = products.product_name) "

                                + " LEFT JOIN google_products"
                                + " ON (products.product_name = google_products.PRODUCT_NAME) "
                        , String.valueOf(userID))
                        .where("entitlements.USER_ID = ? ", String.valueOf(userID));
            }
            case PRODUCTS_ID_JOIN_LIBRARY: {
                final int userID = AccountUtils.getAuthCredentials().getUserId();
                final String productId = LannelorContract.Products.getLibraryProductId(uri);
                return builder.table("products LEFT JOIN user_library"
                                + " ON (user_library.PRODUCT_ID = products.product_id"
                                + " AND user_library.USER_ID = ?) "

                                + " LEFT JOIN entitlements"
                                + " ON (entitlements.PRODUCT_NAME = products.product_name"
                                + " AND entitlements.USER_ID = ?) "

                                + " LEFT JOIN google_products"
                                + " ON (products.product_name = google_products.PRODUCT_NAME) "
                        , String.valueOf(userID), String.valueOf(userID))
                        .where("products.product_id= ? ", productId);
            }
            // Combines the entitled-products join with a filter on one product id, so a product
            // without an entitlement row for this user yields no row.
            case PRODUCTS_ID_JOIN_ENTITLEMENTS: {
                final String productId = LannelorContract.Products.getEntitledProductId(uri);
                final int userID = AccountUtils.getAuthCredentials().getUserId();
                return builder.table("products LEFT JOIN user_library"
                                + " ON (user_library.PRODUCT_ID = products.product_id"
                                + " AND user_library.USER_ID = ?) "

                                + " INNER JOIN entitlements"
                                + " ON (entitlements.PRODUCT_NAME = products.product_name) "

                                + " LEFT JOIN google_products"
                                + " ON (products.product_name = google_products.PRODUCT_NAME) "
                        , String.valueOf(userID))
                        .where("entitlements.USER_ID = ? AND products.product_id= ?"
                            , String.valueOf(userID), productId);
            }
            case CHECKSUMS: {
                return builder.table("application_checksum");
            }
            case CHECKSUMS_ID: {
                // Checksum rows are addressed by USER_ID, not _id, which matches the URI that
                // insert builds from the USER_ID value.
                final String userId = LannelorContract.ApplicationCheckSums.getUserId(uri);
                return builder.table("application_checksum")
                        .where("USER_ID= ?", userId);
            }
            case ENTITLEMENTS: {
                return builder.table("entitlements");
            }
            case ENTITLEMENTS_ID: {
                // Entitlements, user library items, users, licence keys and Google products are
                // each addressed by their _id column.
                final String entitlementId = LannelorContract.Entitlements.getEntitlementId(uri);
                return builder.table("entitlements")
                        .where("_id= ?", entitlementId);
            }
            case USER_LIBRARY: {
                return builder.table("user_library");
            }
            // The id here is a user_library _id, not a product id, even though the URI is nested
            // under a product.
            case USER_LIBRARY_ID: {

                final String userLibraryItemID = LannelorContract.UserLibrary.getUserLibraryItemId(uri);
                return builder.table("user_library")
                        .where("_id= ?", userLibraryItemID);
            }
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = LannelorContract.Users.getUserId(uri);
                return builder.table("users")
                        .where("_id= ?", userId);
            }
            case LICENCE_KEYS: {
                return builder.table("license_keys");
            }
            case LICENCE_KEYS_ID: {
                final String licenceKeys = LannelorContract.LicenceKeys.getLicenceKeyId(uri);
                return builder.table("license_keys")
                        .where("_id = ?", licenceKeys);
            }
            case GOOGLE_PRODUCTS: {
                return builder.table("google_products");
            }
            case GOOGLE_PRODUCTS_ID: {
                final String googleProductID = LannelorContract.GoogleProducts.getGoogleProductId(uri);
                return builder.table("google_products")
                        .where("_id = ?", googleProductID);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Expanded selections are not supported; always throws.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        throw new UnsupportedOperationException("Unknown [uri=" + uri + ", match=" + match + "]");
    }


    /**
     * Query sqlite. Rows are selected using {@link SelectionBuilder}.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Logs the URI and projection at verbose level on every query.
        Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case PRODUCTS_JOIN_LIBRARY:
            case PRODUCTS_JOIN_READING:
            case PRODUCTS_JOIN_ENTITLEMENTS:
            case PRODUCTS_ID_JOIN_LIBRARY:
            // These are the joined product URIs; a plain product or single-table query keeps the
            // caller's projection untouched.
            case PRODUCTS_ID_JOIN_ENTITLEMENTS: {
                //  Default projection: product columns plus library status,
                //  download progress, entitlement flag and Google price
                if (projection == null || projection.length <= 0) {
                    // IFNULL turns a missing library row into the AVAILABLE status, and the CASE
                    // yields 1 when an entitlement row was joined and 0 otherwise. For example, a
                    // product the user has never downloaded and isn't entitled to reads STATUS
                    // AVAILABLE, ENTITLED 0, with null download fields.
                    projection = new String[]{
                            "products.*",
                            "IFNULL(user_library.STATUS,'"
                                    + LibraryItem.STATUS.AVAILABLE.toString() + "') AS STATUS",
                            "user_library.DOWNLOAD_ID",
                            "user_library.DOWNLOAD_BYTES",
                            "user_library.DOWNLOAD_TOTAL_BYTES",
                            "CASE WHEN entitlements._id IS NOT NULL"
                                    + " THEN 1 ELSE 0 END AS ENTITLED",
                            "google_products.PRICE_VALUE",
                            "google_products.PRICE_TEXT",
                            "google_products.CURRENCY"
                    };
                }
                break;
            }
            default: {
            }
        }

        // Unknown URIs throw from buildSimpleSelection here, after the default projection step and
        // before the database is queried.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // The caller's selection and arguments are added to the conditions the URI already set on
        // the builder.
        final Cursor cursor = builder
                .where(selection, selectionArgs)
                .query(db, projection, sortOrder);

        //  Register the notification with the cursor

        Log.v(TAG, "setNotificationUri=" + uri);
        // Ties the cursor to the request URI, so a later notifyChange on that URI from a write can
        // signal the cursor's observers that its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Calls toString on values, so a null values object fails here before any matching.
        Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        // Only the plain table URIs accept inserts; join and single-row URIs reach the default
        // branch and throw.
        final int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Uri result;
        switch (match) {
            case PRODUCTS: {
                // insertOrThrow raises an SQLException on failure, so a failed insert neither
                // notifies observers nor returns a URI.
                db.insertOrThrow("products", null, values);
                notifyChange(uri);

                // Product URIs are built from the product_id value the caller supplied, not from
                // the SQLite row id.
                final Integer id = values.getAsInteger("product_id");
                result = LannelorContract.Products.buildProductUri(id);

                break;
            }
            case CHECKSUMS: {
                db.insertOrThrow("application_checksum", null, values);
                notifyChange(uri);

                // The checksum URI is keyed by the inserted USER_ID, to match how CHECKSUMS_ID
                // rows are selected.
                final Integer id = values.getAsInteger("USER_ID");
                result = LannelorContract.ApplicationCheckSums.buildChecksumUri(id);

                break;
            }
            case ENTITLEMENTS: {
                // The remaining tables return a URI built from the row id SQLite assigned to the
                // new row.
                final long rowId = db.insertOrThrow("entitlements", null, values);
                notifyChange(uri);

                result = LannelorContract.Entitlements.buildEntitlementUri(rowId);

                break;
            }
            case USER_LIBRARY: {
                final long rowId = db.insertOrThrow("user_library", null, values);
                notifyChange(uri);

                result = LannelorContract.UserLibrary.buildUserLibraryItemUri(rowId);

                break;
            }
            case USERS: {
                final long rowId = db.insertOrThrow("users", null, values);
                notifyChange(uri);

                result = LannelorContract.Users.buildUserUri(rowId);

                break;
            }
            case LICENCE_KEYS: {
                final long rowId = db.insertOrThrow("license_keys", null, values);
                notifyChange(uri);

                result = LannelorContract.LicenceKeys.buildLicenceKeysItemUri(rowId);

                break;
            }
            case GOOGLE_PRODUCTS: {
                final long rowId = db.insertOrThrow("google_products", null, values);
                notifyChange(uri);

                result = LannelorContract.GoogleProducts.buildGoogleProductsItemUri(rowId);

                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Also calls toString on values, so values must not be null.
        Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Returns the number of rows the builder's update reports as changed.
        final int ret = builder.where(selection, selectionArgs).update(db, values);

        // Observers are notified even when no row was changed.
        notifyChange(uri);
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(TAG, "delete(uri=" + uri + ")");

        // Like update, any URI buildSimpleSelection accepts can be the target, and unknown URIs
        // throw before anything is deleted.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        final int ret = builder.where(selection, selectionArgs).delete(db);

        // Sent even when zero rows were deleted.
        notifyChange(uri);
        return ret;
    }

    /**
     * Notify change resulting from content modification.
     *
     * @param uri The uri the modification relates to.
     */
    private void notifyChange(Uri uri) {
        // Writes whose URI carries the caller-is-sync-adapter parameter, as checked by
        // LannelorContract, send no change notification.
        if (!LannelorContract.hasCallerIsSyncAdapterParameter(uri)) {
            Context context = getContext();
            // Passing a null observer means no registered observer is skipped.
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * No URI offers file access; every call throws.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

}
