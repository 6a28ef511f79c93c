/*
 * Drives each credit-load screen against the SemServer under Robolectric. The tests type an
 * amount, start the load, follow it to the gateway's page or result, notify the server and reopen
 * the screen to see the final state. A typed "150" is checked as "$150,00" on the card and as
 * 15000, the amount in cents, on the server. Other tests cover form validation, responses fed by
 * hand into the screen callbacks, and state kept across a stop and restart. The rest cover the
 * connection-error view, whose retry must repeat the failed call once the server is back on the
 * same port.
 */
package ar.edu.ixterio.semmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;
import com.mercadopago.core.MercadoPagoCheckout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ar.edu.ixterio.semmobile.activity.*;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Province;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import semserver.SemServer;

/** Buying credit with each gateway, and the connection-error view's retry. */
@RunWith(RobolectricTestRunner.class)
public class CargaCreditoTest extends SemTest {

    /**
     * Sets the text directly, without key events, so the screen checks the value only when it
     * reads the field on click.
     */
    private static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    /** Waits until the last-operation card shows that state label. */
    private static void esperarEstado(Activity a, int estado) {
        // Waits for the card to be visible and for its label to match, so a card still showing an
        // earlier state does not pass.
        esperar(() -> visible(a, R.id.cardView) && texto(a, R.id.estadoUltOp).contains(a.getString(estado)));
    }

    /** The activity the screen started, checked to be of that class. */
    private static Intent iniciada(Activity a, Class<?> clase) {
        // Robolectric takes the intent out of its queue, so a second call returns the next started
        // screen.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String cargada(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Clicks the retry button of the connection-error view (android:onClick="reintentar"). */
    private static void reintentar(Activity a) {
        // Clicks every Button that is a direct child of the error view; if there is none, nothing
        // happens and the following wait fails.
        ViewGroup error = a.findViewById(R.id.error_conexion_layout);
        for (int i = 0; i < error.getChildCount(); i++) {
            if (error.getChildAt(i) instanceof Button) {
                error.getChildAt(i).performClick();
            }
        }
    }

    /** A fresh server on the same port (the screens keep the urlSem they read in onCreate). */
    private void reiniciar(int puerto) throws Exception {
        // The old server is stopped first so its port is free for the new one.
        server.stop();
        server = SemServer.start(puerto, DATOS);
    }

    @Test
    public void cargaConMercadoPago() {
        ComprarCreditoMPActivity a = iniciar(ComprarCreditoMPActivity.class);
        esperar(() -> visible(a, R.id.iniciar_button));
        // "150" pesos must become 15000 cents on the server and "$150,00" on the card.
        escribir(a, R.id.monto_edit_text, "150");
        clic(a, R.id.iniciar_button);
        esperarEstado(a, R.string.estado_pending);
        assertTrue(texto(a, R.id.montoUltOp).contains("$150,00"));
        // While a load is pending, the amount form is hidden.
        assertFalse(visible(a, R.id.form_transaccion));

        clic(a, R.id.pago_button);
        // The pay button must launch the checkout for a result with MercadoPago's own request
        // code.
        ShadowActivity.IntentForResult checkout = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MercadoPagoCheckout.CHECKOUT_REQUEST_CODE, checkout.requestCode);
        // An approved payment is returned as if the checkout had finished; this must move the load
        // to paid and bring back the start button.
        shadowOf(a).receiveResult(checkout.intent, MercadoPagoCheckout.PAYMENT_RESULT_CODE,
                new Intent().putExtra("payment", "{\"id\":55,\"status\":\"approved\"}"));
        esperarEstado(a, R.string.estado_payed);
        assertTrue(visible(a, R.id.iniciar_button));
    }

    @Test
    public void cargaConDecidirPagadaYOtraCancelada() throws Exception {
        ComprarCreditoDecidirActivity a = iniciar(ComprarCreditoDecidirActivity.class);
        Spinner tarjetas = a.findViewById(R.id.cmb_metodo_pago);
        // Waits for the form and for two entries in the card spinner, then picks the second entry.
        esperar(() -> visible(a, R.id.iniciar_button) && tarjetas.getCount() == 2);
        tarjetas.setSelection(1);
        escribir(a, R.id.monto_edit_text, "150");
        clic(a, R.id.iniciar_button);
        esperarEstado(a, R.string.estado_pending);
        assertTrue(texto(a, R.id.montoUltOp).contains("$150,00"));

        clic(a, R.id.pago_button);
        Activity web = abrir(DecidirWebActivity.class, iniciada(a, DecidirWebActivity.class)).get();
        // The transaction code returned for this credit charge must be the NROOPERACION that the
        // web form posts.
        String codigo = extra("CONSULTAR_ULTIMA_TRANSACCION", "\"op\":\"DECIDIR_CREDIT_CHARGE\"")
                .get("codigoTransaccion").getAsString();
        String form = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadData().data;
        // The form must post to the test server's /decidir and name its /notificacion for the
        // result, both built on url(); 150 pesos goes as 15000 cents.
        assertTrue(form, form.contains("action=\"" + url() + "/decidir\""));
        assertTrue(form, form.contains("\"NROOPERACION\" value=\"" + codigo + "\""));
        assertTrue(form, form.contains("\"MEDIODEPAGO\" value=\"15\""));
        assertTrue(form, form.contains("\"MONTO\" value=\"15000\""));
        assertTrue(form, form.contains("\"URLDINAMICA\" value=\"" + url() + "/notificacion\""));

        // Marks the charge as paid on the server; a fresh screen must pick up that state on its
        // first query.
        notificar(codigo, "PAYED");
        ComprarCreditoDecidirActivity b = iniciar(ComprarCreditoDecidirActivity.class);
        esperarEstado(b, R.string.estado_payed);

        // The amount comes back in the form; a new load is started and cancelled.
        assertEquals("150", texto(b, R.id.monto_edit_text));
        // Starting again from the paid state creates a new pending load, which the cancel button
        // ends as cancelled by the user.
        clic(b, R.id.iniciar_button);
        esperarEstado(b, R.string.estado_pending);
        clic(b, R.id.cancelar_button);
        esperarEstado(b, R.string.estado_user_cancelled);
        assertTrue(visible(b, R.id.iniciar_button));
    }

    @Test
    public void cargaConTodoPago() throws Exception {
        ComprarCreditoTodoPagoActivity a = iniciar(ComprarCreditoTodoPagoActivity.class);
        Spinner provincias = a.findViewById(R.id.cmb_provincia);
        // Waits for the personal data and the two provinces to be filled in before choosing a
        // province.
        esperar(() -> "Ruiz".equals(texto(a, R.id.apellido_edit_text)) && provincias.getCount() == 2);
        assertEquals("Ana", texto(a, R.id.nombre_edit_text));
        assertEquals("ana@example.com", texto(a, R.id.email_edit_text));
        provincias.setSelection(1);
        escribir(a, R.id.monto_edit_text, "150");
        clic(a, R.id.iniciar_button);
        // The screen finishes itself once the load is created and the payment page has been
        // started.
        esperar(a::isFinishing);

        // The created operation is read back; the page must be the url stored with it, both as the
        // intent extra and as what the WebView loaded.
        JsonObject op = extra("CONSULTAR_ESTADO_TRANSACCION_TODOPAGO", "\"type\":\"TODOPAGO_CREDIT_CHARGE\"");
        Intent pagina = iniciada(a, TodoPagoWebActivity.class);
        assertEquals(op.get("url").getAsString(), pagina.getStringExtra("url"));
        assertEquals(op.get("url").getAsString(), cargada(abrir(TodoPagoWebActivity.class, pagina).get()));
        assertEquals(15000, op.get("monto").getAsLong());

        notificar(op.get("todoPagoOperationId").getAsString(), "PAID");
        ComprarCreditoTodoPagoActivity b = iniciar(ComprarCreditoTodoPagoActivity.class);
        Spinner otras = b.findViewById(R.id.cmb_provincia);
        // The personal data sent with the load (province S) comes back to the form.
        esperar(() -> otras.getCount() == 2 && "S".equals(((Province) otras.getSelectedItem()).getCode()));
        esperarEstado(b, R.string.estado_payed);
    }

    @Test
    public void cargaConPIM() {
        ComprarCreditoPIMActivity a = iniciar(ComprarCreditoPIMActivity.class);
        esperar(() -> visible(a, R.id.iniciar_button));
        escribir(a, R.id.dni_edit_text, "30111222");
        escribir(a, R.id.monto_edit_text, "150");
        clic(a, R.id.iniciar_button);
        esperarEstado(a, R.string.estado_pending);
        assertTrue(texto(a, R.id.montoUltOp).contains("$150,00"));
        assertTrue(visible(a, R.id.pago_button));

        clic(a, R.id.pago_button);
        esperarEstado(a, R.string.estado_payed);
        assertEquals("30111222", texto(a, R.id.dni_edit_text));
    }

    @Test
    public void cargaConEcopagoYMontoObligatorio() throws Exception {
        ComprarCreditoEcopagoActivity a = iniciar(ComprarCreditoEcopagoActivity.class);
        esperar(() -> visible(a, R.id.iniciar_button));
        // With an empty amount, the click only marks the field as required; the form stays and
        // nothing is created on the server.
        clic(a, R.id.iniciar_button);
        assertEquals(a.getString(R.string.error_field_required),
                ((TextInputLayout) a.findViewById(R.id.monto_input_layout)).getError().toString());
        assertTrue(visible(a, R.id.cta_cte_form));
        assertNull(extra("CONSULTAR_ULTIMA_TRANSACCION_ECOPAGO", ""));

        escribir(a, R.id.monto_edit_text, "150");
        clic(a, R.id.iniciar_button);
        // With a valid amount, the screen finishes after starting the Ecopago page, whose URL must
        // be the preferenceUrl stored with the operation.
        esperar(a::isFinishing);
        JsonObject op = extra("CONSULTAR_ULTIMA_TRANSACCION_ECOPAGO", "");
        Intent pagina = iniciada(a, EcopagoWebActivity.class);
        assertEquals(op.get("preferenceUrl").getAsString(), pagina.getStringExtra("url"));
        assertEquals(op.get("preferenceUrl").getAsString(), cargada(abrir(EcopagoWebActivity.class, pagina).get()));

        // For Ecopago the notification names the preferenceId.
        notificar(op.get("preferenceId").getAsString(), "PAGA");
        ComprarCreditoEcopagoActivity b = iniciar(ComprarCreditoEcopagoActivity.class);
        esperarEstado(b, R.string.estado_payed);
        assertTrue(texto(b, R.id.montoUltOp).contains("$150,00"));
    }

    /** A typed amount that is not a number is refused on the form, on every load screen. */
    @Test
    public void montoQueNoEsNumeroSeRechaza() {
        Class<?>[] pantallas = {ComprarCreditoMPActivity.class, ComprarCreditoDecidirActivity.class,
                ComprarCreditoTodoPagoActivity.class, ComprarCreditoPIMActivity.class, ComprarCreditoEcopagoActivity.class};
        // Each load screen is started in turn within one test; screens with a DNI field get a
        // valid one first, so the amount is the only bad input.
        for (Class<?> clase : pantallas) {
            @SuppressWarnings("unchecked")
            Activity a = iniciar((Class<Activity>) clase);
            esperar(() -> visible(a, R.id.iniciar_button));
            if (a.findViewById(R.id.dni_edit_text) != null) {
                escribir(a, R.id.dni_edit_text, "30111222");
            }
            // "." cannot be read by Double.valueOf, so it must be refused as an invalid amount,
            // not reported as a missing one.
            escribir(a, R.id.monto_edit_text, ".");
            clic(a, R.id.iniciar_button);
            // The class name is the assertion message, so a failure names the screen.
            assertEquals(clase.getSimpleName(), a.getString(R.string.error_monto_invalido),
                    ((TextInputLayout) a.findViewById(R.id.monto_input_layout)).getError().toString());
            assertTrue(visible(a, R.id.iniciar_button));
        }
    }

    /** Code 158 (TodoPago load created) shows the pay and cancel buttons. */
    @Test
    public void todoPagoCreadaMuestraPagarYCancelar() {
        ComprarCreditoTodoPagoActivity a = iniciar(ComprarCreditoTodoPagoActivity.class);
        esperar(() -> visible(a, R.id.iniciar_button));
        a.setLayout(0); // as iniciarTransaccion does before its call
        // The callbacks are called by hand in the order SEMTask uses, so no server call takes
        // part.
        a.onPreExecute();
        a.onPostExecute(new ResponseWS(158, null));
        assertTrue(visible(a, R.id.pago_button));
        assertTrue(visible(a, R.id.cancelar_button));
    }

    /** A checkout preference MercadoPago can't find gives back pay and cancel, on both MP screens. */
    @Test
    public void preferenciaNoEncontradaDevuelvePagarYCancelar() {
        // Seeds a pending credit load and a pending fine payment of 150000 cents, 1500 pesos, so
        // both screens open on their pay buttons.
        llamar("INICIAR_CARGA_TRANSACCION_MP", "\"monto\":\"15000\"");
        llamar("INICIAR_PAGO_TRANSACCION_MP", "\"monto\":\"150000\",\"nroActa\":\"17\"");
        ComprarCreditoMPActivity carga = iniciar(ComprarCreditoMPActivity.class);
        PagoInfraccionMPActivity multa = abrir(PagoInfraccionMPActivity.class, pagoDeMulta(PagoInfraccionMPActivity.class)).get();
        // Both screens must show the pay button before their preference id is replaced.
        esperar(() -> visible(carga, R.id.pago_button) && visible(multa, R.id.pago_button));
        carga.setPreferenceId("");
        multa.setPreferenceId("");
        for (Activity a : new Activity[]{carga, multa}) {
            // After the click, pay and cancel must both still be visible, so the user can try
            // again or give up.
            clic(a, R.id.pago_button);
            assertTrue(visible(a, R.id.pago_button));
            assertTrue(visible(a, R.id.cancelar_button));
        }
    }

    /** Help and back keeps what the user typed on the TodoPago forms. */
    @Test
    public void volverDeLaAyudaConservaLoEscrito() {
        // One credit screen and one fine payment screen, each opened with the fine extras.
        for (Class<? extends Activity> clase : List.of(ComprarCreditoTodoPagoActivity.class, PagoInfraccionTodoPagoActivity.class)) {
            @SuppressWarnings("unchecked")
            ActivityController<Activity> c = abrir((Class<Activity>) clase, pagoDeMulta(clase));
            Activity a = c.get();
            Spinner provincias = a.findViewById(R.id.cmb_provincia);
            esperar(() -> "Ruiz".equals(texto(a, R.id.apellido_edit_text)) && provincias.getCount() == 2);
            escribir(a, R.id.apellido_edit_text, "Otro");
            provincias.setSelection(1);
            // Pause, stop, restart, start and resume is what leaving for help and coming back
            // does; the typed surname and the chosen province must survive it.
            c.pause().stop().restart().start().resume();
            assertEquals("Otro", texto(a, R.id.apellido_edit_text));
            assertEquals(1, provincias.getSelectedItemPosition());
        }
    }

    @Test
    public void sinServidorMuestraElErrorYReintentarCompleta() throws Exception {
        ComprarCreditoMPActivity a = iniciar(ComprarCreditoMPActivity.class);
        esperar(() -> visible(a, R.id.iniciar_button));
        // The port is kept so the new server comes back where the screen will look.
        int puerto = server.getPort();
        server.stop();
        escribir(a, R.id.monto_edit_text, "150");
        // The start call finds no server, so the error view replaces the form.
        clic(a, R.id.iniciar_button);
        esperar(() -> visible(a, R.id.error_conexion_layout));
        assertFalse(visible(a, R.id.cta_cte_form));

        // The server is back on the same port; the retry must redo the start call, which creates
        // the load with 15000 cents.
        server = SemServer.start(puerto, DATOS);
        reintentar(a);
        esperarEstado(a, R.string.estado_pending);
        assertFalse(visible(a, R.id.error_conexion_layout));
        assertEquals(15000, extra("CONSULTAR_ULTIMA_CARGA_TRANSACCION_MP", "").get("monto").getAsLong());
    }

    /** Retry reruns the call that failed, not another one: a cancel, a cancel, a first query, two cancels. */
    @Test
    public void reintentarRepiteLaLlamadaQueFallo() throws Exception {
        // Each row holds the screen, the seeding call and its parameters, the button whose call is
        // made to fail (0 when the failing call is the screen's first query), and the state
        // expected after the retry.
        Object[][] casos = {
                {ComprarCreditoMPActivity.class, "INICIAR_CARGA_TRANSACCION_MP", "\"monto\":\"15000\"",
                        R.id.cancelar_button, R.string.estado_user_cancelled},
                {PagoInfraccionEcopagoActivity.class, "INICIAR_PAGO_VOLUNTARIO_ECOPAGO",
                        "\"monto\":\"150000\",\"idMulta\":\"17\"", R.id.cancelar_button, R.string.estado_user_cancelled},
                {PagoInfraccionPIMActivity.class, "INICIAR_PAGO_VOLUNTARIO_PIM", "\"idMulta\":\"17\",\"dni\":\"30111222\"",
                        0, R.string.estado_pending},
                {ComprarCreditoTodoPagoActivity.class, "INICIAR_TRANSACCION_TODOPAGO", "\"monto\":\"15000\"",
                        R.id.cancelar_button, R.string.estado_user_cancelled},
                {PagoInfraccionTodoPagoActivity.class, "PAGO_VOLUNTARIO_TODOPAGO", "\"fineId\":17,\"monto\":\"150000\"",
                        R.id.cancelar_button, R.string.estado_user_cancelled},
        };
        int puerto = server.getPort();
        for (Object[] caso : casos) {
            @SuppressWarnings("unchecked")
            Class<Activity> clase = (Class<Activity>) caso[0];
            int boton = (Integer) caso[3];
            // A fresh server numbers operations alike, so the seeded pending operation keeps its id
            // across the restart below.
            reiniciar(puerto);
            llamar((String) caso[1], (String) caso[2]);
            // With no button, the server is stopped before the screen opens, so its first query is
            // the call that fails.
            if (boton == 0) {
                server.stop();
            }
            Activity a = abrir(clase, pagoDeMulta(clase)).get();
            if (boton != 0) {
                // Otherwise the screen first loads the pending operation; then the server is
                // stopped, so the button's call fails.
                esperar(() -> visible(a, boton));
                server.stop();
                clic(a, boton);
            }
            esperar(() -> visible(a, R.id.error_conexion_layout));

            // The server was already stopped, so it is started directly rather than through
            // reiniciar, and the pending operation is seeded again for the retried call to act on.
            server = SemServer.start(puerto, DATOS);
            llamar((String) caso[1], (String) caso[2]);
            reintentar(a);
            // A retried cancel must end as cancelled, and a retried first query must show the
            // pending payment.
            esperarEstado(a, (Integer) caso[4]);
        }
    }
}
