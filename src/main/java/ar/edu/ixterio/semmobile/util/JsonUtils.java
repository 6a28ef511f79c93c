package ar.edu.ixterio.semmobile.util;

import com.google.gson.Gson;
import com.google.gson.e;

/**
 * Conversión a y desde JSON de respuestas, parámetros y lo que se guarda en preferencias.
 */
public final class JsonUtils {

    /** Para las listas, que necesitan su tipo genérico. */
    public static final Gson GSON = new Gson();

    private static final e GSON_APP = new e();

    private JsonUtils() {
    }

    public static e gson() {
        return GSON_APP;
    }
}
