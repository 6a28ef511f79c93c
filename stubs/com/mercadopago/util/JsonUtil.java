/*
 * Stand-in for the MercadoPago SDK (not served by any registry): its JSON helper, handing on to
 * Gson.
 */
package com.mercadopago.util;

import com.google.gson.Gson;

public class JsonUtil {

    private static final JsonUtil INSTANCE = new JsonUtil();

    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
