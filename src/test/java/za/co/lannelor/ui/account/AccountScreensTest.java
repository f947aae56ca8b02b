/*
 * Runs the account flows through the real activities in Robolectric: first launch, sign-in from
 * the drawer, sign-out from settings, registration, password reset and voucher redemption. Before
 * each test AppHost starts a local store server and binds billing; the server is stopped after the
 * test. Activities do not start one another here: each step pops the next started intent with
 * nextActivity, checks its target class and builds that activity by hand, so a test follows the
 * path a user's taps would. Requests run as AsyncTasks that report through dialogs or toasts, so
 * outcomes are awaited with waitFor or resultDialog. click forgets earlier dialogs so each check
 * sees only the latest tap's outcome.
 */
package za.co.lannelor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import billing.BillingServiceStandIn;
import storeserver.StoreServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ForgotPasswordActivity;
import za.co.lannelor.ui.RedeemVoucherActivity;
import za.co.lannelor.ui.RegisterActivity;
import za.co.lannelor.ui.SettingsActivity;
import za.co.lannelor.ui.SettingsFragment;
import za.co.lannelor.ui.SignInActivity;
import za.co.lannelor.ui.SplashActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.testing.AppHost;

/** The account jobs run through the real screens against the replacement store server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private StoreServer server;

    @Before
    public void startStore() throws Exception {
        // startStore also clears LocalBroadcastManager's instance and the click lock left by an
        // earlier test.
        server = AppHost.startStore();
        AppHost.bindBilling(new BillingServiceStandIn(AppHost.app()));
    }

    @After
    public void stopStore() {
        server.stop();
    }

    @Test
    public void launchSyncsOnFirstStartThenGoesStraightToBrowse() throws Exception {
        // On a first start the launcher shows its loading text and starts no activity until the
        // startup sync services have run.
        Activity main = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.loading_text).isShown());
        // peek leaves the intent queued, unlike nextActivity, which removes it.
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        // Running the startup sync is what lets the launcher finish and start BrowseActivity.
        AppHost.runServices();
        assertTrue(main.isFinishing());
        // The flag is cleared after the first load; the default of true means an unwritten key
        // would fail this check.
        assertFalse(LannelorApplication.instance().getSettings().getBoolean("run_startup_load", true));
        Intent next = nextActivity(BrowseActivity.class);
        assertFalse(next.hasExtra(BrowseActivity.FLAG_SHOW_DRAWER_LOAD));
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        RecyclerView library = (RecyclerView) browse.findViewById(R.id.list_view); // the Library tab's
        // The Library tab fills in on a background thread; the wait ends once its adapter holds
        // the three sample products.
        AppHost.waitFor(() -> library.getAdapter() != null && library.getAdapter().getItemCount() == 3);

        // A later start skips the load.
        main = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
        // With run_startup_load now false, the launcher finishes at once and starts no service.
        assertTrue(main.isFinishing());
        nextActivity(BrowseActivity.class);
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
    }

    @Test
    public void signInFromDrawerShowsAccountThere() throws Exception {
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        AppHost.runServices();
        Menu menu = drawerMenu(browse);
        // The signed-out drawer menu holds six items.
        assertEquals(6, menu.size());
        assertDrawer(browse, false, "Not signed in", "Tap to sign in");
        // Tapping the account header while signed out opens the splash screen; that intent is
        // consumed so the drawer's own sign-in item can be checked next.
        click(browse, R.id.chosen_account_view);
        nextActivity(SplashActivity.class);
        menu.performIdentifierAction(R.id.drawer_sign_in_item, 0);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, nextActivity(SplashActivity.class))
                .setup().get();
        click(splash, R.id.splashSignInBtn);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                nextActivity(SignInActivity.class)).setup().get();

        type(signIn, R.id.signInUsernameText, "samreader");
        // With only a username typed, validation stops at the password and no request is sent.
        click(signIn, R.id.signInBtn);
        assertEquals("Password is required.", ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.signInPasswordText, "wrong");
        click(signIn, R.id.signInBtn);
        // A wrong password ends in the unsuccessful dialog and the app stays signed out.
        assertEquals(signIn.getString(R.string.alert_dialog_sign_in_unsuccessful),
                shadowOf(resultDialog()).getMessage());
        assertFalse(LannelorApplication.instance().getAuthCredentials().isAuthenticated());

        type(signIn, R.id.signInPasswordText, "sunday1");
        click(signIn, R.id.signInBtn);
        // The sign-in result comes back on a background thread, so the test waits until an
        // activity has been started.
        AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        Intent main = nextActivity(LannelorMainActivity.class);
        // The launcher is restarted with the startup-load flag and FLAG_ACTIVITY_CLEAR_TASK, which
        // clears the sign-in screens from the task.
        assertTrue(main.getBooleanExtra("flag_show_startup_load", false));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(signIn.isFinishing());
        AuthCredentials user = LannelorApplication.instance().getAuthCredentials();
        assertTrue(user.isAuthenticated() && LannelorApplication.instance().forcedSignIn);
        // The signed-in user is stored under user id 1 and can be loaded again from there.
        assertEquals("sam.reader@example.com", AccountUtils.loadPersistedUser(AppHost.app(), 1).getEmail());
        // The sync started at sign-in carries the entitlement and orphaned-user flags, the same
        // pair the service test sends.
        Intent sync = shadowOf(AppHost.app()).peekNextStartedService();
        assertTrue(sync.getBooleanExtra(LannelorApiSyncService.FLAG_SYNC_ENTITLEMENTS, false)
                && sync.getBooleanExtra(LannelorApiSyncService.FLAG_SYNC_ORPHANED_USER, false));

        // Building the launcher from that intent and running services performs the sync, after
        // which the entitled join yields protected_edition.
        Robolectric.buildActivity(LannelorMainActivity.class, main).setup();
        AppHost.runServices();
        assertEquals(List.of("protected_edition"), entitledProducts());
        browse = Robolectric.buildActivity(BrowseActivity.class, nextActivity(BrowseActivity.class)).setup().get();
        // After sign-in, BrowseActivity opens with its drawer already showing.
        assertTrue(((DrawerLayout) browse.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertDrawer(browse, true, "samreader", "sam.reader@example.com");
        // Signed in, the account header starts no activity.
        click(browse, R.id.chosen_account_view);
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
    }

    @Test
    public void signOutFromSettingsReturnsToSignedOutMain() throws Exception {
        // The session comes from a direct API call, so only the settings screens are driven here.
        signInOnServer();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        drawerMenu(browse).performIdentifierAction(R.id.drawer_settings_item, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                nextActivity(SettingsActivity.class)).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_container);
        assertEquals(LannelorApplication.instance().getApplicationVersion(),
                fragment.findPreference("pref_app_version").getSummary());
        Preference signOut = fragment.findPreference("pref_sign_out");
        // The listener is called directly, without a preference screen click.
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        // Sign-out is confirmed through the dialog's neutral button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();

        // After confirmation the app is signed out, the settings screen finishes and the launcher
        // restarts with the startup-load flag.
        assertFalse(LannelorApplication.instance().getAuthCredentials().isAuthenticated());
        assertTrue(settings.isFinishing());
        Intent main = nextActivity(LannelorMainActivity.class);
        assertTrue(main.getBooleanExtra("flag_show_startup_load", false));
        Robolectric.buildActivity(LannelorMainActivity.class, main).setup();
        AppHost.runServices();
        browse = Robolectric.buildActivity(BrowseActivity.class, nextActivity(BrowseActivity.class)).setup().get();
        assertDrawer(browse, false, "Not signed in", "Tap to sign in");

        // Signed out, the settings hold no account part.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Signed out, the settings screen holds no sign-out preference at all.
        assertNull(((SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("pref_sign_out"));
    }

    @Test
    public void registerValidatesThenCreatesOnlyAFreeUsername() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // On an empty form the first name is checked first.
        click(register, R.id.registerBtn);
        assertEquals("Invalid First name!", ShadowToast.getTextOfLatestToast());
        type(register, R.id.registerFirstNameText, "Nomsa");
        type(register, R.id.registerLastNameText, "Dube");
        type(register, R.id.registerEmailText, "nomsa@example.com");
        type(register, R.id.registerUsernameText, "sam^reader");
        type(register, R.id.registerPasswordText, "abc");
        click(register, R.id.registerBtn);
        // The password is checked before the username: with both invalid, the toast names the
        // password.
        assertEquals("Password must be 5 to 25 characters long.", ShadowToast.getTextOfLatestToast());
        type(register, R.id.registerPasswordText, "secret-1");
        click(register, R.id.registerBtn);
        assertEquals("Username may only contain letters, digits, _ and -.", ShadowToast.getTextOfLatestToast());

        type(register, R.id.registerUsernameText, "samreader");
        click(register, R.id.registerBtn);
        // Valid locally but taken on the server, the username is refused through the result
        // dialog.
        assertEquals(register.getString(R.string.alert_dialog_register_unsuccessful),
                shadowOf(resultDialog()).getMessage());

        // A free username registers the account, signs it in and restarts the launcher with the
        // startup-load flag.
        type(register, R.id.registerUsernameText, "nomsa_d");
        click(register, R.id.registerBtn);
        AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        assertTrue(nextActivity(LannelorMainActivity.class).getBooleanExtra("flag_show_startup_load", false));
        assertEquals(register.getString(R.string.account_successfully_registered), ShadowToast.getTextOfLatestToast());
        assertEquals("nomsa_d", LannelorApplication.instance().getAuthCredentials().getUsername());
    }

    @Test
    public void forgotPasswordSendsOnlyForAKnownEmail() throws Exception {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // An empty email is refused locally, before any request.
        click(forgot, R.id.resetPasswordBtn);
        assertEquals("Email is required.", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.forgotPasswordEmailText, "nobody@example.com");
        click(forgot, R.id.resetPasswordBtn);
        // An email the server does not know ends in the failure dialog.
        assertEquals(forgot.getString(R.string.unable_to_send_new_password), shadowOf(resultDialog()).getMessage());

        type(forgot, R.id.forgotPasswordEmailText, "sam.reader@example.com");
        click(forgot, R.id.resetPasswordBtn);
        // A known email closes the screen, shows the sent toast and opens SignInActivity.
        AppHost.waitFor(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.new_password_sent), ShadowToast.getTextOfLatestToast());
        nextActivity(SignInActivity.class);
    }

    @Test
    public void voucherFromDrawerEntitlesOnce() throws Exception {
        signInOnServer();
        // Builds the launcher with no flag and runs the sync it starts, giving the session its
        // server entitlements.
        Robolectric.buildActivity(LannelorMainActivity.class).setup();
        AppHost.runServices();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, nextActivity(BrowseActivity.class))
                .setup().get();
        assertEquals(List.of("protected_edition"), entitledProducts());
        drawerMenu(browse).performIdentifierAction(R.id.drawer_voucher_item, 0);
        RedeemVoucherActivity voucher = Robolectric.buildActivity(RedeemVoucherActivity.class,
                nextActivity(RedeemVoucherActivity.class)).setup().get();
        click(voucher, R.id.redeemVoucherBtn);
        // An empty code is refused locally.
        assertEquals("Voucher code is required.", ShadowToast.getTextOfLatestToast());

        type(voucher, R.id.redeemVoucherCodeText, "SEA-STORIES-2017");
        click(voucher, R.id.redeemVoucherBtn);
        AppHost.waitFor(voucher::isFinishing);
        assertEquals(voucher.getString(R.string.redeeming_voucher_success_summary), ShadowToast.getTextOfLatestToast());
        // Runs the services started after the redemption, after which the second entitlement
        // appears in the join.
        AppHost.runServices();
        assertEquals(List.of("protected_edition", "stories_by_the_sea"), entitledProducts());

        voucher = Robolectric.buildActivity(RedeemVoucherActivity.class).setup().get();
        type(voucher, R.id.redeemVoucherCodeText, "SEA-STORIES-2017");
        click(voucher, R.id.redeemVoucherBtn);
        // A second redemption of the same code is refused by the server, and the message names the
        // code.
        assertEquals("The voucher code SEA-STORIES-2017 has already been redeemed.",
                shadowOf(resultDialog()).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aScreenDestroyedWhileItsRequestRunsShowsNoDialogForIt() throws Exception {
        // Collects the AsyncTasks' runnables instead of running them, so each screen can be
        // destroyed while its request is still pending.
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // Each row holds the activity class, the button id, and then pairs of field id and text to
        // type.
        Object[][] screens = {
                {ForgotPasswordActivity.class, R.id.resetPasswordBtn, R.id.forgotPasswordEmailText, "nobody@example.com"},
                {SignInActivity.class, R.id.signInBtn, R.id.signInUsernameText, "samreader",
                        R.id.signInPasswordText, "wrong"},
                {RedeemVoucherActivity.class, R.id.redeemVoucherBtn, R.id.redeemVoucherCodeText, "NO-SUCH-CODE"},
                {RegisterActivity.class, R.id.registerBtn, R.id.registerFirstNameText, "Nomsa",
                        R.id.registerLastNameText, "Dube", R.id.registerEmailText, "nomsa@example.com",
                        R.id.registerUsernameText, "samreader", R.id.registerPasswordText, "secret-1"},
        };
        for (Object[] screen : screens) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup();
            // Starts at index 2 and steps by two through the field and text pairs.
            for (int i = 2; i < screen.length; i += 2) {
                type(controller.get(), (int) screen[i], (String) screen[i + 1]);
            }
            click(controller.get(), (int) screen[1]);
            // The screen is destroyed before its held request has run.
            controller.pause().stop().destroy(); // as a rotation does while the request runs
            // runHeld runs each held task on its own thread and then idles, so the result reaches
            // a screen that is already destroyed.
            AppHost.runHeld(requests);
            // The latest dialog is still the progress dialog, so no result dialog was shown; the
            // class name labels a failing row.
            assertTrue(screen[0].toString(), ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        }
    }

    private static Intent nextActivity(Class<? extends Activity> expected) {
        // Removes the oldest started intent, so every call consumes one start.
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A tap; ButterKnife takes the next only after the looper ran. Earlier dialogs are forgotten. */
    private static void click(Activity activity, int id) {
        // Dialogs from earlier taps are forgotten, so a later getLatestAlertDialog can only return
        // what this tap produced.
        ShadowAlertDialog.reset();
        activity.findViewById(id).performClick();
        // The debounced click listener accepts the next tap only after the looper has run.
        AppHost.idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Menu drawerMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.drawer_navigation)).getMenu();
    }

    /**
     * Signed out, the sign-in item shows and the voucher item is hidden; signed in it is the
     * reverse, and the header shows the given name and email.
     */
    private static void assertDrawer(Activity activity, boolean signedIn, String name, String email) {
        Menu menu = drawerMenu(activity);
        assertEquals(!signedIn, menu.findItem(R.id.drawer_sign_in_item).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.drawer_voucher_item).isVisible());
        assertEquals(name, ((TextView) activity.findViewById(R.id.profile_name_text)).getText().toString());
        assertEquals(email, ((TextView) activity.findViewById(R.id.profile_email_text)).getText().toString());
    }

    /** The dialog an AsyncTask's outcome shows, once the progress dialog is gone. */
    private static AlertDialog resultDialog() throws InterruptedException {
        // The progress dialog appears first, so the wait ends only when a different dialog has
        // replaced it.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The names of the products the entitled join gives the current user. */
    private static List<String> entitledProducts() {
        // Sorted by product_name, so the list compares directly with names in alphabetical order.
        List<String> names = new ArrayList<>();
        try (Cursor cursor = AppHost.app().getContentResolver().query(
                LannelorContract.Products.buildEntitledProductsUri(), null, null, null, "product_name")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("product_name")));
            }
        }
        return names;
    }

    /** A session as sign-in leaves it (tested above). */
    private static void signInOnServer() {
        // Sends the real sign-in request and starts the session without any screen or sync, so
        // entitlements appear only once a sync runs.
        AuthCredentials credentials = new AuthCredentials();
        LannelorAPIUtils.getUserFromAuthResponse(credentials,
                LannelorAPIUtils.getJSON(LannelorAPIUtils.buildSignInUrl("samreader", "sunday1")));
        LannelorApplication.instance().startUserSession(credentials);
    }
}
