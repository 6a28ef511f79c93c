/*
 * A smoke test: every screen listed is built with Robolectric and taken through setup with the
 * fine-17 intent, and the test only checks that each one yields an activity. SemTest's server and
 * stored session back the screens' first calls.
 */
package ar.edu.ixterio.semmobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.edu.ixterio.semmobile.activity.*;
import ar.edu.ixterio.semmobile.model.Decidir;
import ar.edu.ixterio.semmobile.util.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest extends SemTest {

    @Test
    public void cadaPantallaAbre() {
        // 21 screens, including the web and help screens that take no part in a fine payment.
        Class<?>[] clases = {BuscarInfraccionesActivity.class, ComprarCreditoDecidirActivity.class,
                ComprarCreditoMPActivity.class, ComprarCreditoPIMActivity.class, ComprarCreditoTodoPagoActivity.class,
                ComprarCreditoEcopagoActivity.class, EstadoInfraccionDecidirActivity.class,
                EstadoInfraccionEcopagoActivity.class, EstadoInfraccionMPActivity.class,
                EstadoInfraccionPIMActivity.class, EstadoInfraccionTodoPagoActivity.class,
                MediosDePagoActivity.class, PagoInfraccionDecidirActivity.class,
                PagoInfraccionEcopagoActivity.class, PagoInfraccionMPActivity.class,
                PagoInfraccionPIMActivity.class, PagoInfraccionTodoPagoActivity.class,
                DecidirWebActivity.class, EcopagoWebActivity.class, TodoPagoWebActivity.class, AyudaActivity.class};
        // Stores Decidir settings whose postUrl points at the test server, so a screen reading
        // them finds a reachable address.
        preference.guardarDecidir(JsonUtils.gson().fromJson("{\"postUrl\":\"" + url() + "/decidir\"}", Decidir.class));
        for (Class<?> c : clases) {
            // abrir needs a Class of an Activity subtype, so each entry of the untyped array is
            // cast.
            @SuppressWarnings("unchecked")
            Class<Activity> clase = (Class<Activity>) c;
            // The class name is the failure message, so a screen that fails to open is named.
            assertNotNull(c.getSimpleName(), abrir(clase, pagoDeMulta(clase)).get());
        }
    }
}
