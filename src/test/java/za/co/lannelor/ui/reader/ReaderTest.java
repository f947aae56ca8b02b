/*
 * Tests the path from a Reading-tab tap to an open PDF or EPUB reader. Each test stores a product
 * and a library item for the signed-in user, and optionally a licence key encrypted with the app's
 * public key. It then builds OpenReaderActivity with the product id, runs its services, and builds
 * whichever reader that activity started. PDF readers are checked once their main content is
 * visible. EPUB readers are checked through the openBook JavaScript call they issue once the
 * reader page has finished loading. Synthetic MotionEvents drive the taps and swipes.
 */
package za.co.lannelor.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Date;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import storeserver.StoreServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.pdf.LannelorPDFViewCtrl;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.testing.AppHost;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.ReaderEpubActivity;
import za.co.lannelor.ui.ReaderPdfActivity;

/**
 * A Reading-tab tap (OpenReaderActivity with "id") through the licence check into the
 * PDF and EPUB readers, on files and licence keys the tests make themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The user id given to the session in signIn and to every library row and key, so lookups for
     * the signed-in user find them.
     */
    private static final int USER = 1;
    /**
     * Milliseconds in a day; storeKey adds this to the current time, so -DAY gives a key that
     * expired a day ago.
     */
    private static final long DAY = 86400000L;
    /**
     * Text the tests expect in the sample EPUB's chapter1.xhtml; finding it in the served chapter
     * shows the content came back readable.
     */
    private static final String CHAPTER = "The tide came in slowly";
    /** products.document_type values. */
    private static final int PDF = 1;
    private static final int EPUB = 2;
    private Application app;

    @Before
    public void signIn() {
        app = AppHost.app();
        AuthCredentials user = new AuthCredentials();
        user.setUserId(USER);
        user.setUsername("samreader");
        user.setAuthToken("not-known-to-the-store");
        LannelorApplication.instance().startUserSession(user);
    }

    @Test
    public void plainPdfOpensAndATapTogglesTheAppBar() throws Exception {
        // pdf(null) writes "null.pdf", because the file name is built from the password.
        addItem(101, PDF, pdf(null), false);
        ReaderPdfActivity reader = open(101, ReaderPdfActivity.class);
        LannelorPDFViewCtrl view = shown(reader);
        assertNotNull(view.getDoc());
        // The reader starts with the app bar hidden, and each confirmed single tap flips it.
        assertTrue(reader.isAppBarHidden());
        tap(view);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.app_bar).getVisibility());
        tap(view);
        assertTrue(reader.isAppBarHidden());

        // Closed before its load fails (the file has gone), the reader shows no error dialog.
        addItem(105, PDF, new File(app.getFilesDir(), "gone.pdf"), false);
        // Only created and started; back is pressed before postCreate, so the failing load on the
        // missing file finishes after the reader has closed.
        ActivityController<ReaderPdfActivity> closed =
                Robolectric.buildActivity(ReaderPdfActivity.class, started(105)).create().start();
        closed.get().onBackPressed();
        closed.postCreate(null);
        // The pause and idle give the failing load time to report back, so the null check sees
        // whether a dialog was raised after the close.
        Thread.sleep(500);
        AppHost.idle();
        assertNull(dialogMessage());
    }

    @Test
    public void protectedPdfOpensOnlyWithAStoredUnexpiredKey() throws Exception {
        // The store is stopped in finally, so a failing assertion does not leave it running for
        // later tests.
        StoreServer store = AppHost.startStore();
        try {
            // The PDF's user password is s3cret, and the stored key material is those same bytes.
            addItem(103, PDF, pdf("s3cret"), true);
            // No key: the licence endpoint stand-in refuses the session it does not know.
            assertNull(open(103, ReaderPdfActivity.class));
            assertEquals(app.getString(R.string.drm_invalid_auth_token), dialogMessage());

            // The expiry is a day in the past, so the check reports an expired licence and again
            // starts no reader.
            storeKey(103, "s3cret".getBytes(), -DAY);
            assertNull(open(103, ReaderPdfActivity.class));
            assertEquals(app.getString(R.string.drm_licence_expired), dialogMessage());

            storeKey(103, "s3cret".getBytes(), DAY);
            assertNotNull(shown(open(103, ReaderPdfActivity.class)).getDoc());

            // The key now holds the wrong bytes. The reader still starts because an unexpired key
            // exists, but the password does not unlock the PDF, so the view has no document and an
            // error shows.
            storeKey(103, "wrong".getBytes(), DAY);
            assertNull(shown(open(103, ReaderPdfActivity.class)).getDoc());
            assertEquals("Could not display this document.", dialogMessage());
        } finally {
            store.stop();
        }
    }

    @Test
    public void epubOpensAtItsCoverServesItsChaptersAndTurnsPages() throws Exception {
        addItem(102, EPUB, epub(null), false);
        ReaderEpubActivity reader = open(102, ReaderEpubActivity.class);
        JSONObject book = openBook(reader);
        // The book opens at the "cover" idref; spine item 1 is chapter1.
        assertEquals("cover", book.getJSONObject("openPageRequest").getString("idref"));
        JSONObject pckg = book.getJSONObject("package");
        String root = pckg.getString("rootUrl");
        assertEquals("chapter1.xhtml", pckg.getJSONObject("spine").getJSONArray("items")
                .getJSONObject(1).getString("href"));
        // Chapters are fetched over HTTP from rootUrl; an unknown path answers 404.
        assertTrue(get(root + "chapter1.xhtml").contains(CHAPTER));
        assertEquals(404, ((HttpURLConnection) new URL(root + "none.xhtml").openConnection()).getResponseCode());

        WebView webView = (WebView) reader.findViewById(R.id.reader_ctrl);
        // A swipe from x 300 to 100 leads to openPageRight, and the reverse swipe leads to
        // openPageLeft.
        touch(webView, 300, 200, 100);
        assertEquals("javascript:openPageRight()", shadowOf(webView).getLastLoadedUrl());
        touch(webView, 100, 200, 300);
        assertEquals("javascript:openPageLeft()", shadowOf(webView).getLastLoadedUrl());
        shadowOf(reader).clickMenuItem(R.id.add_bookmark);
        assertEquals("javascript:bookmarkCurrentPage()", shadowOf(webView).getLastLoadedUrl());

        // The page reports the second of two spine items as open.
        ((ReaderEpubActivity.EpubInterface) shadowOf(webView).getJavascriptInterface("LauncherUI"))
                .onPaginationChanged("{\"spineItemCount\":2,\"openPages\":[{\"spineItemIndex\":1,\"idref\":\"chapter1\"}]}");
        // With the last of two spine items open, the progress bar reads 100.
        assertEquals(100, ((ProgressBar) reader.findViewById(R.id.book_progressbar)).getProgress());
    }

    @Test
    public void protectedEpubChapterIsServedDecrypted() throws Exception {
        // A fresh random 16-byte AES key is made each run.
        byte[] aes = new byte[16];
        new java.security.SecureRandom().nextBytes(aes);
        addItem(104, EPUB, epub(aes), true);
        // The key material is the Base64 text of the AES key, not its raw bytes; storeKey then
        // RSA-encrypts that text.
        storeKey(104, Base64.encode(aes, Base64.DEFAULT), DAY);
        JSONObject book = openBook(open(104, ReaderEpubActivity.class));
        assertTrue(get(book.getJSONObject("package").getString("rootUrl") + "chapter1.xhtml").contains(CHAPTER));
    }

    /**
     * Inserts a product row, then a library row for USER marked COMPLETE that points at the file.
     * The tests that pass true need a licence key before a reader opens.
     */
    private void addItem(int productId, int documentType, File file, boolean encrypted) {
        ContentValues product = new ContentValues();
        product.put("product_id", productId);
        product.put("product_name", "item_" + productId);
        product.put("title", "Item " + productId);
        product.put("document_type", documentType);
        app.getContentResolver().insert(LannelorContract.Products.buildProductsUri(), product);
        LibraryItem item = new LibraryItem();
        item.setUserId(USER);
        item.setProductId(productId);
        item.setFilePath(file);
        item.setStatus(LibraryItem.STATUS.COMPLETE);
        item.setEncrypted(encrypted);
        app.getContentResolver().insert(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                LannelorContract.UserLibrary.toValues(item));
    }

    /** Stores a key as the licence server issues one: the material encrypted with the app's public key. */
    private void storeKey(int productId, byte[] material, long validFor) throws Exception {
        // RSA with PKCS#1 padding, using the X.509 public key decoded from Base64 that
        // ApplicationChecksum gives for the app's checksum.
        String publicKey = ApplicationChecksum.getPublicKey(LannelorApplication.instance().getApplicationChecksum());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        LicenceKey key = new LicenceKey();
        key.setUserId(USER);
        key.setProductId(productId);
        // The ciphertext is stored as Base64 with DEFAULT flags, so it includes line breaks.
        key.setLicenceKey(Base64.encodeToString(rsa.doFinal(material), Base64.DEFAULT));
        key.setExpires(new Date(System.currentTimeMillis() + validFor));
        app.getContentResolver().insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                LannelorContract.LicenceKeys.toValues(key));
    }

    /** A Reading-tab tap; returns the reader it starts (set up), or null when it starts none. */
    private <T extends Activity> T open(int productId, Class<T> reader) throws Exception {
        Intent next = started(productId);
        if (next == null) {
            return null;
        }
        // Checking the started class first makes a wrong reader type fail here rather than at a
        // cast.
        assertEquals(reader.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(reader, next).setup().get();
    }

    /** The intent of the activity a Reading-tab tap starts, or null. */
    private Intent started(int productId) throws Exception {
        // Runs the started services so the licence check finishes before the started intent is
        // read. getNextStartedActivity removes the intent it returns, so each call sees only a
        // later start.
        Robolectric.buildActivity(OpenReaderActivity.class,
                new Intent(app, OpenReaderActivity.class).putExtra("id", productId)).setup();
        AppHost.runServices();
        return shadowOf(app).getNextStartedActivity();
    }

    private static LannelorPDFViewCtrl shown(ReaderPdfActivity reader) throws Exception {
        View content = reader.findViewById(R.id.main_content);
        // Waits until main_content is visible; the wrong-key case shows this also happens when the
        // load fails, which leaves getDoc null.
        AppHost.waitFor(() -> content.getVisibility() == View.VISIBLE);
        return (LannelorPDFViewCtrl) reader.findViewById(R.id.reader_ctrl);
    }

    /** Lets the reader page finish loading and returns the data of the openBook call it makes. */
    private static JSONObject openBook(ReaderEpubActivity reader) throws Exception {
        WebView webView = (WebView) reader.findViewById(R.id.reader_ctrl);
        // Waits for the reader to load reader.html, then reports the page finished by hand, which
        // makes the reader issue openBook.
        String page = "file:///android_asset/readium-shared-js/reader.html";
        AppHost.waitFor(() -> page.equals(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        String call = shadowOf(webView).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:openBook("));
        // Strips "javascript:openBook(" and the closing ")" to leave the JSON argument.
        return new JSONObject(call.substring("javascript:openBook(".length(), call.length() - 1));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the latest alert dialog's message, or null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void tap(View view) {
        // A down and up at x 50 make a tap. Idling 500 ms lets the gesture detector's double-tap
        // timeout pass, so the tap is confirmed as single.
        touch(view, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger down at the first x, moving through the others, 10 ms apart. */
    private static void touch(View view, float... xs) {
        // Every event shares the down time start, and its event time is start + 10·i. For xs 300,
        // 200, 100 this gives DOWN at 300 (t=0), MOVE at 200 (t=10) and UP at 100 (t=20), all at y
        // 50. A single x sends only a DOWN.
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, action, xs[i], 50, 0));
        }
    }

    private static String get(String url) throws Exception {
        // The "\\A" delimiter reads the whole body as one token; an empty body makes next() throw.
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }

    private File pdf(String password) throws Exception {
        File file = new File(app.getFilesDir(), password + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (password != null) {
                // The owner password is "owner-" plus the user password, with default permissions.
                doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    /** The sample EPUB; with a key, its chapter encrypted and listed in META-INF/encryption.xml. */
    private File epub(byte[] key) throws Exception {
        File file = new File(app.getFilesDir(), (key == null ? "plain" : "protected") + ".epub");
        Cipher aes = Cipher.getInstance("AES");
        try (ZipFile sample = new ZipFile(new File(AppHost.SAMPLE_DATA, "files/stories-by-the-sea.epub"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Copies each sample entry under a new ZipEntry of the same name, so the sample's size
            // and CRC are not carried over to data that may have changed.
            for (ZipEntry entry : java.util.Collections.list(sample.entries())) {
                byte[] data = sample.getInputStream(entry).readAllBytes();
                // Only chapter1.xhtml is encrypted, with the given key.
                if (key != null && entry.getName().equals("OEBPS/chapter1.xhtml")) {
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                    data = aes.doFinal(data);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
            // encryption.xml lists the encrypted chapter's path.
            if (key != null) {
                out.putNextEntry(new ZipEntry("META-INF/encryption.xml"));
                out.write("<encryption><encrypted-data>OEBPS/chapter1.xhtml</encrypted-data></encryption>".getBytes());
            }
        }
        return file;
    }
}
