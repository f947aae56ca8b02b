/*
 * Shows an EPUB book in a WebView that runs the Readium JavaScript reader, with the book's files
 * served through a local HTTP server. onCreate builds the server, the viewer settings, the script
 * bridge and the WebView callbacks. loadReader then opens the zip, reads the book, points the
 * package's root URLs at the server and starts it, and onReaderReady loads the reader page. Once
 * that page has loaded, Readium is asked to open the book at the cover page, and it reports back
 * through EpubInterface. loadReader relies on the server made in onCreate.
 */
package za.co.lannelor.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.util.IOUtil;

import org.json.JSONException;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;

import za.co.lannelor.R;
import za.co.lannelor.epub.server.EpubFileServer;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.epub.util.EncryptedEpubReader;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;

public class ReaderEpubActivity extends ReaderActivity {

    private static final String TAG = LogUtils.makeLogTag(ReaderEpubActivity.class);
    private static final String EPUB_DEFAULT_ENCODING = "UTF-8";

    private static final String ASSET_PREFIX = "file:///android_asset/readium-shared-js/";
    /**
     * Reader page bundled in the app assets; onPageFinished compares each loaded URL against this
     * exact string to tell when it is ready.
     */
    private static final String READER_SKELETON = ASSET_PREFIX + "reader.html";

    /**
     * Optional because the binder looks this view up with findOptionalView; every use checks it
     * for null.
     */
    @Nullable
    @Bind(R.id.book_progressbar)
    ProgressBar bookProgressBar;
    @Bind(R.id.reader_ctrl)
    EpubWebView epubWebView;

    private static final String OPEN_PAGE_REQUEST_DATA = "openPageRequestData";
    /**
     * Where Readium opens the book; set to the cover page in loadReader and sent with openBook
     * once the reader page has loaded.
     */
    private OpenPageRequest openPageRequestData;
    private EpubFileServer server;
    private ReadiumJSApi readiumJSApi;
    private ViewerSettings viewerSettings;
    /**
     * Book description handed to Readium; its root URLs point at the local server, so Readium
     * fetches its files through fileResolver.
     */
    private za.co.lannelor.epub.readium.model.Package mPackage;
    /**
     * Media overlay flags written from JavaScript callbacks and read by onCreateOptionsMenu to
     * choose which playback items to show.
     */
    private boolean isMoAvailable;
    private boolean isMoPlaying;
    /**
     * Kept open after loadReader because the book is read lazily and fileResolver also reads raw
     * entries from it; closed in unloadReader.
     */
    private ZipFile bookFile;
    private Book book;

    /* Used to handle text selection actions in action mode */
    private ActionMode mActionMode = null;

    /**
     * Maps each HTTP request to a file of the book. The leading slash is dropped from the URI
     * path, so /OEBPS/ch1.xhtml is looked up as OEBPS/ch1.xhtml. Files known to the book's
     * resources are served with their own media type and size; any other zip entry that is not a
     * directory is served with a MIME type taken from its extension. Returns null when neither
     * matches or opening a stream fails.
     */
    private EpubFileServer.EpubFileResolver fileResolver = new EpubFileServer.EpubFileResolver() {
        @Override
        public EpubFileServer.EpubFileDescriptor handle(NanoHTTPD.IHTTPSession session) {
            Uri uri = Uri.parse(session.getUri());

            StringBuilder builder = new StringBuilder(uri.getPath());
            builder.deleteCharAt(0);

            String path = builder.toString();
            Resource resource = book.getResources().getByHref(path);

            try {
                if (resource != null) {
                    Log.d(TAG, "EpubFileResolver [resource=" + resource.toString() + "]");
                    return new EpubFileServer.EpubFileDescriptor(
                            resource.getInputStream(), resource.getHref(),
                            resource.getMediaType().toString(), resource.getSize());
                } else {
                    Log.v(TAG, "EpubFileResolver [uri=" + uri.toString() + "]");
                    ZipEntry entry = bookFile.getEntry(path);
                    if (entry != null && !entry.isDirectory()) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // An extension MimeTypeMap does not know gives a null MIME type.
                        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
                        return new EpubFileServer.EpubFileDescriptor(
                                bookFile.getInputStream(entry), path, mime.getMimeTypeFromExtension(ext), entry.getSize());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not create epub file descriptor.", e);
            }

            return null;
        }
    };

    /**
     * Reads the whole file into memory, decodes it as UTF-8 and re-encodes the text with the
     * platform default charset, returning a new stream over those bytes. On an IOException it
     * returns the original stream instead.
     */
    private EpubFileServer.EpubHtmlPreprocessor preProcessor = new EpubFileServer.EpubHtmlPreprocessor() {
        @Override
        public InputStream handle(EpubFileServer.EpubFileDescriptor fileDescriptor, String rootURL) {
            InputStream inputStream = fileDescriptor.getInputStream();
            try {
                String content = new String(IOUtil.toByteArray(inputStream), Charset.forName(EPUB_DEFAULT_ENCODING));

                return new ByteArrayInputStream(content.getBytes());
            } catch (IOException e) {
                Log.e(TAG, "Cannot convert inputStream into string", e);
            }

            return inputStream;
        }
    };

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_epub);
        ButterKnife.bind(this);

        prepareToOpen();
        // The loading view covers the screen until the reader page has loaded; onPageFinished
        // swaps the two.
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);

        server = new EpubFileServer(this, fileResolver, preProcessor);

        // Spread and scroll modes are left to Readium; these settings are sent with openBook.
        viewerSettings = new ViewerSettings(
                ViewerSettings.SyntheticSpreadMode.AUTO,
                ViewerSettings.ScrollMode.AUTO,
                100, 20);

        // Each Readium command is delivered by loading its script string into the WebView as a
        // URL.
        this.readiumJSApi = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
            @Override
            public void loadJS(String js) {
                epubWebView.loadUrl(js);
            }
        });

        epubWebView.setupDefaults();
        epubWebView.addJavascriptInterface(new EpubInterface(), "LauncherUI");
        epubWebView.setWebChromeClient(new EpubChromeClient());
        epubWebView.setWebViewClient(new EpubWebViewClient() {
            // Makes sure the book is opened only once, even if the reader page finishes loading
            // again.
            private boolean skeletonPageLoaded = false;

            @Override
            public void onPageFinished(final WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);

                if (!skeletonPageLoaded && url.equals(READER_SKELETON)) {
                    skeletonPageLoaded = true;
                    Log.d(TAG, "openPageRequestData: " + openPageRequestData.toJSON().toString());
                    // Main content becomes visible at once, but the loading view is hidden only
                    // 500 ms later.
                    mainContent.setVisibility(View.VISIBLE);
                    final Handler handler = new Handler();
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    loadingContent.setVisibility(View.GONE);
                                }
                            },
                            500);
                    // Relies on loadReader having set mPackage and openPageRequestData before the
                    // reader page finished loading.
                    readiumJSApi.openBook(mPackage, viewerSettings, openPageRequestData);
                }
            }
        });

        // Directions are mirrored: a right swipe turns to the left page and a left swipe to the
        // right page. Returning true marks the gesture as consumed.
        epubWebView.setGestureListener(new EpubWebView.EpubGestureListener() {
            @Override
            public boolean onSwipeRight() {
                ReaderEpubActivity.this.openPageLeft();
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                ReaderEpubActivity.this.openPageRight();
                return true;
            }
        });
    }

    @Override
    public void loadReader() throws Exception {
        super.loadReader();
        EpubReader reader;
        // Encrypted books are read through a reader built with a cipher derived from the licence
        // key; other books use the plain epublib reader.
        if (libraryItem.isEncrypted()) {
            reader = new EncryptedEpubReader(LicenceKeyUtil.getLicenceKeyCipher(licenceKey));
        } else {
            reader = new EpubReader();
        }
        bookFile = new ZipFile(file);
        // Read lazily from the open zip, so resources load when they are requested and bookFile
        // must stay open while the book is shown.
        book = reader.readEpubLazy(bookFile, EPUB_DEFAULT_ENCODING);
        mPackage = new za.co.lannelor.epub.readium.model.Package(book);
        // Root URLs point at the local server's base URI, so every file Readium asks for passes
        // through fileResolver.
        mPackage.setRootUrls(server.getBaseUri(), "/");

        Resource coverPage = book.getCoverPage();
        openPageRequestData = OpenPageRequest.fromIdref(coverPage.getId());

        server.start();
    }

    @Override
    public void unloadReader() throws Exception {
        super.unloadReader();
        if (server != null) {
            server.stop();
        }
        if (bookFile != null) {
            bookFile.close();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onDestroy() {
        super.onDestroy();
        if (epubWebView != null) {
            // Detached before being destroyed, so no view hierarchy still holds the destroyed
            // WebView.
            ViewGroup parent = (ViewGroup) epubWebView.getParent();
            if (parent != null) parent.removeView(epubWebView);

            epubWebView.clearCache(true);
            epubWebView.clearHistory();
            epubWebView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (epubWebView != null) {
            epubWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (epubWebView != null) {
            epubWebView.onResume();
        }
    }

    @Override
    public void onReaderReady() {
        // Loading the reader page leads to onPageFinished, which opens the book.
        epubWebView.loadUrl(READER_SKELETON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.mo_previous:
                readiumJSApi.previousMediaOverlay();
                break;
            // Play and pause both toggle. Which item is shown follows isMoPlaying, as reported
            // through onMediaOverlayStatusChanged.
            case R.id.mo_play:
                readiumJSApi.toggleMediaOverlay();
                break;
            case R.id.mo_pause:
                readiumJSApi.toggleMediaOverlay();
                break;
            case R.id.mo_next:
                readiumJSApi.nextMediaOverlay();
                break;
            case R.id.add_bookmark:
                Log.d(TAG, "Add a bookmark");
                readiumJSApi.bookmarkCurrentPage();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.epub_web_view, menu);
        MenuItem previous = menu.findItem(R.id.mo_previous);
        MenuItem next = menu.findItem(R.id.mo_next);
        MenuItem play = menu.findItem(R.id.mo_play);
        MenuItem pause = menu.findItem(R.id.mo_pause);

        // Previous and next show only when a media overlay exists. Play and pause then show
        // whichever fits the current state; otherwise they keep the visibility set in the menu
        // resource.
        previous.setVisible(isMoAvailable);
        next.setVisible(isMoAvailable);
        if (isMoAvailable) {
            play.setVisible(!isMoPlaying);
            pause.setVisible(isMoPlaying);
        }

        return true;
    }

    public void openPageLeft() {
        readiumJSApi.openPageLeft();
    }

    public void openPageRight() {
        readiumJSApi.openPageRight();
    }

    /**
     * Handle the creation of Action mode. This implementation replaces the default menu, but can
     * still populate with content on creation.
     * @param mode The action mode that as started.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Only a mode started while none is tracked has its menu replaced with the reading
        // selection menu. mActionMode is cleared in onActionModeFinished, so the next selection is
        // handled again.
        if (mActionMode == null) {
            mActionMode = mode;
            Menu menu = mode.getMenu();
            menu.clear();

            // now populate it with content
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.reading_selection, menu);
        }
        super.onActionModeStarted(mode);
    }

    /**
     * Handles a click on a Contextual menu item.
     * @param item Contextual menu item that was clicked.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        // Every item, whatever its id, just finishes the tracked action mode.
        switch (item.getItemId()) {
            default:
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                break;
        }
    }

    /**
     * Destroys action mode.
     * @param mode The current action mode.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActionModeFinished(ActionMode mode) {
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * The WebView's JavaScript calls these methods on a thread other than the UI thread, so view
     * and menu work is posted with runOnUiThread.
     */
    public class EpubInterface {
        @JavascriptInterface
        public void onPaginationChanged(String currentPagesInfo) {
            Log.d(TAG, "onPaginationChanged: " + currentPagesInfo);
            try {
                final PaginationInfo paginationInfo = PaginationInfo.fromJson(currentPagesInfo);

                final List<Page> openPages = paginationInfo.getOpenPages();
                // Nothing is updated when no page is open.
                if (openPages.isEmpty()) {
                    return;
                }

                final Page page = openPages.get(0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int spineItemIndex = page.getSpineItemIndex();
                        int lastSpineItemIndex = paginationInfo.getSpineItemCount() - 1;
                        // Progress is the first open page's spine index as a percentage of the
                        // last index. For example, index 3 of 7 items gives 3 * 100 / 6 = 50. With
                        // a single item the division is 0 / 0.0, which is NaN, and Math.round
                        // turns NaN into 0.
                        int progress = (int) Math.round((spineItemIndex * 100.0) / lastSpineItemIndex);

                        if (bookProgressBar != null) {
                            bookProgressBar.setProgress(progress);
                            bookProgressBar.setMax(100);
                        }

                        // Pinch zoom is turned on only for fixed-layout books, whose
                        // rendition:layout is pre-paginated; the on-screen zoom buttons stay
                        // hidden either way.
                        boolean isFixedLayout = "pre-paginated".equals(book.getMetadata().getOtherProperties().get(new javax.xml.namespace.QName("rendition:layout")));
                        WebSettings settings = epubWebView.getSettings();
                        settings.setBuiltInZoomControls(isFixedLayout);
                        settings.setDisplayZoomControls(false);
                    }
                });

            } catch (JSONException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        @JavascriptInterface
        public void onSettingsApplied() {
            Log.d(TAG, "onSettingsApplied");
        }

        @JavascriptInterface
        public void onReaderInitialized() {
            Log.d(TAG, "onReaderInitialized");
        }

        @JavascriptInterface
        public void onContentLoaded() {
            Log.d(TAG, "onContentLoaded");
        }

        @JavascriptInterface
        public void onPageLoaded() {
            Log.d(TAG, "onPageLoaded");
        }

        @JavascriptInterface
        public void onIsMediaOverlayAvailable(String available) {
            Log.d(TAG, "onIsMediaOverlayAvailable:" + available);
            // Only the exact string true shows the media overlay items; the menu is then rebuilt
            // on the UI thread.
            isMoAvailable = available.equals("true");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReaderEpubActivity.this.invalidateOptionsMenu();
                }
            });
        }

        @JavascriptInterface
        public void onMediaOverlayStatusChanged(String status) {
            Log.d(TAG, "onMediaOverlayStatusChanged:" + status);
            // A status without an isPlaying key leaves the last state. Otherwise playback counts
            // as on only when the text contains "isPlaying":true with no space, as in
            // {"isPlaying":true}.
            if (status.contains("isPlaying")) {
                isMoPlaying = status.contains("\"isPlaying\":true");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReaderEpubActivity.this.invalidateOptionsMenu();
                }
            });
        }

        @JavascriptInterface
        public void getBookmarkData(String bookmarkData) {
            Log.d(TAG, "getBookmarkData:" + bookmarkData);
        }
    }
}
