package za.co.lannelor.epub.ui.widget;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client for the reader page. Every link opens inside the reader's own WebView, and the
 * reader activity overrides onPageFinished to open the book.
 */
public class EpubWebViewClient extends WebViewClient {

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
