package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyUtil;

@RunWith(RobolectricTestRunner.class)
public class LannelorApplicationTest {

    /** A new application object on the same storage, as after the process was killed. */
    private static LannelorApplication restart() {
        LannelorApplication app = new LannelorApplication();
        ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    @Test
    public void sessionSurvivesRestartUntilSignedOut() {
        String uuid = LannelorApplication.instance().getApplicationInstallationUUID();
        AuthCredentials signedIn = new AuthCredentials();
        signedIn.setUserId(42);
        signedIn.setUsername("samreader");
        signedIn.setEmail("sam@example.com");
        signedIn.setAuthToken("token-42");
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
        assertEquals(0, AccountUtils.getAuthCredentials().getUserId());
        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
    }

    /** What the licence server does with the app's public key comes back through its private key. */
    @Test
    public void valueEncryptedForThePublicKeyDecrypts() throws Exception {
        String publicKey = ApplicationChecksum.getPublicKey(LannelorApplication.instance().getApplicationChecksum());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        String encrypted = Base64.encodeToString(cipher.doFinal("never".getBytes("UTF-8")), Base64.DEFAULT);

        restart();
        assertEquals("never", new String(LicenceKeyUtil.getDecryptedKeyValue(encrypted), "UTF-8"));
    }
}
