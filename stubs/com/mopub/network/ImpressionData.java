/*
 * Stand-in for the MoPub SDK's impression-level revenue data of a shown ad: the SDK builds it from
 * the impression's JSON. Only the members the app calls.
 */
package com.mopub.network;

import org.json.JSONObject;

public class ImpressionData {
    private final JSONObject json;

    ImpressionData(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJsonRepresentation() {
        return json;
    }
}
