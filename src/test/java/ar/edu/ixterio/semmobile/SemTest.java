/*
 * A base for the Robolectric tests. Before each test, a SemServer is started on a free port with
 * DATOS, and the preferences get the user and a municipality whose URL is that server. After each
 * test the server is stopped. Helpers open screens, pump the main looper until a condition holds,
 * and read views. Tests can also call the server as the app would, through llamar and extra, or
 * replay a gateway notice with notificar. Each call is a JSON POST to url() plus a task name.
 */
package ar.edu.ixterio.semmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.Usuario;
import semserver.SemServer;

/** Starts the SEM server replacement with the tests' data and stores the session the login would. */
public abstract class SemTest {

    /**
     * Test data: one user with personalData, plate AB123CD with fines 17 (150000) and 18 (87550)
     * in cents, plate AA000AA with none, Decidir settings with relative paths, payment methods 1
     * and 15, and two provinces.
     */
    protected static final String DATOS = "{\"usuarios\":[{\"nombreUsuario\":\"ana\",\"token\":\"t1\","
            + "\"personalData\":{\"surname\":\"Ruiz\",\"name\":\"Ana\",\"street\":\"Calle 7 100\",\"city\":\"La Plata\","
            + "\"postalCode\":\"1900\",\"cellphoneNumber\":\"221555\",\"email\":\"ana@example.com\",\"stateCode\":\"B\"}}],"
            + "\"patentes\":[{\"matricula\":\"AB123CD\",\"infracciones\":["
            + "{\"id\":17,\"tipoMulta\":\"Sin crédito\",\"fecha\":\"12/03/2024\",\"monto\":150000},"
            + "{\"id\":18,\"tipoMulta\":\"Exceso de tiempo\",\"fecha\":\"02/04/2024\",\"monto\":87550}]},"
            + "{\"matricula\":\"AA000AA\",\"infracciones\":[]}],"
            + "\"decidir\":{\"postUrl\":\"/decidir\",\"nroComercio\":\"123\",\"cuota\":\"1\",\"urlDinamica\":\"/notificacion\"},"
            + "\"metodosPago\":[{\"code\":1,\"name\":\"VISA\"},{\"code\":15,\"name\":\"MASTERCARD\"}],"
            + "\"provincias\":[{\"code\":\"B\",\"name\":\"Buenos Aires\"},{\"code\":\"S\",\"name\":\"Santa Fe\"}]}";

    /**
     * Comma-separated payment methods, all five enabled; it is the default session.
     */
    protected static final String TODOS = "mercadopago,decidir,todopago,pim,ecopago";

    protected SemServer server;

    protected SharedPreference preference;

    @Before
    public void iniciarServidor() throws Exception {
        // Port 0 gives a free port, which url() then reads.
        server = SemServer.start(0, DATOS);
        // Preferences are those of the Robolectric application, the same store the screens read.
        preference = new SharedPreference(RuntimeEnvironment.getApplication());
        sesion(TODOS);
    }

    @After
    public void detenerServidor() {
        // A test may already have stopped the server and set it to null.
        if (server != null) {
            server.stop();
        }
    }

    protected String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Stores user "ana" and a municipality with the given methods pointing at the server. */
    protected void sesion(String metodos) {
        preference.guardarUsuario(new Usuario("ana", "t1"));
        preference.guardarMunicipio(new Municipio("La Plata", url(), metodos, "DNI", "clave"));
    }

    protected <T extends Activity> ActivityController<T> abrir(Class<T> clase, Intent intent) {
        // setup() takes the activity through create, start and resume, so the first tasks start
        // before this returns.
        return Robolectric.buildActivity(clase, intent).setup();
    }

    protected <T extends Activity> T iniciar(Class<T> clase) {
        return abrir(clase, new Intent(RuntimeEnvironment.getApplication(), clase)).get();
    }

    /** The intent that MediosDePagoActivity gives a payment screen for fine 17. */
    protected static Intent pagoDeMulta(Class<?> clase) {
        // "1.500,00" is fine 17's 150000 cents in doubleToString's format.
        return new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("acta", "Sin crédito - 17")
                .putExtra("monto", "1.500,00").putExtra("fineId", 17L);
    }

    /** Lets the main looper run until the condition holds (the server's answer arrived). */
    protected static void esperar(BooleanSupplier condicion) {
        // Up to 500 rounds with 10 ms sleeps, about five seconds plus idle time. idle() runs what
        // background threads posted to the main looper, which is how answers reach the screen.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible.
        return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
    }

    protected static String texto(Activity activity, int id) {
        // Throws ClassCastException if the view isn't a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a view. */
    protected static void clic(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Plays a gateway's notice: POST /notificacion {id, estado}. */
    protected void notificar(Object id, String estado) {
        // The id is quoted as a JSON string whatever its type.
        enviar("notificacion", "{\"id\":\"" + id + "\",\"estado\":\"" + estado + "\"}");
    }

    /** Calls the server in the app's place, as ana, with the given fields; answers the whole reply. */
    protected JsonObject llamar(String tarea, String campos) {
        // campos is JSON members without braces, added after the usuario member; an empty string
        // sends only the user.
        return JsonParser.parseString(enviar(tarea, "{\"usuario\":{\"nombreUsuario\":\"ana\",\"token\":\"t1\"}"
                + (campos.isEmpty() ? "" : "," + campos) + "}")).getAsJsonObject();
    }

    /** The extra of that call's reply, null when it has none. */
    protected JsonObject extra(String tarea, String campos) {
        JsonElement extra = llamar(tarea, campos).get("extra");
        // Callers chaining get() on a null result fail with NullPointerException.
        return extra != null && extra.isJsonObject() ? extra.getAsJsonObject() : null;
    }

    private String enviar(String ruta, String cuerpo) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + "/" + ruta).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(cuerpo.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails the test, naming the task and the status.
            if (c.getResponseCode() != 200) {
                throw new AssertionError(ruta + " refused: " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // I/O failures become AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
