/*
 * Converts a string-keyed map into an org.json JSONObject through the JSONObject map constructor,
 * and keeps no state.
 */
package com.instabug.library.util;

import org.json.JSONObject;

import java.util.Map;

public final class ObjectMapper {

    private ObjectMapper() {
    }

    public static JSONObject toJson(Map<String, ?> map) {
        return new JSONObject(map);
    }
}
