/*
 * Replacement for the Readium launcher model (org.readium.sdk.android.launcher.model), written for
 * this project from its callers. It is not the Readium SDK.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.epub.readium.model.Package;

/**
 * Builds the JavaScript calls for the reader page (assets/readium-shared-js/reader.html) and hands
 * each one, as a "javascript:" URL, to the loader.
 */
public class ReadiumJSApi {

    public interface JSLoader {
        void loadJS(String js);
    }

    private final JSLoader jsLoader;

    public ReadiumJSApi(JSLoader jsLoader) {
        this.jsLoader = jsLoader;
    }

    public void openBook(Package pckg, ViewerSettings viewerSettings,
                         OpenPageRequest openPageRequest) {
        try {
            JSONObject data = new JSONObject()
                    .put("package", pckg.toJSON())
                    .put("settings", viewerSettings.toJSON())
                    .put("openPageRequest", openPageRequest.toJSON());
            call("openBook(" + data + ")");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot describe the book for the reader page", e);
        }
    }

    public void openPageLeft() {
        call("openPageLeft()");
    }

    public void openPageRight() {
        call("openPageRight()");
    }

    public void bookmarkCurrentPage() {
        call("bookmarkCurrentPage()");
    }

    public void toggleMediaOverlay() {
        call("toggleMediaOverlay()");
    }

    public void nextMediaOverlay() {
        call("nextMediaOverlay()");
    }

    public void previousMediaOverlay() {
        call("previousMediaOverlay()");
    }

    private void call(String js) {
        jsLoader.loadJS("javascript:" + js);
    }
}
