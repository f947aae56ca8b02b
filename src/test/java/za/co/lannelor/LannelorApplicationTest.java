/*
 * Checks that a signed-in session and the installation UUID survive a simulated process restart,
 * and that closing the session clears it. restart() builds a fresh LannelorApplication on the
 * existing base context, so it reads the same storage as the first one. The test saves
 * credentials, restarts, compares each stored field, then closes the session and restarts again.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;

@RunWith(RobolectricTestRunner.class)
public class LannelorApplicationTest {

    /** A new application object on the same storage, as after the process was killed. */
    private static LannelorApplication restart() {
        LannelorApplication app = new LannelorApplication();
        // attachBaseContext is protected, so it is reached by reflection; onCreate runs
        // afterwards, in the same order Android uses, on a context that is already attached.
        ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    @Test
    public void sessionSurvivesRestartUntilSignedOut() {
        // Read before the restart so it can be compared afterwards: the installation keeps one
        // UUID.
        String uuid = LannelorApplication.instance().getApplicationInstallationUUID();
        AuthCredentials signedIn = new AuthCredentials();
        signedIn.setUserId(42);
        signedIn.setUsername("samreader");
        signedIn.setEmail("sam@example.com");
        signedIn.setAuthToken("token-42");
        // Saves the credentials and starts the session as sign-in would, so the restart shows what
        // was persisted.
        AccountUtils.saveUserWithCredentials(LannelorApplication.instance(), signedIn);
        LannelorApplication.instance().startUserSession(signedIn);

        restart();
        AuthCredentials restored = AccountUtils.getAuthCredentials();
        assertTrue(restored.isAuthenticated());
        assertEquals(42, restored.getUserId());
        assertEquals("samreader", restored.getUsername());
        assertEquals("sam@example.com", restored.getEmail());
        assertEquals("token-42", restored.getAuthToken());
        assertEquals(uuid, LannelorApplication.instance().getApplicationInstallationUUID());

        LannelorApplication.instance().closeUserSession();
        restart();
        // After closeUserSession and a second restart, the restored credentials fall back to user
        // id 0 and unauthenticated.
        assertEquals(0, AccountUtils.getAuthCredentials().getUserId());
        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
    }
}
