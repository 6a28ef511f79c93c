/*
 * Checks where each screen sends the user, under Robolectric with the SemServer. Covered are the
 * method-choice screen, which hides unavailable methods and may remember the choice, and the
 * redirects of the choice and status screens, which depend on what the server already holds. The
 * fine search and its list, help, and an unknown session are covered too. redirige opens a screen
 * from an intent, waits for it to finish and returns the intent it started; the tests then check
 * that intent's class and fine extras.
 */
package ar.edu.ixterio.semmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ar.edu.ixterio.semmobile.activity.*;
import ar.edu.ixterio.semmobile.fragment.BuscarInfraccionesFragment;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Usuario;

/** How the screens lead to one another: method choice, fine search, status screens, help, session end. */
@RunWith(RobolectricTestRunner.class)
public class NavegacionTest extends SemTest {

    /**
     * Label of the first fine in the seeded data; its list row must start with it.
     */
    private static final String ACTA = "Sin crédito - 17";

    private static Intent intent(Class<?> clase) {
        return new Intent(RuntimeEnvironment.getApplication(), clase);
    }

    /**
     * With iniciarPago, the intent carries fine 17 for 1500 pesos, formatted as "1.500,00" (150000
     * cents on the server); without it, the intent only marks a fine payment instead of a credit
     * load.
     */
    private static Intent pagoMulta(boolean iniciarPago) {
        Intent it = intent(MediosDePagoActivity.class).putExtra("cargaCredito", false);
        return iniciarPago ? it.putExtra("iniciarPago", true).putExtra("acta", ACTA)
                .putExtra("monto", "1.500,00").putExtra("fineId", 17L) : it;
    }

    /** Opens the screen and waits until it redirected (finished); returns the screen it started. */
    private Intent redirige(Intent intent) {
        @SuppressWarnings("unchecked")
        Activity a = abrir((Class<Activity>) classOf(intent), intent).get();
        esperar(a::isFinishing);
        return iniciada(a);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turned into an AssertionError so the test fails at once and names the missing class.
            throw new AssertionError(e);
        }
    }

    private static Intent iniciada(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        // Fails with a message when the screen started nothing, instead of a null pointer later.
        assertNotNull("no screen started", it);
        return it;
    }

    private static void esPantalla(Class<?> clase, Intent it) {
        assertEquals(clase.getName(), it.getComponent().getClassName());
    }

    private static void conMulta(Intent it) {
        assertEquals(ACTA, it.getStringExtra("acta"));
        assertEquals("1.500,00", it.getStringExtra("monto"));
        assertEquals(17L, it.getLongExtra("fineId", -1));
    }

    /** Picks a method on the choice screen and answers the remember dialog. */
    private static void elegir(Activity a, int boton, int respuesta) {
        clic(a, boton);
        // The remember dialog is the latest alert dialog; after the answer, the main looper is
        // idled so the choice screen's finish is processed.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        dialogo.getButton(respuesta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    private static String tipoPagoGuardado() {
        // The remembered method is kept under tipo_pago in the default shared preferences; null
        // means none is remembered.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("tipo_pago", null);
    }

    private static void buscar(Activity a, String matricula) {
        ((TextView) a.findViewById(R.id.editTextSearch)).setText(matricula);
        ((TextView) a.findViewById(R.id.editTextSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static BuscarInfraccionesFragment listado(Activity a) {
        return (BuscarInfraccionesFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.FrgListado);
    }

    @Test
    public void usuarioNuevoEligeMetodoDeCargaYLoRecuerda() {
        // Only MercadoPago and PIM are enabled for the session, so only their buttons are shown.
        sesion("mercadopago,pim");
        MediosDePagoActivity a = iniciar(MediosDePagoActivity.class);
        esperar(() -> visible(a, R.id.form));
        assertTrue(visible(a, R.id.mercadopago) && visible(a, R.id.pim));
        for (int id : new int[]{R.id.todopago, R.id.ecopago, R.id.linkpago, R.id.decidirpago}) {
            assertFalse(visible(a, id));
        }
        // A positive answer remembers PIM, which the next opening of the choice screen uses.
        elegir(a, R.id.pim, DialogInterface.BUTTON_POSITIVE);
        esPantalla(ComprarCreditoPIMActivity.class, iniciada(a));
        // Still no load on the server (501): the remembered method is opened without asking.
        esPantalla(ComprarCreditoPIMActivity.class, redirige(intent(MediosDePagoActivity.class)));
    }

    @Test
    public void conUnaCargaAnteriorVaDirectoASuMetodo() {
        // A PIM load created in this test is enough for the choice screen to open PIM directly,
        // with no method remembered.
        ComprarCreditoPIMActivity pim = iniciar(ComprarCreditoPIMActivity.class);
        esperar(() -> !visible(pim, R.id.progress_bar));
        ((TextView) pim.findViewById(R.id.dni_edit_text)).setText("30111222");
        ((TextView) pim.findViewById(R.id.monto_edit_text)).setText("150");
        clic(pim, R.id.iniciar_button);
        esperar(() -> visible(pim, R.id.cardView));
        esPantalla(ComprarCreditoPIMActivity.class, redirige(intent(MediosDePagoActivity.class)));
    }

    @Test
    public void pagoDeMultaEligeMetodoYSinPagoPrevioBusca() {
        // No fine payment and no saved method: the fine search.
        esPantalla(BuscarInfraccionesActivity.class, redirige(pagoMulta(false)));

        // With fine extras, the choice screen shows the form instead of redirecting.
        MediosDePagoActivity a = abrir(MediosDePagoActivity.class, pagoMulta(true)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(a, R.id.form));
        // A negative answer opens the Decidir fine payment with the fine extras but remembers
        // nothing.
        elegir(a, R.id.decidirpago, DialogInterface.BUTTON_NEGATIVE);
        Intent pago = iniciada(a);
        esPantalla(PagoInfraccionDecidirActivity.class, pago);
        conMulta(pago);
        assertNull(tipoPagoGuardado());

        a = abrir(MediosDePagoActivity.class, pagoMulta(true)).get();
        elegir(a, R.id.todopago, DialogInterface.BUTTON_POSITIVE);
        esPantalla(PagoInfraccionTodoPagoActivity.class, iniciada(a));
        // Still no payment on the server (503), but a remembered method: its status screen.
        esPantalla(EstadoInfraccionTodoPagoActivity.class, redirige(pagoMulta(false)));
    }

    @Test
    public void conUnPagoAnteriorAbreElEstadoDeSuMetodo() {
        // A PIM fine payment created here makes the plain fine-payment intent open the PIM status
        // screen.
        Activity pim = abrir(PagoInfraccionPIMActivity.class, pagoDeMulta(PagoInfraccionPIMActivity.class)).get();
        esperar(() -> !visible(pim, R.id.progress_bar));
        ((TextView) pim.findViewById(R.id.dni_edit_text)).setText("30111222");
        clic(pim, R.id.iniciar_button);
        esperar(() -> visible(pim, R.id.cardView));
        esPantalla(EstadoInfraccionPIMActivity.class, redirige(pagoMulta(false)));
    }

    @Test
    public void buscarListaLasMultasYTocarUnaLlevaAPagarla() {
        BuscarInfraccionesActivity a = iniciar(BuscarInfraccionesActivity.class);
        // The plate AB123CD has two fines; the first row must show the record label and $1.500,00.
        buscar(a, "AB123CD");
        BuscarInfraccionesFragment f = listado(a);
        esperar(() -> f.getListAdapter().getCount() == 2);
        assertTrue(visible(a, R.id.FrgListado));
        ListView lista = f.getListView();
        View fila = lista.getAdapter().getView(0, null, lista);
        String texto = ((TextView) fila).getText().toString();
        assertTrue(texto, texto.startsWith(ACTA) && texto.contains("$1.500,00"));

        // Tapping the first row opens the choice screen for a fine payment that starts at once and
        // carries that fine.
        lista.performItemClick(fila, 0, lista.getItemIdAtPosition(0));
        Intent it = iniciada(a);
        esPantalla(MediosDePagoActivity.class, it);
        assertFalse(it.getBooleanExtra("cargaCredito", true));
        assertTrue(it.getBooleanExtra("iniciarPago", false));
        conMulta(it);
    }

    @Test
    public void buscarSinPatenteSinMultasOPatenteDesconocida() {
        BuscarInfraccionesActivity a = iniciar(BuscarInfraccionesActivity.class);
        // An empty plate is refused on the field, and no search task is created.
        buscar(a, "");
        assertNotNull(((TextInputLayout) a.findViewById(R.id.edit_input_layout)).getError());
        assertNull(listado(a).getmTask());

        buscar(a, "AA000AA");
        // A plate with no fines shows the empty view.
        esperar(() -> visible(a, R.id.empty_layout));

        // An unknown plate only shows the toast; the list stays and the empty view is hidden.
        buscar(a, "ZZ999ZZ");
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("La patente no está registrada.", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(a, R.id.FrgListado) && !visible(a, R.id.empty_layout));
    }

    @Test
    public void estadoConPagoPendienteAbrePagoSinPagoBusca() throws Exception {
        // Each status screen is paired with its method's fine payment screen.
        Class<?>[][] pantallas = {
                {EstadoInfraccionMPActivity.class, PagoInfraccionMPActivity.class},
                {EstadoInfraccionDecidirActivity.class, PagoInfraccionDecidirActivity.class},
                {EstadoInfraccionTodoPagoActivity.class, PagoInfraccionTodoPagoActivity.class},
                {EstadoInfraccionPIMActivity.class, PagoInfraccionPIMActivity.class},
                {EstadoInfraccionEcopagoActivity.class, PagoInfraccionEcopagoActivity.class}};
        // With no payment on the server, every status screen sends the user to the search.
        for (Class<?>[] p : pantallas) {
            esPantalla(BuscarInfraccionesActivity.class, redirige(intent(p[0])));
        }
        // One seeding call per method for fine 17, in the same order as pantallas.
        String[][] inicios = {
                {"INICIAR_PAGO_TRANSACCION_MP", "\"monto\":\"150000\",\"nroActa\":\"17\",\"email\":\"\""},
                {"INICIAR_TRANSACCION_DECIDIR", "\"metodoDePago\":1,\"monto\":\"150000\",\"nroActa\":\"17\","
                        + "\"op\":\"DECIDIR_FINE_VOLUNTARY_PAYMENT\""},
                {"PAGO_VOLUNTARIO_TODOPAGO", "\"fineId\":17,\"monto\":\"150000\""},
                {"INICIAR_PAGO_VOLUNTARIO_PIM", "\"idMulta\":\"17\",\"dni\":\"30111222\""},
                {"INICIAR_PAGO_VOLUNTARIO_ECOPAGO", "\"monto\":\"150000\",\"idMulta\":17"}};
        for (int i = 0; i < pantallas.length; i++) {
            String respuesta = llamar(inicios[i][0], inicios[i][1]).toString();
            // The raw reply is the assertion message, so a failed seeding shows what the server
            // answered.
            assertTrue(respuesta, respuesta.matches("\\{\"errorCode\":(124|82|157|192|169),.*"));
            // With a payment pending, the status screen opens its method's payment screen and
            // carries the fine.
            Intent pago = redirige(intent(pantallas[i][0]));
            esPantalla(pantallas[i][1], pago);
            conMulta(pago);
        }
    }

    @Test
    public void masInformacionAbreAyudaYUpLaCierra() {
        MediosDePagoActivity a = iniciar(MediosDePagoActivity.class);
        esperar(() -> visible(a, R.id.form));
        ArrayList<View> botones = new ArrayList<>();
        // The help link is found by its text, and the first match is clicked.
        a.getWindow().getDecorView().findViewsWithText(botones, a.getString(R.string.mas_informacion),
                View.FIND_VIEWS_WITH_TEXT);
        botones.get(0).performClick();
        esPantalla(AyudaActivity.class, iniciada(a));
        // Help opens on top, so the choice screen keeps running.
        assertFalse(a.isFinishing());

        AyudaActivity ayuda = iniciar(AyudaActivity.class);
        // The home (up) item must close the help screen.
        shadowOf(ayuda).clickMenuItem(android.R.id.home);
        assertTrue(ayuda.isFinishing());
    }

    @Test
    public void sesionDesconocidaSeOlvidaYCierraLaPantalla() {
        // A token the server does not know; the screen must forget the user, show a message and
        // finish, the same effects as SEMUtil.cerrarSesion.
        preference.guardarUsuario(new Usuario("ana", "vencido"));
        ComprarCreditoMPActivity a = iniciar(ComprarCreditoMPActivity.class);
        esperar(a::isFinishing);
        assertNull(preference.getUsuario());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
