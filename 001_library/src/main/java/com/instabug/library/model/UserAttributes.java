/*
 * Holds attribute pairs and turns them into one JSON object string.
 */
package com.instabug.library.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The user attributes, sent as one JSON object of key to value.
 */
public class UserAttributes {

    private HashMap<String, String> attributes = new HashMap<>();

    public UserAttributes setAttributes(HashMap<String, String> attributes) {
        // Keeps the caller's map itself, so later changes to it appear in toJson; returns this for
        // chaining.
        this.attributes = attributes;
        return this;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // HashMap order is unspecified, so key order in the output varies between calls.
        for (java.util.Map.Entry<String, String> attribute : attributes.entrySet()) {
            json.put(attribute.getKey(), attribute.getValue());
        }
        return json.toString();
    }
}
