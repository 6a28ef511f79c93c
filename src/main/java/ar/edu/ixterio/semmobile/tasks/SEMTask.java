/*
 * Runs one POST to the SEM server off the main thread and turns every outcome into a ResponseWS.
 * The URL is the urlSem entry, taken out of a private copy of the parameters, plus "/" and the
 * task's name, and the body is the remaining parameters as JSON. Failures become the local codes.
 * The UI-thread hooks look up the fragment's current activity as TaskCallbacks on each call and
 * skip it when there is none. Codes 92 and 152 have their extras stored in preferences before the
 * screen hears of the result.
 */
package ar.edu.ixterio.semmobile.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import ar.edu.ixterio.semmobile.util.JsonUtils;

/**
 * Una llamada al servidor SEM en segundo plano: POST {urlSem}/{tarea} con los parámetros en JSON
 * (sin urlSem). Informa a la actividad que hospeda el fragment que la lanzó, la que esté en ese
 * momento, así la respuesta llega aunque la pantalla se haya recreado. Los códigos -1 (sin
 * conexión), -2 (sin respuesta a tiempo) y 7 (respuesta inválida) los arma el cliente.
 */
public class SEMTask extends AsyncTask<Void, Integer, ResponseWS> {

    /**
     * Milliseconds allowed to open the connection; running out is reported as -2, the same as a
     * slow read.
     */
    private static final int TIEMPO_CONEXION = 15000;

    /**
     * Milliseconds allowed to wait for data once connected.
     */
    private static final int TIEMPO_LECTURA = 30000;

    private static final String RESPUESTA_INVALIDA = "El servidor no respondió correctamente";

    /**
     * Kept instead of the activity, so each callback reaches whichever activity hosts the fragment
     * at that moment.
     */
    private final Fragment fragment;

    /**
     * Taken once at construction so guardar can write preferences even if the fragment has no
     * activity when the result arrives; this is why the constructor needs an attached fragment.
     */
    private final Context context;

    private final Task task;

    /**
     * Holds every parameter for the call, including urlSem until doInBackground removes it.
     */
    private final Map<String, Object> params;

    /**
     * True from construction until onPostExecute or onCancelled runs, and never set back.
     */
    private boolean running = true;

    public SEMTask(Fragment fragment, Task task, Map<String, Object> params) {
        this.fragment = fragment;
        this.context = fragment.getActivity().getApplicationContext();
        this.task = task;
        // Copied so that removing urlSem in doInBackground leaves the caller's map untouched.
        this.params = new HashMap<>(params);
    }

    public boolean isRunning() {
        return running;
    }

    public Task getTask() {
        return task;
    }

    private TaskCallbacks callbacks() {
        // getActivity is read again on each use and returns null while the fragment is detached,
        // which is why every caller checks for null.
        return (TaskCallbacks) fragment.getActivity();
    }

    @Override
    protected void onPreExecute() {
        TaskCallbacks callbacks = callbacks();
        if (callbacks != null) {
            callbacks.onPreExecute();
        }
    }

    @Override
    protected ResponseWS doInBackground(Void... ignored) {
        String urlSem = (String) params.remove("urlSem");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlSem + "/" + task.name()).openConnection();
            connection.setConnectTimeout(TIEMPO_CONEXION);
            connection.setReadTimeout(TIEMPO_LECTURA);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written in full and the stream closed before getResponseCode, which
                // is the call that sends the request and waits for the reply.
                out.write(JsonUtils.gson().toJson(params).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 is reported as an invalid reply (7) without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ResponseWS(7, RESPUESTA_INVALIDA);
            }
            ResponseWS response;
            try (InputStream in = connection.getInputStream()) {
                response = JsonUtils.gson().fromJson(leer(in), ResponseWS.class);
            }
            // Gson gives null for an empty body, so an empty 200 reply also becomes code 7.
            return response != null ? response : new ResponseWS(7, RESPUESTA_INVALIDA);
        } catch (JsonParseException | IllegalStateException e) {
            return new ResponseWS(7, RESPUESTA_INVALIDA);
        } catch (SocketTimeoutException e) {
            return new ResponseWS(-2, "El servidor no respondió a tiempo");
        } catch (IOException e) {
            return new ResponseWS(-1, "No se pudo conectar con el servidor");
        }
    }

    /**
     * Collects the bytes in 4096-byte chunks and decodes them as UTF-8 only at the end, so a
     * character split between two reads is not broken.
     */
    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    protected void onPostExecute(ResponseWS response) {
        // Cleared before the callback, so a screen that checks isRunning from its onPostExecute
        // sees the call as finished.
        running = false;
        // Runs before the callback, so a screen reading preferences in its handler finds the new
        // values; response is not null here because each return in doInBackground builds one.
        guardar(response);
        TaskCallbacks callbacks = callbacks();
        if (callbacks != null) {
            callbacks.onPostExecute(response);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled call saves nothing; only the flag and the callback change.
        running = false;
        TaskCallbacks callbacks = callbacks();
        if (callbacks != null) {
            callbacks.onCancelled();
        }
    }

    /** Guarda lo que las pantallas leen de preferencias justo después de estas respuestas. */
    private void guardar(ResponseWS response) {
        ResponseWS.Extra extra = response.getExtra();
        if (extra == null) {
            return;
        }
        SharedPreference preference = new SharedPreference(context);
        // Code 92 stores the Decidir data and the payment methods, and code 152 stores the
        // provinces; any other code with an extra stores nothing.
        if (response.getErrorCode() == 92) {
            preference.guardarDecidir(extra.getDecidir());
            preference.guardarMetodoPagos(extra.getMetodosPago());
        } else if (response.getErrorCode() == 152) {
            preference.guardarProvincias(extra.getProvincias());
        }
    }
}
