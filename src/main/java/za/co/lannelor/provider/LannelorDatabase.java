/*
 * Builds and upgrades the app's local SQLite store, which holds products, store prices,
 * entitlements, per-user library downloads, users, licence keys and per-user checksum rows.
 * Android's open helper calls onCreate on the first open and onUpgrade when the stored version is
 * lower than CUR_DATABASE_VERSION. Both paths go through executeTableStructures, so the schema is
 * defined in one place. An upgrade drops every table and rebuilds it empty, so locally held rows
 * are lost and must be fetched again.
 */
package za.co.lannelor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class LannelorDatabase extends SQLiteOpenHelper {


    /**
     * Table names and prebuilt FROM clauses for queries against this schema; the join strings
     * carry positional ? placeholders that callers must bind in order.
     */
    public interface Tables {
        String PRODUCTS = "products";
        String GOOGLE_PRODUCTS = "google_products";
        String ENTITLEMENTS = "entitlements";
        String APPLICATION_CHECKSUMS = "application_checksum";
        String USER_LIBRARY = "user_library";
        String USERS = "users";
        String LICENCE_KEYS = "license_keys";
        /**
         * Keeps every product row and attaches the given user's library row, that user's
         * entitlement (matched by product name), and any store price. Both ? placeholders take the
         * same user id: the first filters user_library and the second filters entitlements.
         */
        String PRODUCTS_JOIN_USER_LIBRARY = "products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ";
        /**
         * The INNER JOIN keeps only products that have at least one entitlement row, and that join
         * has no user filter, so this clause binds a single ? for the user_library join.
         */
        String PRODUCTS_JOIN_ENTITLED = "products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  INNER JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ";
    }



	private static final String DATABASE_NAME = "lannelor.db";

	/**
	 * Raising this number makes every existing install run onUpgrade on its next open, which wipes
	 * and recreates all tables.
	 */
	private static final int VER_2015_RELEASE_A = 47;
	public static final int CUR_DATABASE_VERSION = VER_2015_RELEASE_A;


	/**
	 * A null cursor factory makes queries return the default cursor type.
	 */
	public LannelorDatabase(Context context) {
		super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		executeTableStructures(db);

	}

	/**
	 * Each CREATE INDEX must run after its table's CREATE TABLE, or execSQL throws because the
	 * table does not exist yet.
	 */
	private void executeTableStructures(SQLiteDatabase db) {

		// ON CONFLICT REPLACE makes a second insert with an existing product_id delete the old row
		// and insert the new one. For example, re-inserting product "A" whose row had _id 3 leaves
		// one "A" row with a new, higher _id.
		db.execSQL("CREATE TABLE "+Tables.PRODUCTS+" ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_updated INTEGER,"
				+ "product_id TEXT NOT NULL,"
				+ "product_name TEXT, "
				+ "title TEXT, "
				+ "reference_code TEXT, "
				+ "description TEXT, "
				+ "download_status INTEGER, "
				+ "download_hash TEXT, "
				+ "product_image_url TEXT, "
				+ "product_download_url TEXT, "
				+ "download_size INTEGER, "
				+ "copyright TEXT, "
				+ "document_type INTEGER, "
				+ "magazine_type INTEGER, "
				+ "paid_product INTEGER, "
				+ "price REAL, "
				+ "publication_date TEXT, "
				+ "last_modified TEXT, "
				+ "authors TEXT, "
				+ "publisher TEXT, "
				+ "double_page_mode_on_first_page INTEGER, "
				+ "print_length TEXT, "
				+ "edition TEXT, "
				+ "category TEXT, "
				+ "language TEXT, "
				+ "iap_id TEXT, "
				+ "UNIQUE (product_id)"
				+ " ON CONFLICT REPLACE)");

		// The iap_id and product_name indexes back the lookups and joins against google_products
		// and entitlements.
		db.execSQL("CREATE INDEX `products_iap` ON `products` (`iap_id`)");

		db.execSQL("CREATE INDEX `products_id` ON `products` (`product_id`)");

		db.execSQL("CREATE INDEX `products_name` ON `products` (`product_name`)");

		// UNIQUE(USER_ID) with REPLACE leaves at most one checksum row per user; writing again
		// overwrites it.
		db.execSQL("CREATE TABLE "+Tables.APPLICATION_CHECKSUMS+" ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_updated INTEGER,"
				+ "USER_ID INTEGER, "
				+ "CHECK_1 TEXT, "
				+ "CHECK_2 TEXT, "
				+ "CHECK_3 TEXT, "
				+ "CHECK_4 TEXT, "
				+ "CHECK_5 TEXT, "
				+ "CHECK_6 TEXT, "
				+ "CHECK_7 TEXT, "
				+ "CHECK_8 TEXT, "
				+ "CHECK_9 TEXT, "
				+ "CHECK_10 TEXT, "
				+ "CHECK_11 TEXT, "
				+ "CHECK_12 TEXT, "
				+ "CHECK_13 TEXT, "
				+ "CHECK_14 TEXT, "
				+ "CHECK_15 TEXT, "
				+ "UNIQUE (USER_ID)"
				+ " ON CONFLICT REPLACE)");


		db.execSQL("CREATE INDEX `application_checksum_user` ON `application_checksum` (`USER_ID`)");

		// Unique on the (USER_ID, PRODUCT_NAME) pair. Entitlements link to products by name rather
		// than by product_id, which is why products_name is indexed.
		db.execSQL("CREATE TABLE "+Tables.ENTITLEMENTS+" ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_updated INTEGER,"
				+ "USER_ID INTEGER, "
				+ "PRODUCT_NAME TEXT, "
				+ "DATE_CREATED INTEGER, "
				+ "UNIQUE (USER_ID,PRODUCT_NAME)"
				+ " ON CONFLICT REPLACE)");

		db.execSQL("CREATE INDEX `entitlements_products` ON `entitlements` (`USER_ID` ,`PRODUCT_NAME`)");

		db.execSQL("CREATE INDEX `entitlements_user_id` ON `entitlements` (`USER_ID`)");

        // Per-user download record, one row per (USER_ID, PRODUCT_ID) pair. DOWNLOAD_BYTES and
        // DOWNLOAD_TOTAL_BYTES are REAL columns, so they store numbers as floating point.
        db.execSQL("CREATE TABLE " + Tables.USER_LIBRARY + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "LABEL TEXT, "
                + "FILE_PATH TEXT, "
                + "PRODUCT_IMAGE_URL TEXT, "
                + "PRODUCT_DOWNLOAD_URL TEXT, "
                + "DOWNLOAD_SIZE INTEGER, "
                + "DOWNLOAD_ID INTEGER, "
                + "ENTITLEMENT_ID INTEGER, "
                + "PRODUCT_ID INTEGER, "
                + "STATUS VARCHAR(50), "
                + "ENCRYPTED INTEGER, "
                + "DATE_CREATED INTEGER, "
                + "DOWNLOAD_BYTES REAL, "
                + "DOWNLOAD_TOTAL_BYTES REAL, "
				+ "PACKAGE_NAME TEXT, "
				+ "PACKAGE_VERSION_NAME TEXT, "
				+ "PACKAGE_VERSION_CODE INTEGER, "
				+ "UNIQUE (USER_ID,PRODUCT_ID)"
                + " ON CONFLICT REPLACE)");

        db.execSQL("CREATE INDEX `user_library_entitlement` ON `user_library` (`USER_ID` ,`ENTITLEMENT_ID`)");

        db.execSQL("CREATE INDEX `user_library_product` ON `user_library` (`USER_ID` ,`PRODUCT_ID`)");

        db.execSQL("CREATE INDEX `user_library_status` ON `user_library` (`STATUS`)");

        db.execSQL("CREATE INDEX `user_library_user` ON `user_library` (`USER_ID`)");

        // One row per USER_ID; inserting the same user again replaces the earlier row.
        db.execSQL("CREATE TABLE "+Tables.USERS+" ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "FIRST_NAME TEXT, "
                + "LAST_NAME TEXT, "
                + "USERNAME TEXT, "
                + "EMAIL TEXT, "
                + "DATE_CREATED INTEGER, "
                + "UNIQUE (USER_ID)"
                + " ON CONFLICT REPLACE)");

        db.execSQL("CREATE INDEX `user_id` ON `users` (`USER_ID`)");


        // The table's SQL name comes from LICENCE_KEYS ("license_keys"); the index below names
        // that table literally, so both must be changed together.
        db.execSQL("CREATE TABLE "+Tables.LICENCE_KEYS+" ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_updated INTEGER,"
                + "USER_ID INTEGER, "
                + "PRODUCT_ID INTEGER, "
                + "LICENCE_KEY TEXT, "
				+ "EXPIRES INTEGER, "
				+ "UNIQUE (USER_ID,PRODUCT_ID)"
				+ " ON CONFLICT REPLACE)");

		db.execSQL("CREATE INDEX `license_keys_user_product` ON `license_keys` (`USER_ID` ,`PRODUCT_ID`)");

		// Store price data keyed by IAP_ID; the join clauses attach it to products by
		// PRODUCT_NAME.
		db.execSQL("CREATE TABLE "+Tables.GOOGLE_PRODUCTS+" ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_updated INTEGER,"
				+ "PRODUCT_NAME TEXT, "
				+ "IAP_ID TEXT, "
				+ "CURRENCY TEXT, "
				+ "PRICE_VALUE REAL, "
				+ "PRICE_TEXT TEXT, "
				+ "UNIQUE (IAP_ID)"
				+ " ON CONFLICT REPLACE)");

		db.execSQL("CREATE INDEX `google_products_iap` ON `google_products` (`IAP_ID`)");

		db.execSQL("CREATE INDEX `google_products_product_name` ON `google_products` (`PRODUCT_NAME`)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls this only when the stored version is below the current one, so
        // this check holds on every call and each upgrade rebuilds the schema from scratch.
        if(oldVersion != CUR_DATABASE_VERSION) {
            // Drop old tables if they exists
            db.execSQL("DROP TABLE IF EXISTS " + Tables.PRODUCTS);
            // SQLite drops a table's indexes together with the table, so these index drops usually
            // find nothing. IF EXISTS keeps them from throwing in that case.
            db.execSQL("DROP INDEX IF EXISTS `products_iap`");
            db.execSQL("DROP INDEX IF EXISTS `products_id`");
            db.execSQL("DROP INDEX IF EXISTS `products_name`");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ENTITLEMENTS);
            db.execSQL("DROP INDEX IF EXISTS `entitlements_products`");
            db.execSQL("DROP INDEX IF EXISTS `entitlements_user_id`");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.APPLICATION_CHECKSUMS);
            db.execSQL("DROP INDEX IF EXISTS `application_checksum_user`");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_LIBRARY);
            db.execSQL("DROP INDEX IF EXISTS `user_library_entitlement`");
            db.execSQL("DROP INDEX IF EXISTS `user_library_product`");
            db.execSQL("DROP INDEX IF EXISTS `user_library_status`");
            db.execSQL("DROP INDEX IF EXISTS `user_library_user`");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
            db.execSQL("DROP INDEX IF EXISTS `user_id`");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LICENCE_KEYS);
            db.execSQL("DROP INDEX IF EXISTS `license_keys_user_product`");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.GOOGLE_PRODUCTS);
            db.execSQL("DROP INDEX IF EXISTS `google_products_iap`");
            db.execSQL("DROP INDEX IF EXISTS `google_products_product_name`");
            // Create new tables
            executeTableStructures(db);
        }
	}


}
