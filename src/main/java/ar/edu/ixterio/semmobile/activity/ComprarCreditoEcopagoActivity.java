/*
 * Lets a user buy credit through Ecopago by driving one retained SEMFragmentTask through three
 * server calls: query the last transaction, start a new one for a typed amount, or cancel a
 * pending one. onResume runs the first query once. Every reply comes back through onPostExecute
 * into recibirRespuesta, whose switch on the error code picks the visible panel and the next step.
 * The layout field selects the progress, form or connection-error panel, while iniciarPago
 * switches the form between amount entry and the pay/cancel buttons. The last response, amount,
 * flag and preferenceId are saved in the bundle so a recreated activity can replay them.
 */
package ar.edu.ixterio.semmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.EstadoEcopago;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.ResponseHttp;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import ar.edu.ixterio.semmobile.model.Usuario;
import ar.edu.ixterio.semmobile.tasks.Task;
import ar.edu.ixterio.semmobile.tasks.TaskCallbacks;
import ar.edu.ixterio.semmobile.util.JsonUtils;
import ar.edu.ixterio.semmobile.util.SEMUtil;

import java.util.HashMap;

/**
 * Compra de crédito con Ecopago: como el pago de una infracción con Ecopago, con un monto a
 * ingresar en lugar de la infracción. Una carga iniciada o pendiente se paga en la página de
 * Ecopago.
 */
@Keep
public class ComprarCreditoEcopagoActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Fixed tag under which the retained task fragment is found again after the activity is
     * recreated.
     */
    private static final String TAG_TASK_FRAGMENT = "cta_cte_fragment";
    private Button mPagarButton;
    private Button mCancelarButton;
    private View mProgressView;
    private View mFormView;
    private View mErrorConexionView;
    private View mFormTransaccionView;
    private CardView mCardView;
    private TextInputEditText mMontoText;
    private TextInputLayout mMontoInputLayout;
    private String monto;
    private String preferenceId;
    /**
     * true shows the amount form for a new payment; false hides it and shows the Pagar and
     * Cancelar buttons for a pending transaction.
     */
    private Boolean iniciarPago = true;
    /**
     * Panel that showLayout makes visible: 0 progress, 1 form, 3 connection error; any other value
     * hides all three. It is not put in the bundle, so a recreated activity starts back at 1.
     */
    private int layout = 1;

    private SEMFragmentTask mTaskFragment;
    /**
     * Last reply, kept so onResume can replay it after recreation; cleared on connection errors so
     * a failed reply is not replayed.
     */
    private ResponseHttp response;
    private Usuario usuario;
    private Municipio municipio;

    /**
     * Cancels the transaction identified by the preferenceId that cargarEstado stored; a 171 reply
     * then queries the status again. The isRunning guard drops the click while another call is in
     * flight, because the fragment holds a single task.
     */
    private void cancelarTransaccion() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        // Only records the progress panel; it appears at the next showLayout, such as the one in
        // onPreExecute.
        setLayout(0);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("usuario", usuario);
        extras.put("urlSem", municipio.getUrlSem());
        extras.put("preferenceId", preferenceId);
        mTaskFragment.start(Task.CANCELAR_TRANSACCION_ECOPAGO, extras);
        Log.d(ComprarCreditoEcopagoActivity.class.getCanonicalName(),
                "start -> " + Task.CANCELAR_TRANSACCION_ECOPAGO);
    }

    /**
     * Fills the status card from a 170 reply and decides the next allowed action: a cancelled or
     * paid transaction lets the user start a new one, and a pending one shows Pagar and Cancelar
     * instead. An estado matching none of the three names leaves iniciarPago as it was.
     */
    private void cargarEstado(ResponseWS result) {
        mCardView.setVisibility(View.VISIBLE);
        // Kept for cancelarTransaccion and saved in the bundle.
        preferenceId = result.getExtra().getPreferenceId();
        TextView textView = findViewById(R.id.estadoUltOp);
        if (result.getExtra().getEstado().equals(EstadoEcopago.CANCELADA.getNombre())) {
            textView.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_user_cancelled))));
            iniciarPago = true;
        } else if (result.getExtra().getEstado().equals(EstadoEcopago.PAGA.getNombre())) {
            textView.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_payed))));
            iniciarPago = true;
        } else if (result.getExtra().getEstado().equals(EstadoEcopago.PENDIENTE.getNombre())) {
            textView.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_pending))));
            iniciarPago = false;
        }
        habilitarIniciarPago();
        // The amount arrives in cents, as ResponseWS documents, and is shown through
        // convertirMonto with a $ prefix.
        textView = findViewById(R.id.montoUltOp);
        textView.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago,
                SEMUtil.doubleToString(SEMUtil.convertirMonto(result.getExtra().getMonto()), "$"))));
    }

    /**
     * Asks for the user's last Ecopago transaction; the reply is 170 with its status, or 174 when
     * there is none.
     */
    private void consultarEstado() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("usuario", usuario);
        extras.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.CONSULTAR_ULTIMA_TRANSACCION_ECOPAGO, extras);
        Log.d(ComprarCreditoEcopagoActivity.class.getCanonicalName(),
                "start -> " + Task.CONSULTAR_ULTIMA_TRANSACCION_ECOPAGO);
    }

    private void habilitarIniciarPago() {
        // The amount form and the two buttons are mutually exclusive, so exactly one set is
        // visible.
        mFormTransaccionView.setVisibility(iniciarPago ? View.VISIBLE : View.GONE);
        mPagarButton.setVisibility(iniciarPago ? View.GONE : View.VISIBLE);
        mCancelarButton.setVisibility(iniciarPago ? View.GONE : View.VISIBLE);
    }

    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        // Clears any error left by the previous attempt before validating again.
        mMontoInputLayout.setError(null);
        mMontoInputLayout.setErrorEnabled(false);
        String montoStr = mMontoText.getText().toString();
        // Empty input, and input rejected by esMonto, each set an error on the field and return
        // before any call is made.
        if (TextUtils.isEmpty(montoStr)) {
            mMontoInputLayout.setError(getString(R.string.error_field_required));
            mMontoText.requestFocus();
            return;
        }
        if (!SEMUtil.esMonto(montoStr)) {
            mMontoInputLayout.setError(getString(R.string.error_monto_invalido));
            mMontoText.requestFocus();
            return;
        }
        setLayout(0);
        // The typed text is parsed to a Double and passed through montoSinDecimales; its string
        // form is both sent and kept for the bundle.
        monto = SEMUtil.montoSinDecimales(Double.valueOf(montoStr)).toString();
        HashMap<String, Object> options = new HashMap<>();
        options.put("usuario", usuario);
        options.put("urlSem", municipio.getUrlSem());
        options.put("monto", monto);
        // A 169 reply opens the Ecopago page through transaccionIniciada.
        mTaskFragment.start(Task.INICIAR_TRANSACCION_ECOPAGO, options);
        Log.d(ComprarCreditoEcopagoActivity.class.getCanonicalName(),
                "start -> " + Task.INICIAR_TRANSACCION_ECOPAGO);
    }

    private void recibirRespuesta(ResponseHttp result) {
        // Stored first so that any reply, even one arriving while the screen is being rebuilt, can
        // be replayed by onResume.
        setResponse(result);
        switch (result.getErrorCode()) {
            // Code 1 returns to the form and shows the server's message.
            case 1:
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), result.getMessageError(),
                        Toast.LENGTH_LONG).show();
                return;
            case 11:
                // Code 11 hands the message to SEMUtil.cerrarSesion instead of staying on this
                // screen.
                SEMUtil.cerrarSesion(this, result.getMessageError());
                return;
            case 7:
            case -1:
            case -2:
                // Connection failures are not kept for replay; the error panel leaves reintentar,
                // which repeats the last task.
                setResponse(null);
                setLayout(3);
                showLayout();
                return;
            case 169: //Transaccion iniciada
                setLayout(1);
                showLayout();
                transaccionIniciada();
                return;
            case 170: // Consultar estado
                setLayout(1);
                showLayout();
                cargarEstado((ResponseWS) result);
                return;
            case 171: //Transaccion cancelada
                setLayout(1);
                showLayout();
                consultarEstado();
                return;
            case 174: //Usuario sin transaccion Ecopago
                setLayout(1);
                showLayout();
                iniciarPago = true;
                habilitarIniciarPago();
                return;
            // Any other code leaves the panels as they were.
            default:
        }
    }

    private void showLayout() {
        mProgressView.setVisibility(layout == 0 ? View.VISIBLE : View.GONE);
        mFormView.setVisibility(layout == 1 ? View.VISIBLE : View.GONE);
        mErrorConexionView.setVisibility(layout == 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the Ecopago page at the preferenceUrl of the stored response, which must be a
     * ResponseWS. From the Pagar button, that response is the 170 status reply that cargarEstado
     * handled. finish() removes this screen, so Back from the page does not return here.
     */
    private void transaccionIniciada() {
        Intent intent = new Intent().setClass(this, EcopagoWebActivity.class);
        intent.putExtra("url", ((ResponseWS) response).getExtra().getPreferenceUrl());
        startActivity(intent);
        finish();
    }

    public void masInformacion(View v) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    /**
     * A cancelled task redraws whichever panel was last recorded.
     */
    @Override
    public void onCancelled() {
        showLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprar_credito_ecopago);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The session user and municipality are read once; every request sends the user and the
        // municipality's urlSem.
        SharedPreference preference = new SharedPreference(this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();

        mFormView = findViewById(R.id.cta_cte_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);
        mFormTransaccionView = findViewById(R.id.form_transaccion);
        mMontoText = findViewById(R.id.monto_edit_text);
        mMontoInputLayout = findViewById(R.id.monto_input_layout);
        mCardView = findViewById(R.id.cardView);
        // The status card stays hidden until cargarEstado has a transaction to show.
        mCardView.setVisibility(View.GONE);

        findViewById(R.id.iniciar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccion();
            }
        });
        mPagarButton = findViewById(R.id.pago_button);
        // Pagar and Cancelar start hidden; habilitarIniciarPago reveals them only for a pending
        // transaction.
        mPagarButton.setVisibility(View.GONE);
        mPagarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transaccionIniciada();
            }
        });
        mCancelarButton = findViewById(R.id.cancelar_button);
        mCancelarButton.setVisibility(View.GONE);
        mCancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelarTransaccion();
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // Reusing the retained fragment keeps a running call alive across recreation, so its reply
        // reaches this new activity; a new fragment is added only when none exists yet.
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
    }

    @Override
    public void onPostExecute(ResponseHttp result) {
        recibirRespuesta(result);
    }

    @Override
    public void onPreExecute() {
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String savedResponse = savedInstanceState.getString("response");
        if (savedResponse != null) {
            // Always rebuilt as ResponseWS, whatever its class was, so the casts in cargarEstado
            // and transaccionIniciada still work on a replayed reply.
            setResponse(JsonUtils.gson().fromJson(savedResponse, ResponseWS.class));
        }
        monto = savedInstanceState.getString("monto");
        // Restored before onResume runs, so the replay there sees these values in place.
        iniciarPago = savedInstanceState.getBoolean("iniciarPago");
        preferenceId = savedInstanceState.getString("preferenceId");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLayout();
        // Replays the saved reply only when no call is running, because a running call delivers
        // its own reply through onPostExecute.
        if (response != null && !mTaskFragment.isRunning()) {
            recibirRespuesta(response);
        }
        // getmTask is null only before this fragment has started any task, so the status is
        // queried on first open but not after recreation.
        if (mTaskFragment.getmTask() == null) {
            consultarEstado();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (response != null) {
            // Serialized with the same Gson that onRestoreInstanceState uses to read it back.
            outState.putString("response", JsonUtils.gson().toJson(response));
        }
        outState.putString("monto", monto);
        outState.putBoolean("iniciarPago", iniciarPago);
        outState.putString("preferenceId", preferenceId);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    @Override
    public void realizarOperacion(Task task) {
        // Maps a task back to the method that starts it; null, and tasks this screen does not run,
        // are ignored.
        if (task != null) {
            switch (task) {
                case CONSULTAR_ULTIMA_TRANSACCION_ECOPAGO:
                    consultarEstado();
                    break;
                case INICIAR_TRANSACCION_ECOPAGO:
                    iniciarTransaccion();
                    break;
                case CANCELAR_TRANSACCION_ECOPAGO:
                    cancelarTransaccion();
                    break;
                default:
            }
        }
    }

    public void reintentar(View v) {
        // Repeats the last task with the current field values; for iniciarTransaccion this
        // re-reads and re-validates the amount.
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }
}
