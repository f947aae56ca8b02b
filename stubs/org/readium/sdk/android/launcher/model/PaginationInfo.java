/*
 * Replacement for the Readium launcher model (org.readium.sdk.android.launcher.model), written for
 * this project from its callers. It is not the Readium SDK.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader page's report after a page change:
 * {"spineItemCount": n, "openPages": [{"spineItemIndex": i}, ...]}.
 */
public class PaginationInfo {
    private final int spineItemCount;
    private final List<Page> openPages = new ArrayList<>();

    private PaginationInfo(int spineItemCount) {
        this.spineItemCount = spineItemCount;
    }

    public static PaginationInfo fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        PaginationInfo info = new PaginationInfo(object.optInt("spineItemCount"));
        JSONArray pages = object.optJSONArray("openPages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            info.openPages.add(new Page(pages.getJSONObject(i)));
        }
        return info;
    }

    public List<Page> getOpenPages() {
        return openPages;
    }

    public int getSpineItemCount() {
        return spineItemCount;
    }
}
