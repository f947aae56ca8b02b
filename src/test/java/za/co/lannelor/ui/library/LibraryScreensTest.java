/*
 * Drives the browse tabs, the product detail screen and the downloads screen under Robolectric
 * against a local store server that is started before each test and stopped after it. Each test
 * seeds the content provider through helpers: sign-in, the catalogue and entitlement sync, library
 * rows and entitlements. It then builds an activity and polls with AppHost.waitFor until loaders
 * fill its views. Screens are checked by flattening their visible text into '|'-joined strings
 * with shown, and by reading the activities and services started on the application shadow. Only
 * the server field carries state between setup and teardown; detail() clears started services so
 * later checks see only what the test itself triggers.
 */
package za.co.lannelor.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import billing.BillingServiceStandIn;
import storeserver.StoreServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem.STATUS;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.testing.AppHost;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.DownloadsActivity;
import za.co.lannelor.ui.LibraryListFragment;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.ui.ProductDetailFragment;
import za.co.lannelor.ui.ProductListFragment;
import za.co.lannelor.ui.ReadingListFragment;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.util.LocaleUtils;

/** Browse's tabs, the product detail and the downloads screen over the replacement store's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * Set in startStore and stopped in stopStore, so no server outlives its test.
     */
    private StoreServer server;

    @Before
    public void startStore() throws Exception {
        server = AppHost.startStore();
        AppHost.bindBilling(new BillingServiceStandIn(AppHost.app()));
    }

    @After
    public void stopStore() {
        // Runs after failing tests too, so the next test can start its own server.
        server.stop();
    }

    @Test
    public void libraryShowsTheSyncedCatalogueWithPricesAndCountsNewDownloads() throws Exception {
        signIn();
        // The price row is inserted before Browse starts, so this row shows the stored "R 250,00"
        // text, while the 49.99 item is formatted with DEFAULT_PRICE_FORMAT.
        ContentValues price = new ContentValues();
        price.put("PRODUCT_NAME", "protected_edition");
        price.put("IAP_ID", "protected_edition");
        price.put("CURRENCY", "ZAR");
        price.put("PRICE_TEXT", "R 250,00");
        price.put("PRICE_VALUE", 250.0);
        AppHost.app().getContentResolver().insert(LannelorContract.GoogleProducts.buildGoogleProductsUri(), price);
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        // Runs the sync Browse queued on creation; the wait then polls until the loader has
        // delivered all three products.
        AppHost.runServices();
        RecyclerView library = list(browse, LibraryListFragment.class);
        AppHost.waitFor(() -> rows(library).size() == 3);

        assertEquals(Arrays.asList("|Sunday Walks|Lannelor Sample Press|Free",
                "|Stories by the Sea|Lannelor Sample Press|" + LocaleUtils.DEFAULT_PRICE_FORMAT.format(49.99),
                "|Protected Edition|Lannelor Sample Press|R 250,00"), rows(library));
        // Entitled to protected_edition only, and nothing downloaded yet.
        assertTrue(shown(browse.getWindow().getDecorView()).contains("|You have 1 new downloads|"));
        // Index 2 is Protected Edition, so the started detail carries product 103's
        // library-product URI in its "_uri" extra.
        row(library, 2).performClick();
        assertEquals(LannelorContract.Products.buildLibraryProductUri(103),
                shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra("_uri"));

        // A tab detached and attached again, as a pager does, fills the grid it builds anew.
        ProductListFragment tab = fragment(browse, LibraryListFragment.class);
        // commitNow makes the detach and attach synchronous, so the fragment's view is torn down
        // and rebuilt before list() looks up the new RecyclerView.
        browse.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        browse.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        RecyclerView rebuilt = list(browse, LibraryListFragment.class);
        AppHost.waitFor(() -> rows(rebuilt).size() == 3);
    }

    @Test
    public void readingTabListsOnlyCompleteAndProcessingItems() throws Exception {
        // Runs without signIn, so the library rows below belong to the signed-out user.
        sync();
        addToLibrary(101, STATUS.COMPLETE);
        addToLibrary(102, STATUS.PROCESSING);
        // The running download is the row expected to stay out of the Reading tab, leaving 101
        // complete and 102 processing.
        addToLibrary(103, STATUS.DOWNLOAD_RUNNING);
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        BrowseActivity browse = controller.get();
        RecyclerView reading = list(browse, ReadingListFragment.class);
        AppHost.waitFor(() -> reading.getAdapter() != null);

        assertEquals(Arrays.asList("|Sunday Walks|Lannelor Sample Press",
                "|Stories by the Sea|Lannelor Sample Press|Processing…"), rows(reading));
        row(reading, 0).performClick();
        // Confirms that the first row maps to product 101 through the "id" extra.
        assertEquals(101, shadowOf(AppHost.app()).getNextStartedActivity().getIntExtra("id", 0));
        // The context menu opens the long-pressed row and reports only its own items handled.
        View held = row(reading, 1);
        // Calls the long-click listener directly so that row 1, product 102, becomes the
        // context-menu target before the menu item is dispatched.
        shadowOf(held).getOnLongClickListener().onLongClick(held);
        assertTrue(browse.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.string.open_this_item)));
        assertEquals(102, shadowOf(AppHost.app()).getNextStartedActivity().getIntExtra("id", 0));
        assertFalse(browse.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.refresh)));
        browse.setTab(1); // as the drawer's Reading entry does
        assertEquals(1, browse.mTabLayout.getSelectedTabPosition());
        controller.pause().resume(); // as a screen shown over it without a state save does
        // The pager keeps the chosen tab across pause and resume instead of resetting to the first
        // tab.
        assertEquals(1, browse.mPager.getCurrentItem());
    }

    @Test
    public void refreshWaitsAMinuteByHandAndTwentyMinutesOnResume() throws Exception {
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        // Setup itself starts a catalogue sync; running it here leaves the last sync time fresh
        // for the checks that follow.
        assertTrue(syncRan());
        BrowseActivity browse = controller.get();
        ProductListFragment library = fragment(browse, LibraryListFragment.class);
        SwipeRefreshLayout swipe = library.getView().findViewById(R.id.swipe_refresh_layout);

        // Marks the spinner as running, as a swipe would; a refresh within a minute of the last
        // sync must not sync, yet it must still clear the spinner.
        swipe.setRefreshing(true);
        library.onRefresh();
        assertFalse(swipe.isRefreshing());
        shadowOf(browse).clickMenuItem(R.id.refresh);
        controller.pause().resume();
        // The swipe, the menu refresh and the resume all skipped the sync inside the first minute.
        assertFalse(syncRan());

        // Two minutes is past the one-minute limit for a manual refresh but under the twenty for a
        // resume, so only the swipe and the menu sync.
        syncedMinutesAgo(2);
        controller.pause().resume();
        assertFalse(syncRan());
        swipe.setRefreshing(true);
        library.onRefresh();
        assertTrue(syncRan());
        assertFalse(swipe.isRefreshing());
        // The swipe's sync just renewed the sync time, so it is pushed back again before the menu
        // refresh is tried.
        syncedMinutesAgo(2);
        shadowOf(browse).clickMenuItem(R.id.refresh);
        assertTrue(syncRan());

        // 21 minutes, or 1,260,000 ms, exceeds the twenty-minute limit for a resume.
        syncedMinutesAgo(21);
        controller.pause().resume();
        assertTrue(syncRan());
    }

    @Test
    public void detailButtonReadsBuyAddViewOrInstallAndRemoveIsOfferedForLibraryItems() throws Exception {
        signIn();
        sync();
        // Signed in and synced: free 101 offers Add to library, 102 without an entitlement offers
        // Buy, and entitled 103 offers Add to library.
        assertEquals("Add to library", label(detail(101)));
        assertEquals("Buy", label(detail(102)));
        ProductDetailActivity detail = detail(103);
        assertEquals("Add to library", label(detail));
        assertFalse(removeOffered(detail));
        detail.findViewById(R.id.action_button).performClick();
        // Peeks, so the download service stays queued for runServices below.
        assertEquals(103, shadowOf(AppHost.app()).peekNextStartedService().getIntExtra("product_id", 0));
        AppHost.runServices(); // "download": the library row appears and the detail follows it
        AppHost.waitFor(() -> detail.findViewById(R.id.progress_layout).isShown());
        assertTrue(removeOffered(detail));

        // A complete library row turns the label into View.
        addToLibrary(103, STATUS.COMPLETE);
        ProductDetailActivity view = detail(103);
        assertEquals("View", label(view));
        view.findViewById(R.id.fab).performClick();
        assertEquals(103, shadowOf(AppHost.app()).getNextStartedActivity().getIntExtra("id", 0));
        shadowOf(view).clickMenuItem(R.id.remove_from_library);
        // Confirms the removal dialog; idling lets the work behind the click run before the delete
        // service is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("delete", shadowOf(AppHost.app()).getNextStartedService().getStringExtra("action"));

        // Product 104 with this document type and a complete library row ends on Install, and only
        // after an asynchronous check, hence the wait.
        ContentValues app = new ContentValues();
        app.put("product_id", 104);
        app.put("document_type", 4);
        AppHost.app().getContentResolver().insert(LannelorContract.Products.buildProductsUri(), app);
        addToLibrary(104, STATUS.COMPLETE);
        ProductDetailActivity install = detail(104);
        AppHost.waitFor(() -> "Install".equals(label(install)));

        // A detail screen left before its install check ends leaves that check nothing to set.
        List<Runnable> held = new ArrayList<>();
        // Sends AsyncTask work into the held list, so the test chooses when each task runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ProductDetailActivity> left = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("_uri", LannelorContract.Products.buildLibraryProductUri(104))).setup();
        ProductDetailFragment leftFragment = (ProductDetailFragment) left.get().getFragmentManager()
                .findFragmentById(R.id.product_detail_fragment);
        // Runs held tasks until the loader has set the product, which queues the install check.
        while (leftFragment.product == null) {
            AppHost.runHeld(held); // the product's loader; its result starts the install check
        }
        // Destroys the activity while the install check is still held; running it afterwards must
        // complete without throwing.
        left.pause().stop().destroy();
        AppHost.runHeld(held);
    }

    @Test
    public void detailProgressCardFollowsTheDownloadStatus() throws Exception {
        sync();
        // Each case holds a status, the tail of the progress card's flattened text and, where the
        // card has a button, the button's id name and the service action its click starts. The 25%
        // comes from addToLibrary's 512000 of 2048000 bytes.
        String[][] cases = {
                {"DOWNLOAD_PENDING", "|Waiting to download…|"},
                {"DOWNLOAD_RUNNING", "|25%|Cancel download", "download_progress_cancel", "cancel_download"},
                {"DOWNLOAD_PAUSED", "|Download paused|"},
                {"DOWNLOAD_FAILED", "|Download failed||Restart download", "download_progress_restart", "restart_download"},
        };
        for (String[] c : cases) {
            addToLibrary(103, STATUS.valueOf(c[0]));
            ProductDetailActivity detail = detail(103);
            // The status name is the failure message, so a failing case names itself.
            assertTrue(c[0], shown(detail.findViewById(R.id.progress_layout)).endsWith(c[1]));
            // While the card shows any of these statuses, the main action button is hidden.
            assertFalse(detail.findViewById(R.id.action_button).isShown());
            if (c.length > 2) {
                // The table holds id names as strings, so each is resolved to its resource id at
                // runtime.
                detail.findViewById(detail.getResources().getIdentifier(c[2], "id", detail.getPackageName()))
                        .performClick();
                AppHost.idle(); // lets ButterKnife's debouncing take clicks again
                assertEquals(c[3], shadowOf(AppHost.app()).getNextStartedService().getStringExtra("action"));
            }
        }
    }

    @Test
    public void downloadsListsEntitledItemsNotYetCompleteAndDownloadsThemAll() throws Exception {
        sync(); // signed out: user 0, entitled below to all three
        for (String name : new String[]{"sunday_walks", "stories_by_the_sea", "protected_edition"}) {
            ContentValues entitlement = new ContentValues();
            entitlement.put("USER_ID", 0);
            entitlement.put("PRODUCT_NAME", name);
            AppHost.app().getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(), entitlement);
        }
        // Product 101 is complete and so drops out; 102 has no row and shows Available; 103 is
        // running and shows Downloading….
        addToLibrary(101, STATUS.COMPLETE);
        addToLibrary(103, STATUS.DOWNLOAD_RUNNING);
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        AppHost.waitFor(() -> downloads.mListView.isShown());

        assertEquals(Arrays.asList("|Stories by the Sea|Lannelor Sample Press|Available",
                "|Protected Edition|Lannelor Sample Press|Downloading…"), rows(downloads.mListView));
        // Clears earlier starts so that only the header button's services are collected.
        shadowOf(AppHost.app()).clearStartedServices();
        downloads.findViewById(R.id.list_header_btn).performClick();
        Set<String> started = new TreeSet<>();
        // Each poll drains the started services into a sorted set until two have arrived; the set
        // ignores start order and any repeats.
        AppHost.waitFor(() -> {
            for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
                started.add(i.getStringExtra("action") + " " + i.getIntExtra("product_id", 0));
            }
            return started.size() >= 2;
        });
        // Only the two products that are not yet complete get a download.
        assertEquals(new TreeSet<>(Arrays.asList("download 102", "download 103")), started);
    }

    @Test
    public void aVisibleScreenToastsWhenTheConnectionIsLost() {
        Robolectric.buildActivity(DownloadsActivity.class).setup();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // With the default active network, the broadcast must not show a toast.
        AppHost.app().sendBroadcast(change);
        AppHost.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Null active network info is how the shadow reports no connection.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        AppHost.app().sendBroadcast(change);
        AppHost.idle();
        assertEquals("The network connection was lost.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Signs in through the API's sign-in URL, which needs the server from startStore, and starts a
     * session with the parsed credentials.
     */
    private static void signIn() {
        AuthCredentials user = new AuthCredentials();
        LannelorAPIUtils.getUserFromAuthResponse(user,
                LannelorAPIUtils.getJSON(LannelorAPIUtils.buildSignInUrl("samreader", "sunday1")));
        LannelorApplication.instance().startUserSession(user);
    }

    /** The catalogue and entitlement sync, as Browse asks for it. */
    private static void sync() {
        // handleIntent runs the sync synchronously on the test thread.
        Robolectric.buildIntentService(LannelorApiSyncService.class, new Intent()
                .putExtra("sync_products", true).putExtra("FLAG_SYNC_ENTITLEMENTS", true))
                .create().handleIntent();
    }

    private static void syncedMinutesAgo(int minutes) {
        // commit writes the value before the next resume or refresh reads it; the L suffix keeps
        // minutes * 60000 in long arithmetic.
        LannelorApplication.instance().getPreferences().edit().putLong("last_time_full_data_sync",
                System.currentTimeMillis() - minutes * 60000L).commit();
    }

    /** Runs the started services; true if the first was the catalogue sync. */
    private static boolean syncRan() throws Exception {
        // Peeks before running because runServices consumes the queue; with nothing queued the
        // result is false.
        Intent next = shadowOf(AppHost.app()).peekNextStartedService();
        AppHost.runServices();
        return next != null && next.getBooleanExtra("sync_products", false);
    }

    /** A library row of the current user, a quarter downloaded. */
    private static void addToLibrary(int productId, STATUS status) {
        ContentValues row = new ContentValues();
        // Uses the current credentials, so rows belong to user 0 when no one is signed in.
        row.put("USER_ID", AccountUtils.getAuthCredentials().getUserId());
        row.put("PRODUCT_ID", productId);
        row.put("STATUS", status.name());
        // 512000 of 2048000 bytes is the quarter that shows as 25% on the progress card.
        row.put("DOWNLOAD_BYTES", 512000);
        row.put("DOWNLOAD_SIZE", 2048000);
        row.put("DOWNLOAD_TOTAL_BYTES", 2048000);
        AppHost.app().getContentResolver().insert(LannelorContract.UserLibrary.buildUserLibraryItemsUri(), row);
    }

    private static ProductDetailActivity detail(int productId) throws Exception {
        Intent intent = new Intent(AppHost.app(), ProductDetailActivity.class)
                .putExtra("_uri", LannelorContract.Products.buildLibraryProductUri(productId));
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        ProductDetailFragment fragment = (ProductDetailFragment) detail.getFragmentManager()
                .findFragmentById(R.id.product_detail_fragment);
        // Waits for the fragment's product to load, since the button label and the menu depend on
        // it.
        AppHost.waitFor(() -> fragment.product != null);
        shadowOf(AppHost.app()).clearStartedServices(); // the sync's and the billing bind
        return detail;
    }

    private static String label(ProductDetailActivity detail) {
        return ((Button) detail.findViewById(R.id.action_button)).getText().toString();
    }

    private static boolean removeOffered(ProductDetailActivity detail) {
        // Remove is offered when its item in the toolbar menu is visible.
        return ((Toolbar) detail.findViewById(R.id.app_bar)).getMenu().findItem(R.id.remove_from_library).isVisible();
    }

    private static ProductListFragment fragment(BrowseActivity browse, Class<?> tab) {
        for (Fragment fragment : browse.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (ProductListFragment) fragment;
            }
        }
        // Fails the test, naming the class, when no fragment of that class is attached.
        throw new AssertionError(tab);
    }

    private static RecyclerView list(BrowseActivity browse, Class<?> tab) {
        return fragment(browse, tab).getView().findViewById(R.id.list_view);
    }

    /** Row i as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int i) {
        // Builds and binds a fresh holder for position i with view type 0 instead of reading
        // laid-out children, so rows can be read whether or not the list has laid them out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Yields an empty list while no adapter is set, so waitFor can poll before loading has
        // finished.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            rows.add(shown(row(list, i)));
        }
        return rows;
    }

    /** The texts (and button descriptions) a user sees in the view, each after a '|'. */
    private static String shown(View view) {
        // Hidden views drop out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText();
        }
        // An image button counts by its content description; for example, a row with title,
        // publisher and price TextViews flattens to "|title|publisher|price".
        String text = view instanceof ImageButton && view.getContentDescription() != null
                ? "|" + view.getContentDescription() : "";
        // Children are walked depth-first in child order, so the flattened text follows the layout
        // order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += shown(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
