/*
 * Replacement for the Readium launcher model (org.readium.sdk.android.launcher.model), written for
 * this project from its callers. It is not the Readium SDK.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONObject;

/**
 * One page open in the reader, as reported by the reader page.
 */
public class Page {
    private final int spineItemIndex;

    Page(JSONObject json) {
        spineItemIndex = json.optInt("spineItemIndex");
    }

    public int getSpineItemIndex() {
        return spineItemIndex;
    }
}
