/*
 * Replacement for the Readium launcher model (org.readium.sdk.android.launcher.model), written for
 * this project from its callers. It is not the Readium SDK.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display settings handed to the reader page when a book opens.
 */
public class ViewerSettings {
    public enum SyntheticSpreadMode { AUTO }

    public enum ScrollMode { AUTO }

    private final SyntheticSpreadMode syntheticSpreadMode;
    private final ScrollMode scrollMode;
    private final int fontSize;
    private final int columnGap;

    /**
     * @param fontSize  text size in percent of the book's own size
     * @param columnGap gap between columns in pixels
     */
    public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode,
                          int fontSize, int columnGap) {
        this.syntheticSpreadMode = syntheticSpreadMode;
        this.scrollMode = scrollMode;
        this.fontSize = fontSize;
        this.columnGap = columnGap;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("syntheticSpread", syntheticSpreadMode.name().toLowerCase())
                .put("scroll", scrollMode.name().toLowerCase())
                .put("fontSize", fontSize)
                .put("columnGap", columnGap);
    }
}
