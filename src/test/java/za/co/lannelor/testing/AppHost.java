package za.co.lannelor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import billing.BillingServiceStandIn;
import butterknife.internal.DebouncingOnClickListener;
import storeserver.StoreServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.receiver.DownloadReceiver;

/**
 * The part of Android that Robolectric leaves undone, shared by the tests and the start: the store
 * server on loopback with the app pointed at it, the billing service bound, started services run,
 * DownloadManager requests fetched and reported complete.
 */
public final class AppHost {
    public static final File SAMPLE_DATA = new File("stubs/storeserver/data");

    /** Services that stay alive (DownloadSyncService keeps observing downloads). */
    private static final List<Object> running = new ArrayList<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the replacement store server on a free loopback port and points the app at it. Library
     * statics that outlive a test are reset first: stale local receivers, a click lock left on.
     */
    public static StoreServer startStore() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        StoreServer server = new StoreServer(0, SAMPLE_DATA);
        server.start();
        LannelorApplication.instance().getSettings().edit()
                .putString("api_base_url", server.getBaseUrl()).commit();
        return server;
    }

    /** Binds the billing stand-in (or a test's paid subclass) where Google Play's service would be. */
    public static void bindBilling(BillingServiceStandIn service) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                BillingServiceStandIn.bindIntent(),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                service);
    }

    /** Runs every service the app started, and those they start in turn. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                running.add(Robolectric.buildIntentService((Class<IntentService>) cls, intent)
                        .create().handleIntent().get());
            } else if (Service.class.isAssignableFrom(cls)) {
                running.add(Robolectric.buildService((Class<Service>) cls, intent)
                        .create().startCommand(0, 1).get());
            }
            idle();
        }
    }

    /**
     * Fetches each new DownloadManager request into its destination, reports its bytes and
     * outcome, and sends ACTION_DOWNLOAD_COMPLETE as DownloadManager does.
     */
    public static void completeDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        for (long id = 0; id <= 100; id++) { // ShadowDownloadManager numbers from 0
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || shadowOf(request).getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            File destination = new File(shadowRequest.getDestination().getPath());
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
            if (connection.getResponseCode() == 200) {
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                shadowRequest.setTotalSize(destination.length());
                shadowRequest.setBytesSoFar(destination.length());
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            }
            connection.disconnect();
            app().getContentResolver().notifyChange(
                    Uri.withAppendedPath(DownloadReceiver.CONTENT_URI, String.valueOf(id)), null);
            idle();
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app().getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle();
            runServices();
        }
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AsyncTasks held back so far (by an executor override) to their end, then idles for their results. */
    public static void runHeld(List<Runnable> held) throws InterruptedException {
        for (Runnable task : new ArrayList<>(held)) {
            held.remove(task);
            Thread thread = new Thread(task);
            thread.start();
            thread.join();
        }
        idle();
    }

    /** Idles the main looper until the condition holds (work on real background threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
