/*
 * Replacement for the Readium launcher model (org.readium.sdk.android.launcher.model), written for
 * this project from its callers. It is not the Readium SDK.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reader page should open the book: a spine item, named by its manifest id.
 */
public class OpenPageRequest {
    private final String idref;

    private OpenPageRequest(String idref) {
        this.idref = idref;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("idref", idref);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
