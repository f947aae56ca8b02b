package za.co.lannelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import billing.BillingServiceStandIn;
import storeserver.StoreServer;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.testing.AppHost;

/**
 * Starts the app as Android would, in Robolectric: the launcher activity, with the store server
 * on loopback and the host's part done by AppHost, then writes a picture of the screen it reaches.
 * Not a test (its name keeps it out of the default run): `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StoreServer server = AppHost.startStore();
        AppHost.bindBilling(new BillingServiceStandIn(AppHost.app()));
        try {
            Activity activity = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
            Intent next;
            for (int i = 0; i < 5; i++) {
                AppHost.runServices();
                AppHost.completeDownloads();
                while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null
                        && next.getComponent() != null) {
                    activity = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                            next).setup().get();
                }
                Thread.sleep(200);
                // Picasso delivers covers after a short delay on the main looper's clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + activity.getClass().getSimpleName() + "; screen: " + png);
        } finally {
            server.stop();
        }
    }
}
