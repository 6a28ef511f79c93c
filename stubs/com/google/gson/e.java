/*
 * Stand-in for the shrunk face of Gson that the app's JsonUtils hands out; it hands on to Gson.
 */
package com.google.gson;

public class e {

    private final Gson gson = new Gson();

    /** Writes an object as JSON. */
    public String a(Object object) {
        return gson.toJson(object);
    }

    /** Reads JSON back as an object of the given class. */
    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
