package ar.edu.ixterio.semmobile.util;

import com.google.gson.Gson;

/**
 * Conversión a y desde JSON de respuestas, parámetros y lo que se guarda en preferencias.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
