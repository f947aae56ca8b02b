package za.co.lannelor.epub.ui.widget;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import za.co.lannelor.util.LogUtils;

/**
 * Chrome client for the reader page; it passes the page's console messages to the log.
 */
public class EpubChromeClient extends WebChromeClient {
    private static final String TAG = LogUtils.makeLogTag(EpubChromeClient.class);

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(TAG, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " "
                + consoleMessage.message());
        return true;
    }
}
