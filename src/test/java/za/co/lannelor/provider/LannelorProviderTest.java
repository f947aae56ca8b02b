/*
 * Exercises the content provider only through the ContentResolver and the contract's URIs. It
 * checks each URI's MIME type, the per-user joins behind the Library, Reading and entitled lists,
 * update and delete through item URIs, and that a failing batch leaves nothing behind. Helpers
 * insert products, entitlements and library items as the app does. rows() flattens a query into a
 * sorted string, so one assert compares a whole result.
 */
package za.co.lannelor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.Map;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract.*;
import za.co.lannelor.testing.AppHost;

/** LannelorProvider through the contract's URIs, as the screens and services call it. */
@RunWith(RobolectricTestRunner.class)
public class LannelorProviderTest {
    private final ContentResolver resolver = AppHost.app().getContentResolver();

    @Test
    public void everyContractUriHasItsType() {
        // Each row gives the expected type suffix followed by every URI that must report it: "dir"
        // for collections, "item" for single rows.
        Object[][] cases = {
                {"dir/vnd.lannelor.product", Products.buildProductsUri(), Products.buildLibraryProductsUri(),
                        Products.buildEntitledProductsUri(), Products.buildReadingProductsUri()},
                {"item/vnd.lannelor.product", Products.buildProductUri(7), Products.buildLibraryProductUri(7)},
                {"dir/vnd.lannelor.userlibrary", UserLibrary.buildUserLibraryItemsUri()},
                {"item/vnd.lannelor.userlibrary", UserLibrary.buildUserLibraryItemUri(7)},
                {"dir/vnd.lannelor.google.products", GoogleProducts.buildGoogleProductsUri()},
                {"item/vnd.lannelor.google.products", GoogleProducts.buildGoogleProductsItemUri(7)},
                {"dir/vnd.lannelor.applicationchecksums", ApplicationCheckSums.buildChecksumsUri()},
                {"item/vnd.lannelor.applicationchecksums", ApplicationCheckSums.buildChecksumUri(7)},
                {"dir/vnd.lannelor.entitlement", Entitlements.buildEntitlementsUri()},
                {"item/vnd.lannelor.entitlement", Entitlements.buildEntitlementUri(7)},
                {"dir/vnd.lannelor.user", Users.buildUsersUri()},
                {"item/vnd.lannelor.user", Users.buildUserUri(7)},
                {"dir/vnd.lannelor.licence.key", LicenceKeys.buildLicenceKeysUri()},
                {"item/vnd.lannelor.licence.key", LicenceKeys.buildLicenceKeysItemUri(7)},
        };
        for (Object[] c : cases) {
            for (int i = 1; i < c.length; i++) {
                // The URI is the failure message, so a mismatch names the URI that broke; the
                // expected type is "vnd.android.cursor." followed by the suffix.
                assertEquals(c[i].toString(), "vnd.android.cursor." + c[0], resolver.getType((Uri) c[i]));
            }
        }
    }

    /**
     * User 5 signed in; product 1 is entitled to and read by user 9 only, product 2 is user 5's.
     * The joins bind user 5 for both the library and the entitlement, as the Library, Reading and
     * entitled lists query them; library rows go in, change and go out through their item URIs.
     */
    @Test
    public void joinsShowOnlyTheSignedInUsersRows() {
        AuthCredentials user = new AuthCredentials();
        user.setUserId(5);
        LannelorApplication.instance().startUserSession(user);
        // Insert answers with the product's item URI, built from the product_id that was inserted.
        assertEquals(Products.buildProductUri(1), insertProduct(1, "one"));
        insertProduct(2, "two");
        entitle(9, "one");
        entitle(5, "two");
        libraryItem(9, 1, LibraryItem.STATUS.COMPLETE);
        LibraryItem item = libraryItem(5, 2, LibraryItem.STATUS.DOWNLOAD_RUNNING);

        // The Library lists every product. Product 1 shows AVAILABLE/0, because user 9's library
        // row and entitlement are not joined for user 5. Product 2 shows user 5's own row.
        assertEquals("{1=AVAILABLE/0, 2=DOWNLOAD_RUNNING/1}", rows(Products.buildLibraryProductsUri()));
        assertEquals("{2=DOWNLOAD_RUNNING/1}", rows(Products.buildLibraryProductUri(2)));
        // The entitled list keeps only products entitled to user 5, and the Reading list stays
        // empty while the download is still running.
        assertEquals("{2=DOWNLOAD_RUNNING/1}", rows(Products.buildEntitledProductsUri()));
        assertEquals("{}", rows(Products.buildReadingProductsUri()));

        item.setStatus(LibraryItem.STATUS.COMPLETE);
        Uri itemUri = UserLibrary.buildUserLibraryItemUri(item.getId());
        // The update goes through the row's item URI and changes exactly one row; after it, the
        // COMPLETE status puts product 2 into the Reading list.
        assertEquals(1, resolver.update(itemUri, UserLibrary.toValues(item), null, null));
        assertEquals("{2=COMPLETE/1}", rows(Products.buildReadingProductsUri()));

        assertEquals(1, resolver.delete(itemUri, null, null));
        // Deleting the library row returns product 2 to AVAILABLE, but ENTITLED stays 1 because
        // the entitlement is a separate row.
        assertEquals("{1=AVAILABLE/0, 2=AVAILABLE/1}", rows(Products.buildLibraryProductsUri()));
    }

    @Test
    public void failedBatchLeavesNothingBehind() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(Products.buildProductsUri())
                .withValue("product_id", 1).build());
        // This insert lacks product_id, so it fails after the valid first insert in the same
        // batch.
        batch.add(ContentProviderOperation.newInsert(Products.buildProductsUri())
                .withValue("title", "no product_id").build());
        try {
            resolver.applyBatch(LannelorContract.CONTENT_AUTHORITY, batch);
            fail("the second insert must fail");
        } catch (RuntimeException expected) {
            // NOT NULL product_id
        }
        // An empty table shows that the first insert did not persist once the batch failed.
        try (Cursor cursor = resolver.query(Products.buildProductsUri(), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    private Uri insertProduct(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("product_id", id);
        values.put("product_name", name);
        return resolver.insert(Products.buildProductsUri(), values);
    }

    private void entitle(int userId, String productName) {
        Entitlement entitlement = new Entitlement();
        entitlement.setUserId(userId);
        entitlement.setProductName(productName);
        entitlement.setDateCreated(new Date());
        resolver.insert(Entitlements.buildEntitlementsUri(), Entitlements.toValues(entitlement));
    }

    /** As DownloadUtils stores a download: insert, then the row id from the returned URI. */
    private LibraryItem libraryItem(int userId, int productId, LibraryItem.STATUS status) {
        LibraryItem item = new LibraryItem();
        item.setUserId(userId);
        item.setProductId(productId);
        item.setStatus(status);
        Uri uri = resolver.insert(UserLibrary.buildUserLibraryItemsUri(), UserLibrary.toValues(item));
        // The row id is read back from the returned URI so the test can later address the row
        // through its item URI.
        item.setId(Long.valueOf(UserLibrary.getUserLibraryItemId(uri)));
        return item;
    }

    /** product_id=STATUS/ENTITLED of the default projection. */
    private String rows(Uri uri) {
        // A TreeMap orders the rows by product_id, so the string is stable, for example
        // "{1=AVAILABLE/0, 2=DOWNLOAD_RUNNING/1}".
        Map<Integer, String> rows = new TreeMap<>();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getInt(cursor.getColumnIndex("product_id")),
                        cursor.getString(cursor.getColumnIndex("STATUS")) + "/"
                                + cursor.getInt(cursor.getColumnIndex("ENTITLED")));
            }
        }
        return rows.toString();
    }
}
