/*
 * Lets the user pick a payment method for buying parking credit or for paying an infraction, or
 * skips the choice and opens the screen for a single configured method or for the method found by
 * a server lookup. onCreate reads the mode and infraction data from the intent, loads the
 * municipality and user from stored preferences, attaches a retained task fragment and shows only
 * the buttons whose names appear in the municipality's comma-separated method list. onResume
 * either starts a last-load or last-payment query or redirects at once. The query result reaches
 * recibirRespuesta through onPostExecute, which turns the error code into a visible layout or a
 * redirect. Every redirect finishes this activity.
 */
package ar.edu.ixterio.semmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.ResponseHttp;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import ar.edu.ixterio.semmobile.model.Usuario;
import ar.edu.ixterio.semmobile.tasks.Task;
import ar.edu.ixterio.semmobile.tasks.TaskCallbacks;
import ar.edu.ixterio.semmobile.util.JsonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@Keep
public class MediosDePagoActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Tag under which the task fragment is registered, so a recreated activity finds the same
     * fragment and its running task instead of adding another.
     */
    private static final String TAG_TASK_FRAGMENT = "pagos_fragment";

    private View mProgressView;

    private View mFormView;

    private View mErrorConexionView;

    private Dialog dialog;

    private SharedPreference preference;

    private Municipio municipio;

    private Usuario usuario;

    /**
     * Last query result, kept so onSaveInstanceState can persist it and onResume can replay it
     * after the activity is recreated.
     */
    private ResponseHttp response;

    /**
     * Starts at 1, so the form is what appears until a query switches to the progress layout.
     */
    private int layout = 1;

    private String acta;

    private String monto;

    /**
     * Read from the intent with a default of 0 when the extra is absent.
     */
    private Long fineId;

    private SEMFragmentTask mTaskFragment;

    /**
     * True selects the credit-purchase flow and false the infraction-payment flow; onCreate
     * defaults it to true.
     */
    private Boolean cargaCredito;

    /**
     * When true in the payment flow with several methods, the form is shown directly instead of
     * asking the server for the last payment.
     */
    private Boolean iniciarPago;

    private void consultarUltimaCarga() {

        // Only records the progress layout; the views change when showLayout runs, for example
        // from onPreExecute.
        setLayout(0);

        HashMap<String, Object> parametros = new HashMap<>();

        parametros.put("usuario", usuario);
        parametros.put("urlSem", municipio.getUrlSem());

        // Runs through the retained fragment, so the answer arrives at onPostExecute even if the
        // activity was recreated meanwhile.
        mTaskFragment.start(Task.CONSULTAR_ULTIMA_CARGA, parametros);

        Log.d("ULTIMA CARGA", "start -> " + Task.CONSULTAR_ULTIMA_CARGA);
    }

    private void consultarUltimoPago() {

        setLayout(0);

        HashMap<String, Object> parametros = new HashMap<>();

        parametros.put("usuario", usuario);
        parametros.put("urlSem", municipio.getUrlSem());

        mTaskFragment.start(Task.CONSULTAR_ULTIMO_PAGO, parametros);

        Log.d("ULTIMO PAGO", "start -> " + Task.CONSULTAR_ULTIMO_PAGO);
    }

    /**
     * Maps a method name to a local option code, then opens the matching credit screen and
     * finishes. Example: "ecopago" gives 1 and "ecash" gives 2, and both open the Ecopago credit
     * screen. An unknown name gives -1 and only finishes.
     */
    private void iniciarCarga(String metodoPago) {

        int option;

        switch (metodoPago) {
            case "mercadopago":
                option = 5;
                break;
            case "todopago":
                option = 3;
                break;
            case "linkpago":
                option = 4;
                break;
            case "decidir":
                option = 0;
                break;
            case "ecash":
                option = 2;
                break;
            case "ecopago":
                option = 1;
                break;
            case "pim":
                option = 6;
                break;
            default:
                option = -1;
        }

        switch (option) {
            case 1:
            case 2:
                Intent intentEcopagoCredito = new Intent(this, ComprarCreditoEcopagoActivity.class);
                startActivity(intentEcopagoCredito);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 3:
                Intent intentTodoPagoCredito = new Intent(this, ComprarCreditoTodoPagoActivity.class);
                startActivity(intentTodoPagoCredito);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 5:
                Intent intentMPCredito = new Intent(this, ComprarCreditoMPActivity.class);
                startActivity(intentMPCredito);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 6:
                Intent intentPIMCredito = new Intent(this, ComprarCreditoPIMActivity.class);
                startActivity(intentPIMCredito);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 0:
                Intent intentSPS = new Intent(this, ComprarCreditoDecidirActivity.class);
                startActivity(intentSPS);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Same two-step mapping as iniciarCarga, but with its own numbering, and it forwards acta,
     * monto and fineId to the chosen infraction payment screen. Names not listed here give -1 and
     * the activity just finishes.
     */
    private void iniciarPago(String metodoPago) {

        int option;

        switch (metodoPago) {
            case "mercadopago":
                option = 0;
                break;
            case "decidir":
                option = 1;
                break;
            case "ecash":
                option = 3;
                break;
            case "ecopago":
                option = 2;
                break;
            case "todopago":
                option = 4;
                break;
            case "pim":
                option = 5;
                break;
            default:
                option = -1;
        }

        switch (option) {
            case 5:
                Intent intentPIM = new Intent();
                startActivity(intentPIM.setClass(getApplicationContext(), PagoInfraccionPIMActivity.class).putExtra("acta", acta).putExtra("monto", monto).putExtra("fineId", fineId));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 0:
                Intent intentMercadoPago = new Intent();
                startActivity(intentMercadoPago.setClass(getApplicationContext(), PagoInfraccionMPActivity.class).putExtra("acta", acta).putExtra("monto", monto).putExtra("fineId", fineId));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 2:
            case 3:
                Intent intentEcopago = new Intent();
                startActivity(intentEcopago.setClass(getApplicationContext(), PagoInfraccionEcopagoActivity.class).putExtra("acta", acta).putExtra("monto", monto).putExtra("fineId", fineId));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 4:
                Intent intentTodoPago = new Intent();
                startActivity(intentTodoPago.setClass(getApplicationContext(), PagoInfraccionTodoPagoActivity.class).putExtra("acta", acta).putExtra("monto", monto).putExtra("fineId", fineId));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 1:
                Intent intentDecidir = new Intent();
                startActivity(intentDecidir.setClass(getApplicationContext(), PagoInfraccionDecidirActivity.class).putExtra("acta", acta).putExtra("monto", monto).putExtra("fineId", fineId));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Opens the infraction status screen for a method without extras. Used when the last payment's
     * method is known from the server or from the saved preference. Example: "pim" gives 5 and
     * opens the PIM status screen.
     */
    private void iniciarPagoEstado(String metodoPago) {

        int option;

        switch (metodoPago) {
            case "mercadopago":
                option = 0;
                break;
            case "decidir":
                option = 1;
                break;
            case "ecash":
                option = 3;
                break;
            case "ecopago":
                option = 2;
                break;
            case "todopago":
                option = 4;
                break;
            case "pim":
                option = 5;
                break;
            default:
                option = -1;
        }

        switch (option) {
            case 0:
                Intent intentMP = new Intent();
                startActivity(intentMP.setClass(getApplicationContext(), EstadoInfraccionMPActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 2:
            case 3:
                Intent intentEcopago = new Intent();
                startActivity(intentEcopago.setClass(getApplicationContext(), EstadoInfraccionEcopagoActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 4:
                Intent intentTodoPago = new Intent();
                startActivity(intentTodoPago.setClass(getApplicationContext(), EstadoInfraccionTodoPagoActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 1:
                Intent intentDecidir = new Intent();
                startActivity(intentDecidir.setClass(getApplicationContext(), EstadoInfraccionDecidirActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case 5:
                Intent intentPIM = new Intent();
                startActivity(intentPIM.setClass(getApplicationContext(), EstadoInfraccionPIMActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    private void iniciarTransaccion(String medioPago) {

        // cargaCredito is set in onCreate from a primitive extra, so it is not null when a button
        // handler reaches this line.
        if (getCargaCredito()) {

            iniciarCarga(medioPago);

        } else {

            iniciarPago(medioPago);
        }
    }

    /**
     * Asks whether to remember the chosen method before continuing. The dialog cannot be dismissed
     * from outside, so one of its two buttons always drives the flow. Both buttons start the
     * transaction; only Accept saves the choice.
     */
    private void medioPagoDialog(final String metodoPago) {

        Resources resources = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.action_tipo_pago));
        builder.setMessage(resources.getString(R.string.dialog_tipo_pago));
        builder.setCancelable(false);
        builder.setPositiveButton(
                resources.getString(R.string.dialog_aceptar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Stored as "tipo_pago" in default preferences; recibirRespuesta falls
                        // back to this value for codes 501 and 503. apply writes asynchronously,
                        // so the transaction starts without waiting.
                        sharedPref.edit().putString("tipo_pago", metodoPago).apply();

                        iniciarTransaccion(metodoPago);

                        finish();
                    }
                });
        builder.setNegativeButton(
                resources.getString(R.string.dialog_ahora_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        iniciarTransaccion(metodoPago);

                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        // Kept in a field so onPause can dismiss it; a dialog left showing when the activity goes
        // away leaks its window.
        this.dialog = alert;
        this.dialog.show();
    }

    private void ocultarDialogo() {
        // Both checks are needed: no dialog may have been created yet, or it may already be
        // closed.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void recibirRespuesta(ResponseHttp responseHttp) {

        // Stored before branching so a redirect or error can be replayed from onResume after
        // recreation.
        setResponse(responseHttp);

        // Cases that break fall through to showLayout. Cases that return skip it because they
        // either redirect and finish or, for unknown codes, leave the current view unchanged.
        switch (responseHttp.getErrorCode()) {
            // connection errors show the retry layout
            case -1:
            case 7:
                setLayout(3);
                break;
            case -2:
                // Clearing the response keeps onResume from replaying this error when the activity
                // returns.
                setResponse(null);
                setLayout(3);
                break;
            // last credit loads not successful: fall back to the saved payment method
            case 501:
                String metodoPago = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("tipo_pago", "todos");

                if (metodoPago.equals("todos")) {
                    setLayout(1);
                    break;
                } else {
                    iniciarCarga(metodoPago);
                }
                return;
            // last credit loads successful: reuse the method the server reports
            case 500:
                // The cast requires the 500 response to be a ResponseWS carrying an extra;
                // onRestoreInstanceState always rebuilds responses as ResponseWS, so replayed ones
                // meet this.
                metodoPago = ((ResponseWS) responseHttp).getExtra().getMetodoPago();
                iniciarCarga(metodoPago);
                return;
            // last payments not successful
            case 503:
                metodoPago = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("tipo_pago", "todos");

                if (metodoPago.equals("todos")) {
                    // With no saved method, the user is sent to search for infractions instead of
                    // a status screen.
                    startActivity(new Intent(getApplicationContext(), BuscarInfraccionesActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                } else {
                    iniciarPagoEstado(metodoPago);
                }
                return;
            // last payments successful
            case 502:
                metodoPago = ((ResponseWS) responseHttp).getExtra().getMetodoPago();
                iniciarPagoEstado(metodoPago);
                return;
            default:
                return;
        }

        showLayout();
    }

    // 0: progress, 1: form, 3: connection error
    private void showLayout() {

        // Everything is hidden first so exactly one view is visible afterwards; a value outside 0,
        // 1 and 3 leaves all three hidden.
        mProgressView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mErrorConexionView.setVisibility(View.GONE);

        switch (getLayout()) {
            case 0:
                mProgressView.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFormView.setVisibility(View.VISIBLE);
                break;
            case 3:
                mErrorConexionView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Button handlers named in the layout; each passes the method name that the routing switches
     * expect.
     */
    public void decidirSPS(View view) {
        medioPagoDialog("decidir");
    }

    public void ecoPago(View view) {
        // Sends "ecash", which every routing switch sends to the same Ecopago screens as
        // "ecopago".
        medioPagoDialog("ecash");
    }

    public String getActa() {
        return acta;
    }

    public Boolean getCargaCredito() {
        return cargaCredito;
    }

    public Long getFineId() {
        return fineId;
    }

    public Boolean getIniciarPago() {
        return iniciarPago;
    }

    public int getLayout() {
        return layout;
    }

    public String getMonto() {
        return monto;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public SharedPreference getPreference() {
        return preference;
    }

    public ResponseHttp getResponse() {
        return response;
    }

    public void linkPago(View view) {
        medioPagoDialog("linkpago");
    }

    public void masInformacion(View view) {
        // Opens help on top of this screen without finishing it, so back returns here.
        startActivity(new Intent(this, AyudaActivity.class));
    }

    public void mercadoPago(View view) {
        medioPagoDialog("mercadopago");
    }

    @Override
    public void onCancelled() {
        // Redraws whatever layout value is current when the task is cancelled.
        showLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_medios_de_pago);

        // Launching without extras means the credit-purchase flow with no infraction data.
        setCargaCredito(getIntent().getBooleanExtra("cargaCredito", true));
        setIniciarPago(getIntent().getBooleanExtra("iniciarPago", false));

        setActa(getIntent().getStringExtra("acta"));
        setMonto(getIntent().getStringExtra("monto"));
        setFineId(getIntent().getLongExtra("fineId", 0L));

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Municipality and user come from stored preferences; the municipality's method list
        // drives both the visible buttons and the routing in onResume.
        setPreference(new SharedPreference(this));
        setMunicipio(getPreference().getMunicipio());
        usuario = getPreference().getUsuario();

        mFormView = findViewById(R.id.form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        // Reuses the fragment already registered under TAG_TASK_FRAGMENT, so a task started before
        // a rotation keeps reporting here; a new one is added only the first time.
        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

        // Shows the initial layout value, the form, before onResume decides whether to query.
        showLayout();

        View mercadoPago = findViewById(R.id.mercadopago);
        View todoPago = findViewById(R.id.todopago);
        View ecoPago = findViewById(R.id.ecopago);
        View linkPago = findViewById(R.id.linkpago);
        View decidir = findViewById(R.id.decidirpago);
        View pim = findViewById(R.id.pim);

        // Matching is exact per comma-separated entry. Example: "mercadopago,pim" shows only those
        // two buttons, while an entry written with a leading space would match nothing.
        List<String> metodoPago = Arrays.asList(municipio.getMetodoPago().split(","));

        if (metodoPago.contains("mercadopago")) {
            mercadoPago.setVisibility(View.VISIBLE);
        } else {
            mercadoPago.setVisibility(View.GONE);
        }

        if (metodoPago.contains("todopago")) {
            todoPago.setVisibility(View.VISIBLE);
        } else {
            todoPago.setVisibility(View.GONE);
        }

        // One button covers both names because the routing sends both to the Ecopago screens.
        if (metodoPago.contains("ecash") || metodoPago.contains("ecopago")) {
            ecoPago.setVisibility(View.VISIBLE);
        } else {
            ecoPago.setVisibility(View.GONE);
        }

        if (metodoPago.contains("linkpago")) {
            linkPago.setVisibility(View.VISIBLE);
        } else {
            linkPago.setVisibility(View.GONE);
        }

        if (metodoPago.contains("decidir")) {
            decidir.setVisibility(View.VISIBLE);
        } else {
            decidir.setVisibility(View.GONE);
        }

        if (metodoPago.contains("pim")) {
            pim.setVisibility(View.VISIBLE);
        } else {
            pim.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the choice dialog so it is not left attached to a paused or finishing window.
        ocultarDialogo();
    }

    @Override
    public void onPostExecute(ResponseHttp responseHttp) {

        // Task results are handled the same way as a replayed saved response.
        recibirRespuesta(responseHttp);
    }

    @Override
    public void onPreExecute() {
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    /**
     * Values restored here replace those read from the intent in onCreate, and they run before
     * onResume uses them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            String response = savedInstanceState.getString("response");

            if (response != null) {
                // The saved JSON is always rebuilt as a ResponseWS, whatever subtype was saved.
                setResponse(JsonUtils.gson().fromJson(response, ResponseWS.class));
            }

            setCargaCredito(savedInstanceState.getBoolean("cargaCredito"));
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));

            setActa(savedInstanceState.getString("acta"));
            setMonto(savedInstanceState.getString("monto"));
            setFineId(savedInstanceState.getLong("fineId"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays a saved result first, which may redirect and finish before any new query starts.
        if (getResponse() != null) {
            recibirRespuesta(getResponse());
        }

        // Only starts work when the fragment has no recorded task, so returning to this screen
        // does not repeat a query already made.
        if (mTaskFragment.getmTask() == null) {

            String[] metodoPago = getMunicipio().getMetodoPago().split(",");

            if (getCargaCredito()) {

                if (metodoPago.length > 1) {
                    consultarUltimaCarga();
                } else {
                    iniciarCarga(getMunicipio().getMetodoPago());
                }

            } else {

                if (metodoPago.length > 1) {
                    // Skipping the last-payment query lets the user choose a method for a new
                    // infraction payment.
                    if (getIniciarPago()) {
                        setLayout(1);
                        showLayout();
                    } else {
                        consultarUltimoPago();
                    }
                } else {
                    // A single method goes directly to its status screen without a server query.
                    iniciarPagoEstado(getMunicipio().getMetodoPago());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mode and infraction data are saved so onRestoreInstanceState can reapply them over the
        // intent values.
        outState.putBoolean("cargaCredito", cargaCredito);
        outState.putBoolean("iniciarPago", iniciarPago);

        outState.putString("acta", acta);
        outState.putString("monto", monto);
        outState.putLong("fineId", fineId);

        // The response is saved as JSON so onResume can replay it after recreation.
        if (getResponse() != null) {
            outState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this screen instead of opening a parent activity.
        finish();
        return false;
    }

    public void pim(View view) {
        medioPagoDialog("pim");
    }

    @Override
    public void realizarOperacion(Task task) {

        switch (task) {
            case CONSULTAR_ULTIMA_CARGA:
                consultarUltimaCarga();
                break;
            case CONSULTAR_ULTIMO_PAGO:
                consultarUltimoPago();
                break;
            default:
                break;
        }
    }

    /**
     * Retry handler on the connection-error layout; it repeats the task recorded in the fragment
     * and does nothing when none is recorded.
     */
    public void reintentar(View view) {

        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    public void setActa(String acta) {
        this.acta = acta;
    }

    public void setCargaCredito(Boolean cargaCredito) {
        this.cargaCredito = cargaCredito;
    }

    public void setFineId(Long fineId) {
        this.fineId = fineId;
    }

    public void setIniciarPago(Boolean iniciarPago) {
        this.iniciarPago = iniciarPago;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public void setPreference(SharedPreference preference) {
        this.preference = preference;
    }

    /**
     * Also part of TaskCallbacks; the field it sets is what onResume replays and
     * onSaveInstanceState persists.
     */
    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public void todoPago(View view) {
        medioPagoDialog("todopago");
    }
}
