package ar.edu.ixterio.semmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.mercadopago.core.MercadoPagoCheckout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ar.edu.ixterio.semmobile.activity.*;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.util.SEMUtil;

/** Paying fine 17 of AB123CD through each of the five fine payment screens. */
@RunWith(RobolectricTestRunner.class)
public class PagoInfraccionTest extends SemTest {

    /**
     * Fragment appended to a server call's fields so the lookup only matches Decidir transactions
     * for a fine's voluntary payment.
     */
    private static final String DECIDIR_MULTA = "\"op\":\"DECIDIR_FINE_VOLUNTARY_PAYMENT\"";

    @Test
    public void mercadoPagoPagaLaInfraccion() {
        // pantalla has already waited for the screen's first server answers, so the iniciar click
        // below starts from a settled screen.
        PagoInfraccionMPActivity a = pantalla(PagoInfraccionMPActivity.class).get();
        clic(a, R.id.iniciar_button);
        esperar(() -> libre(a));
        assertEstado(a, R.string.estado_pending);
        // The test asks the server for the preference the screen just created, so the checkout
        // intent can be compared with it.
        String preferenceId = extra("CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP", "").get("preferenceId").getAsString();

        clic(a, R.id.pago_button);
        // MercadoPagoCheckout.startForPayment starts the checkout with startActivityForResult,
        // CHECKOUT_REQUEST_CODE and a "preferenceId" extra; this pops that request.
        ShadowActivity.IntentForResult checkout = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MercadoPagoCheckout.CHECKOUT_REQUEST_CODE, checkout.requestCode);
        assertEquals(preferenceId, checkout.intent.getStringExtra("preferenceId"));
        // Plays the checkout's answer: PAYMENT_RESULT_CODE with an approved payment JSON. The
        // screen's reaction runs on tasks, hence the wait below.
        shadowOf(a).receiveResult(checkout.intent, MercadoPagoCheckout.PAYMENT_RESULT_CODE,
                new Intent().putExtra("payment", "{\"id\":55,\"status\":\"approved\"}"));
        esperar(() -> libre(a));

        assertEstado(a, R.string.estado_payed);
        assertFalse(visible(a, R.id.form_transaccion));
        assertFalse(visible(a, R.id.pago_button));
        // Only fine 18 remains payable, so the approved payment settled fine 17 on the server.
        assertEquals(List.of(18L), multasImpagas());
    }

    @Test
    public void decidirPagaLaInfraccion() throws Exception {
        PagoInfraccionDecidirActivity a = pantalla(PagoInfraccionDecidirActivity.class).get();
        ((Spinner) a.findViewById(R.id.cmb_metodo_pago)).setSelection(1);
        clic(a, R.id.iniciar_button);
        esperar(() -> libre(a));

        // The Decidir payment goes on in DecidirWebActivity, and this screen closes itself.
        assertEquals(DecidirWebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        String codigo = extra("CONSULTAR_ULTIMA_TRANSACCION", DECIDIR_MULTA).get("codigoTransaccion").getAsString();
        // The screen stored the server's transaction code in the preferences as the Decidir
        // operation number that the web screen uses.
        assertEquals(codigo, preference.getDecidir().getNroOp());
        assertEquals("15", preference.getDecidir().getMedioPago());
        // The gateway's notice marks that transaction paid. The status word sent for Decidir is
        // PAYED.
        notificar(codigo, "PAYED");
        assertEquals(List.of(18L), multasImpagas());
    }

    /** A pending payment this screen didn't start (e.g. sent by EstadoInfraccionDecidirActivity). */
    @Test
    public void decidirRetomaUnPagoPendienteConLaTarjetaElegida() {
        // A pending Decidir transaction for fine 17 is created on the server before the screen
        // exists. Its monto 150000 is fine 17's amount in cents, shown as 1.500,00.
        String codigo = extra("INICIAR_TRANSACCION_DECIDIR",
                "\"metodoDePago\":\"VISA\",\"monto\":\"150000\",\"nroActa\":\"17\"," + DECIDIR_MULTA)
                .get("codigoTransaccion").getAsString();
        PagoInfraccionDecidirActivity a = pantalla(PagoInfraccionDecidirActivity.class).get();
        // On opening, the screen finds that pending transaction and shows it without any click on
        // iniciar.
        assertEstado(a, R.string.estado_pending);

        ((Spinner) a.findViewById(R.id.cmb_metodo_pago)).setSelection(1);
        clic(a, R.id.pago_button);

        assertEquals(DecidirWebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(codigo, preference.getDecidir().getNroOp());
        assertEquals("15", preference.getDecidir().getMedioPago());
        // Monto and code come from the existing transaction, not from a new one.
        assertEquals("150000", preference.getDecidir().getMonto());
    }

    @Test
    public void todoPagoPagaLaInfraccion() throws Exception {
        PagoInfraccionTodoPagoActivity a = pantalla(PagoInfraccionTodoPagoActivity.class).get();
        // The form is prefilled from the user's personalData in DATOS.
        assertEquals("Ruiz", texto(a, R.id.apellido_edit_text));
        assertEquals("221555", texto(a, R.id.celular_edit_text));
        clic(a, R.id.iniciar_button);
        esperar(() -> libre(a));

        JsonObject op = extra("CONSULTAR_ESTADO_TRANSACCION_TODOPAGO", "\"type\":\"TODOPAGO_FINE_VOLUNTARY_PAYMENT\"");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(TodoPagoWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(op.get("url").getAsString(), web.getStringExtra("url"));
        assertTrue(a.isFinishing());
        notificar(op.get("todoPagoOperationId").getAsString(), "PAID");
        assertEquals(List.of(18L), multasImpagas());
    }

    @Test
    public void pimPagaLaInfraccion() {
        PagoInfraccionPIMActivity a = pantalla(PagoInfraccionPIMActivity.class).get();
        ((EditText) a.findViewById(R.id.dni_edit_text)).setText("30111222");
        clic(a, R.id.iniciar_button);
        esperar(() -> libre(a));
        assertEstado(a, R.string.estado_pending);

        // PIM pays from this screen with no web screen in between, so the pay click's task alone
        // must reach the payed state.
        clic(a, R.id.pago_button);
        esperar(() -> libre(a));

        assertEstado(a, R.string.estado_payed);
        assertFalse(visible(a, R.id.pago_button));
        assertFalse(visible(a, R.id.form_transaccion));
        assertEquals(List.of(18L), multasImpagas());
    }

    @Test
    public void ecopagoPagaLaInfraccion() throws Exception {
        PagoInfraccionEcopagoActivity a = pantalla(PagoInfraccionEcopagoActivity.class).get();
        clic(a, R.id.iniciar_button);
        esperar(() -> libre(a));

        // Ecopago's lookup needs only the user, so campos is empty.
        JsonObject op = extra("CONSULTAR_PAGO_VOLUNTARIO_ECOPAGO", "");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(EcopagoWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(op.get("preferenceUrl").getAsString(), web.getStringExtra("url"));
        assertTrue(a.isFinishing());
        // Ecopago's notice is keyed by preferenceId with the status word PAGA.
        notificar(op.get("preferenceId").getAsString(), "PAGA");
        assertEquals(List.of(18L), multasImpagas());
    }

    @Test
    public void pantallaRecreadaConservaElPagoPendiente() {
        // The controller is kept, not just the activity, so the screen can be recreated below.
        ActivityController<PagoInfraccionMPActivity> c = pantalla(PagoInfraccionMPActivity.class);
        clic(c.get(), R.id.iniciar_button);
        esperar(() -> libre(c.get()));
        String preferenceId = extra("CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP", "").get("preferenceId").getAsString();

        // Recreating destroys this activity and builds a new one, as a configuration change would;
        // the pending payment must survive it.
        PagoInfraccionMPActivity a = c.recreate().get();

        assertEstado(a, R.string.estado_pending);
        assertTrue(visible(a, R.id.pago_button));
        assertTrue(visible(a, R.id.cancelar_button));
        assertFalse(visible(a, R.id.form_transaccion));
        clic(a, R.id.pago_button);
        // The recreated screen opens the checkout with the same preference.
        assertEquals(preferenceId, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("preferenceId"));
        esperar(() -> libre(a));
        // The server's latest transaction still has the first preference id, so the pay click did
        // not start a new transaction.
        assertEquals(preferenceId, extra("CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP", "").get("preferenceId").getAsString());
    }

    @Test
    public void pagarUnaInfraccionYaPagaMuestraElRechazo() throws Exception {
        PagoInfraccionMPActivity a = pantalla(PagoInfraccionMPActivity.class).get();
        // Fine 17 is paid through Decidir on the server after the MercadoPago screen has opened,
        // so the screen only learns of it on iniciar.
        String codigo = extra("INICIAR_TRANSACCION_DECIDIR",
                "\"metodoDePago\":\"VISA\",\"monto\":\"150000\",\"nroActa\":\"17\"," + DECIDIR_MULTA)
                .get("codigoTransaccion").getAsString();
        notificar(codigo, "PAYED");

        clic(a, R.id.iniciar_button);
        esperar(() -> libre(a));

        // The server's refusal reaches the user as this toast, and the screen stays on its form
        // with no pay button.
        assertEquals("La infracción no existe o ya está paga.", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(a, R.id.form_transaccion));
        assertFalse(visible(a, R.id.pago_button));
    }

    /** Opens a payment screen with MediosDePagoActivity's intent for fine 17 and waits for its first answers. */
    private <T extends Activity> ActivityController<T> pantalla(Class<T> clase) {
        // Every screen gets the same fine-17 intent from pagoDeMulta.
        ActivityController<T> c = abrir(clase, pagoDeMulta(clase));
        esperar(() -> libre(c.get()));
        return c;
    }

    /** No server call of the screen is running (each answer that chains another starts it at once). */
    private static boolean libre(Activity a) {
        // The cast requires an AppCompatActivity. Only SEMFragmentTask fragments count as pending
        // work.
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof SEMFragmentTask && ((SEMFragmentTask) f).isRunning()) {
                return false;
            }
        }
        return true;
    }

    private void assertEstado(Activity a, int estado) {
        // The expected text fills estado_ult_pago with the state's string and goes through
        // fromHtml, so only plain text is compared, without markup.
        assertEquals(SEMUtil.fromHtml(a.getString(R.string.estado_ult_pago, a.getString(estado))).toString(),
                texto(a, R.id.estadoUltOp));
    }

    private List<Long> multasImpagas() {
        List<Long> ids = new ArrayList<>();
        // Ids keep the server's order, and the List.of assertions depend on that order. Paying
        // fine 17 turns 17 and 18 into 18.
        extra("PAYABLE_FINES_TASK", "\"matricula\":\"AB123CD\"").getAsJsonArray("payableFines")
                .forEach(f -> ids.add(f.getAsJsonObject().get("id").getAsLong()));
        return ids;
    }
}
