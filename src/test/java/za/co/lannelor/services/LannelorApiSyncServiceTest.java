/*
 * Exercises the store API client and LannelorApiSyncService end to end in Robolectric, reading
 * back what the service leaves in the content provider, the preferences, the started services and
 * the notification manager. Each test points the app at a local store server: one AppHost starts,
 * one that syncCatalogue starts over a chosen data folder, or one that is already stopped. sync
 * wraps a single synchronous run of the service in a local receiver and requires exactly one
 * ACTION_API_SYNC broadcast per run. rows turns a provider query into a sorted set string, so
 * results compare as fixed strings. All tests share the application's preferences and provider.
 */
package za.co.lannelor.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import storeserver.StoreServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.testing.AppHost;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LannelorAPIUtils;

/** The store API client and LannelorApiSyncService against the replacement store server. */
@RunWith(RobolectricTestRunner.class)
public class LannelorApiSyncServiceTest {
    /**
     * Gives productSyncDefinesTheLibrarySet a writable folder for its trimmed catalogue; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Filled by the listener and cleared at the start of every sync call, so its size counts the
     * broadcasts of that one run only.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Registered only for the span of sync, so broadcasts sent at other times never reach the
     * list.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** As SignInActivity signs in and then syncs; rows made while signed out move to the user. */
    @Test
    public void signInSyncsEntitlementsAndAdoptsOrphanedRows() throws Exception {
        StoreServer server = AppHost.startStore();
        try {
            // A wrong password must leave the credentials unauthenticated; signIn fills them from
            // whatever the server answers.
            assertFalse(signIn("wrong").isAuthenticated());
            AuthCredentials user = signIn("sunday1");
            assertTrue(user.isAuthenticated());
            assertEquals(1, user.getUserId());
            assertEquals("sam.reader@example.com", user.getEmail());
            assertNotNull(user.getAuthToken());

            // USER_ID 0 marks rows made while signed out; one library row and one entitlement row
            // give both tables something to hand over to the user.
            ContentValues orphan = new ContentValues();
            orphan.put("USER_ID", 0);
            orphan.put("PRODUCT_ID", 101);
            orphan.put("STATUS", "COMPLETE");
            resolver().insert(UserLibrary.buildUserLibraryItemsUri(), orphan);
            // The same ContentValues is reused; without clear the entitlement insert would also
            // carry PRODUCT_ID and STATUS.
            orphan.clear();
            orphan.put("USER_ID", 0);
            orphan.put("PRODUCT_NAME", "sunday_walks");
            resolver().insert(Entitlements.buildEntitlementsUri(), orphan);
            // Checked before the sync so that the assertFalse after it shows the sync, and not the
            // inserts, decided the outcome.
            assertTrue(AccountUtils.hasOrphanedData());

            // The session starts before the sync, as sign-in does, and the assertions below then
            // look for the rows under user id 1.
            LannelorApplication.instance().startUserSession(user);
            // Both flags go in one intent, so entitlements are fetched and the user-0 rows are
            // reassigned in the same run.
            sync(new Intent().putExtra("FLAG_SYNC_ENTITLEMENTS", true)
                    .putExtra("FLAG_SYNC_ORPHANED_USER", true));
            assertFalse(AccountUtils.hasOrphanedData());
            // rows gives a sorted set's text, so "[101]" means exactly one distinct product id now
            // belongs to user 1.
            assertEquals("[101]", rows(UserLibrary.buildUserLibraryItemsUri(), "PRODUCT_ID", "USER_ID = ?", "1"));
            // protected_edition comes from the server for this user and sunday_walks from the
            // adopted row; the set orders them alphabetically, not by insertion.
            assertEquals("[protected_edition, sunday_walks]",
                    rows(Entitlements.buildEntitlementsUri(), "PRODUCT_NAME", "USER_ID = ?", "1"));
        } finally {
            // Runs even when an assertion fails, so the server's port is released for the next
            // test.
            server.stop();
        }
    }

    /**
     * Syncs of a catalogue of three and then of two products: the Library filter lists exactly
     * the latest set, the sync time is recorded and the price sync follows.
     */
    @Test
    public void productSyncDefinesTheLibrarySet() throws Exception {
        // Taken before the sync so the recorded sync time can be bounded on both sides.
        long before = System.currentTimeMillis();
        assertEquals("[101, 102, 103]", syncCatalogue(AppHost.SAMPLE_DATA));
        // -1 is the default read when no sync time was ever stored.
        long last = LannelorApplication.instance().getPreferences().getLong("last_time_full_data_sync", -1);
        assertTrue(last >= before && last <= System.currentTimeMillis());
        // getNextStartedService removes and returns the oldest intent started so far; after the
        // product sync that must be PurchaseSyncService with the price flag.
        Intent prices = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(PurchaseSyncService.class.getName(), prices.getComponent().getClassName());
        assertTrue(prices.getBooleanExtra(PurchaseSyncService.FLAG_SYNC_PRICES, false));

        // A second data folder: the same store.json and a products.json with one entry fewer.
        Path data = temp.getRoot().toPath();
        Files.copy(AppHost.SAMPLE_DATA.toPath().resolve("store.json"), data.resolve("store.json"));
        JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                AppHost.SAMPLE_DATA.toPath().resolve("products.json")), UTF_8)).getAsJsonObject();
        // Drops the second element of the products array; the expected result below shows that
        // this is product 102.
        catalogue.getAsJsonArray("products").remove(1);
        Files.write(data.resolve("products.json"), catalogue.toString().getBytes(UTF_8));
        // Only the ids from the latest sync pass the _updated filter in syncCatalogue, so 102
        // disappears from the Library set.
        assertEquals("[101, 103]", syncCatalogue(data.toFile()));
    }

    @Test
    public void failedSyncStillBroadcastsAndNotifies() throws Exception {
        // Starting and then stopping at once leaves api_base_url on a port with no server behind
        // it, so every request in the sync fails.
        AppHost.startStore().stop();
        sync(new Intent().putExtra("sync_products", true).putExtra("FLAG_SHOW_NOTIFICATION", true));
        // A failed sync must not store a sync time, so the default -1 comes back.
        assertEquals(-1, LannelorApplication.instance().getPreferences().getLong("last_time_full_data_sync", -1));
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, and its text is the failure string, even though the sync did
        // nothing.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(AppHost.app().getString(R.string.api_sync_notification_failed),
                shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }

    /** As SignInActivity's task signs in samreader. */
    private static AuthCredentials signIn(String password) {
        // Builds the sign-in URL for samreader with the given password, sends it through getJSON
        // and copies the parsed user into fresh credentials; a rejected password leaves them
        // unauthenticated.
        AuthCredentials credentials = new AuthCredentials();
        JsonResponse response = LannelorAPIUtils.getJSON(LannelorAPIUtils.buildSignInUrl("samreader", password));
        LannelorAPIUtils.getUserFromAuthResponse(credentials, response);
        return credentials;
    }

    /** Runs the service, which ends with one broadcast. */
    private void sync(Intent extras) {
        // Broadcasts from an earlier call must not count toward this run's total of one.
        broadcasts.clear();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(listener,
                new IntentFilter(LannelorApiSyncService.ACTION_API_SYNC));
        Intent intent = new Intent(AppHost.app(), LannelorApiSyncService.class).putExtras(extras);
        // handleIntent runs the service's onHandleIntent on the test thread, so the sync has
        // finished when this returns.
        Robolectric.buildIntentService(LannelorApiSyncService.class, intent).create().handleIntent();
        // Local broadcasts are delivered from the main looper; idling it hands them to the
        // listener before they are counted.
        AppHost.idle();
        LocalBroadcastManager.getInstance(AppHost.app()).unregisterReceiver(listener);
        // Holds on failure too: failedSyncStillBroadcastsAndNotifies relies on the broadcast being
        // sent after a sync that fails.
        assertEquals(1, broadcasts.size());
    }

    /** Syncs the products from a server on the data folder; returns the Library tab's products. */
    private String syncCatalogue(File data) throws Exception {
        // Port 0 lets the system choose a free port; getBaseUrl then returns the address with the
        // real port.
        StoreServer server = new StoreServer(0, data);
        server.start();
        try {
            // commit writes the setting before returning, so the service built next reads the new
            // base URL.
            LannelorApplication.instance().getSettings().edit().putString("api_base_url", server.getBaseUrl()).commit();
            sync(new Intent().putExtra("sync_products", true));
        } finally {
            server.stop();
        }
        // The sync time read here is the one this sync just stored; it becomes the lower bound of
        // the _updated filter.
        long last = LannelorApplication.instance().getPreferences().getLong("last_time_full_data_sync", -1);
        // Keeps only products whose _updated is later than that time, which is how the tests tell
        // the latest synced set apart from older rows.
        return rows(Products.buildLibraryProductsUri(), "product_id", "products._updated > ?", String.valueOf(last));
    }

    private static ContentResolver resolver() {
        return AppHost.app().getContentResolver();
    }

    /**
     * Queries with one selection argument and collects the column as strings into a TreeSet, so
     * duplicates collapse and the order is by string; rows holding 103, 101 and 101 give "[101,
     * 103]".
     */
    private static String rows(Uri uri, String column, String selection, String arg) {
        TreeSet<String> rows = new TreeSet<>();
        // try-with-resources closes the cursor even when getString throws.
        try (Cursor cursor = resolver().query(uri, null, selection, new String[]{arg}, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return rows.toString();
    }
}
