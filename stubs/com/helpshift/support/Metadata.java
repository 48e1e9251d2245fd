/*
 * Stand-in for Helpshift's Metadata: the custom fields and tags sent with a conversation, as they
 * were when it was made.
 */
package com.helpshift.support;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class Metadata {
    private final Map<String, Object> metadata;
    private final String[] tags;

    public Metadata(Map<String, Object> metadata, String[] tags) {
        this.metadata = new TreeMap<>(metadata);
        this.tags = tags.clone();
    }

    @Override
    public String toString() {
        return metadata + " tags " + Arrays.toString(tags);
    }
}
