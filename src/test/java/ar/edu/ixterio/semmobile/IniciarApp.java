/*
 * Starts the SemServer with the shipped data, stores a user and a La Plata municipio that points
 * at it, and builds the payment-method screen. It then lets that screen's first task finish and
 * prints the title and every shown text. The server is stopped in finally, whatever happens.
 */
package ar.edu.ixterio.semmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ar.edu.ixterio.semmobile.activity.MediosDePagoActivity;
import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.Usuario;
import semserver.SemServer;

/**
 * The app's start (README): the SEM server replacement with the shipped data, the session that
 * the login would have stored, and the launcher screen under Robolectric; prints what it shows.
 * The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        // Started with port 0; the port actually in use is read back with getPort to build the
        // municipio's URL.
        SemServer server = SemServer.start(0, new String(Files.readAllBytes(Paths.get("stubs/semserver/datos.json")), "UTF-8"));
        try {
            SharedPreference preference = new SharedPreference(RuntimeEnvironment.getApplication());
            preference.guardarUsuario(new Usuario("juan.perez", "tk-juan-0001"));
            preference.guardarMunicipio(new Municipio("La Plata", "http://127.0.0.1:" + server.getPort(),
                    "mercadopago,decidir,todopago,pim,ecopago", "DNI", "clave-publica"));
            Activity activity = Robolectric.buildActivity(MediosDePagoActivity.class).setup().get();
            SEMFragmentTask tarea = (SEMFragmentTask) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("pagos_fragment");
            // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds,
            // until the pagos_fragment task exists and has finished.
            for (int i = 0; i < 500 && (tarea.getmTask() == null || tarea.isRunning()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("Pantalla: " + activity.getTitle());
            imprimir(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void imprimir(View view) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button is a TextView, so buttons are printed here too, with a prefix.
            System.out.println((view instanceof android.widget.Button ? "Botón: " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
