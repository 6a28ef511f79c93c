/*
 * Lets a user start, complete or cancel a payment transaction, and shows the state of the last
 * one. Each action puts its parameters in a map and starts a task on a task fragment found by tag.
 * Results come back through onPostExecute to recibirRespuesta, which picks a view from the
 * response error code. The int layout and the iniciarPago flag decide what is visible, and both
 * are saved with the last response so a recreated screen can redraw and replay it. onCreate builds
 * the views and the fragment; the first onResume redraws and queries the last transaction when the
 * fragment has no task.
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
import ar.edu.ixterio.semmobile.model.EstadoPIM;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.ResponseHttp;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import ar.edu.ixterio.semmobile.model.Usuario;
import ar.edu.ixterio.semmobile.tasks.Task;
import ar.edu.ixterio.semmobile.tasks.TaskCallbacks;
import ar.edu.ixterio.semmobile.util.JsonUtils;
import ar.edu.ixterio.semmobile.util.SEMUtil;

import java.util.HashMap;

@Keep
public class ComprarCreditoPIMActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Tag under which the task fragment is registered, so onCreate finds the instance the
     * FragmentManager restored after recreation instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "cta_cte_fragment";

    private SharedPreference preference;
    private Usuario usuario;
    private Municipio municipio;

    // UI references.
    private View mFormTransaccion;
    private View mFormView;
    private View mProgressView;
    private View mErrorConexionView;
    private TextInputEditText mMontoText;
    private TextInputLayout mMontoInputLayout;
    private TextInputEditText mDniEditText;
    private TextInputLayout mDniInputLayout;
    private CardView mCardView;
    private Button mPagarButton;
    private Button mCancelarButton;

    /**
     * View code read by showLayout: 0 is progress, 1 is the form, 3 is the connection error, and
     * any other value hides all three.
     */
    private int layout = 1;
    /**
     * true shows the start form (DNI and amount) and hides the pay and cancel buttons; false does
     * the opposite, for a transaction that is still pending.
     */
    private Boolean iniciarPago = true;
    /**
     * Taken from a state response in cargarEstado and sent by completarPago and
     * cancelarTransaccion.
     */
    private String transaccionId;
    /**
     * true until this instance's first onResume: only a new or recreated screen replays the stored
     * response, so coming back from another screen does not handle it again.
     */
    private boolean reconstruir = true;
    /**
     * Amount as sent to the server, already without decimals; kept in saved state with the other
     * fields.
     */
    private String monto;
    /**
     * Last response received, kept so onSaveInstanceState can store it and onResume can replay it;
     * it is set to null for connection errors, so those are not replayed.
     */
    private ResponseHttp response;
    private SEMFragmentTask mTaskFragment;

    /**
     * Does nothing while a task runs. setLayout(0) only records the progress code; the view
     * changes at the next showLayout call, such as the one in onPreExecute.
     */
    private void cancelarTransaccion() {
        if (mTaskFragment.isRunning()) return;
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("transactionId", getTransaccionId());
        mTaskFragment.start(Task.CANCELAR_TRANSACCION_PIM, params);
        Log.d(ComprarCreditoPIMActivity.class.getCanonicalName(),
                "start -> " + Task.CANCELAR_TRANSACCION_PIM);
    }

    /**
     * Fills the status card from the response extra. CANCELADA, PAGA and DEVUELTA put the last
     * amount back in the field and show the start form again; PENDIENTE shows pay and cancel
     * instead. A status matching none of these leaves the buttons as they were, but the amount
     * line is still updated.
     */
    private void cargarEstado(ResponseWS response) {

        mCardView.setVisibility(View.VISIBLE);
        setTransaccionId(response.getExtra().getTransactionId());
        // The DNI field is only overwritten when the server sent a non-empty document number, so a
        // typed value is not cleared.
        if (response.getExtra().getNroDocumento() != null &&
                !response.getExtra().getNroDocumento().isEmpty()) {
            mDniEditText.setText(response.getExtra().getNroDocumento());
        }
        TextView estadoUltOp = findViewById(R.id.estadoUltOp);
        if (response.getExtra().getEstado().equals(EstadoPIM.CANCELADA.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_user_cancelled))));
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(response.getExtra().getMonto())));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoPIM.PAGA.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_payed))));
            setIniciarPago(true);
            habilitarIniciarPago();
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(response.getExtra().getMonto())));
        } else if (response.getExtra().getEstado().equals(EstadoPIM.DEVUELTA.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_reintegrada))));
            setIniciarPago(true);
            habilitarIniciarPago();
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(response.getExtra().getMonto())));
        } else if (response.getExtra().getEstado().equals(EstadoPIM.PENDIENTE.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            setIniciarPago(false);
            habilitarIniciarPago();
        }
        TextView montoUltOp = findViewById(R.id.montoUltOp);
        montoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(SEMUtil.convertirMonto(response.getExtra().getMonto()), "$"))));
    }

    /**
     * Same guard and flow as cancelarTransaccion, but asks the server to complete the stored
     * transaction.
     */
    private void completarPago() {
        if (mTaskFragment.isRunning()) return;
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("transactionId", getTransaccionId());
        mTaskFragment.start(Task.COMPLETAR_OPERACION_PIM, params);
        Log.d(ComprarCreditoPIMActivity.class.getCanonicalName(),
                "start -> " + Task.COMPLETAR_OPERACION_PIM);
    }

    /**
     * Sends only the user and the URL, with no transaction id; a reply with code 185 or 192 fills
     * the status card.
     */
    private void consultarEstado() {
        if (mTaskFragment.isRunning()) return;
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.CONSULTAR_ULTIMA_TRANSACCION_PIM, params);
        Log.d(ComprarCreditoPIMActivity.class.getCanonicalName(),
                "start -> " + Task.CONSULTAR_ULTIMA_TRANSACCION_PIM);
    }

    private void habilitarIniciarPago() {
        if (getIniciarPago()) {
            mFormTransaccion.setVisibility(View.VISIBLE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
        } else {
            mFormTransaccion.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears earlier errors, then checks both fields. Focus goes to the last field that failed,
     * and because the amount is checked after the DNI, it lands on the amount when both fail. The
     * request is only started when every check passes.
     */
    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) return;

        mMontoInputLayout.setError(null);
        mMontoInputLayout.setErrorEnabled(false);
        String montoStr = mMontoText.getText().toString();
        mDniEditText.setError(null);
        mDniInputLayout.setErrorEnabled(false);
        String dni = mDniEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // Both the DNI and the amount are required.
        if (TextUtils.isEmpty(dni)) {
            mDniInputLayout.setError(getString(R.string.error_field_required));
            focusView = mDniEditText;
            cancel = true;
        }
        if (TextUtils.isEmpty(montoStr)) {
            mMontoInputLayout.setError(getString(R.string.error_field_required));
            focusView = mMontoText;
            cancel = true;
        } else if (!SEMUtil.esMonto(montoStr)) {
            mMontoInputLayout.setError(getString(R.string.error_monto_invalido));
            focusView = mMontoText;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't start the transaction and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            setLayout(0);
            // The typed amount is parsed and stored without decimals before sending.
            setMonto(SEMUtil.montoSinDecimales(Double.valueOf(montoStr)).toString());
            HashMap<String, Object> params = new HashMap<>();
            params.put("usuario", usuario);
            params.put("urlSem", municipio.getUrlSem());
            params.put("dni", dni);
            params.put("monto", getMonto());
            mTaskFragment.start(Task.INICIAR_TRANSACCION_PIM, params);
            Log.d(ComprarCreditoPIMActivity.class.getCanonicalName(),
                    "start -> " + Task.INICIAR_TRANSACCION_PIM);
        }
    }

    /**
     * Stores the response before branching so it survives recreation. Codes -2, -1 and 7 show the
     * connection error; 1, 188 and 189 show the form and the server message; 11 ends the session;
     * 185 and 192 load the status card; 187 switches to pay and cancel; 190 queries the state
     * again; 194 only shows the form. Any other code leaves the current view, which may still be
     * the progress bar.
     */
    private void recibirRespuesta(ResponseHttp response) {
        setResponse(response);
        switch (response.getErrorCode()) {
            case -2:
            case -1:
            case 7:
                setResponse(null);
                setLayout(3);
                showLayout();
                break;
            case 1:
            case 188:
            case 189:
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), response.getMessageError(),
                        Toast.LENGTH_LONG).show();
                break;
            case 11:
                SEMUtil.cerrarSesion(this, response.getMessageError());
                break;
            case 185:
            case 192:
                setLayout(1);
                showLayout();
                // These codes must arrive as a ResponseWS or this cast throws ClassCastException;
                // responses restored from saved state are always ResponseWS.
                cargarEstado((ResponseWS) response);
                break;
            case 187:
                setLayout(1);
                showLayout();
                setIniciarPago(false);
                habilitarIniciarPago();
                break;
            case 190:
                setLayout(1);
                showLayout();
                consultarEstado();
                break;
            case 194:
                setLayout(1);
                showLayout();
                break;
            default:
                break;
        }
    }

    /**
     * All three views are hidden first so that exactly one is visible afterwards; an unknown
     * layout code returns early and leaves none shown.
     */
    private void showLayout() {
        View view = null;
        mProgressView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mErrorConexionView.setVisibility(View.GONE);

        switch (getLayout()) {
            case 0:
                view = mProgressView;
                break;
            case 3:
                view = mErrorConexionView;
                break;
            case 1:
                view = mFormView;
                break;
            default:
                return;
        }
        view.setVisibility(View.VISIBLE);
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

    public String getTransaccionId() {
        return transaccionId;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    /**
     * The View parameter matches the signature Android requires for handlers named in a layout's
     * onClick attribute.
     */
    public void masInformacion(View view) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    @Override
    public void onCancelled() {
        showLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprar_credito_pim);
        Toolbar myToolbar = findViewById(R.id.appbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        preference = new SharedPreference(this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();

        mFormTransaccion = findViewById(R.id.form_transaccion);
        mFormView = findViewById(R.id.cta_cte_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);
        mCardView = findViewById(R.id.cardView);
        mCardView.setVisibility(View.GONE);
        mMontoText = findViewById(R.id.monto_edit_text);
        mMontoInputLayout = findViewById(R.id.monto_input_layout);
        mDniEditText = findViewById(R.id.dni_edit_text);
        mDniInputLayout = findViewById(R.id.dni_input_layout);
        Button mConfirmButton = findViewById(R.id.iniciar_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccion();
            }
        });
        mPagarButton = findViewById(R.id.pago_button);
        mPagarButton.setVisibility(View.GONE);
        mPagarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completarPago();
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

        // Task Fragment management
        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction()
                    .add(mTaskFragment, TAG_TASK_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPostExecute(ResponseHttp response) {
        recibirRespuesta(response);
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
        // Restore value of members from saved state
        if (savedInstanceState != null) {
            String responseString = savedInstanceState.getString("response");
            if (responseString != null) {
                setResponse(JsonUtils.gson().fromJson(responseString, ResponseWS.class));
            }
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setLayout(savedInstanceState.getInt("layout"));
            setTransaccionId(savedInstanceState.getString("transaccionId"));
            setMonto(savedInstanceState.getString("monto"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!reconstruir) return;
        reconstruir = false;
        showLayout();
        habilitarIniciarPago();
        if (getResponse() != null && !mTaskFragment.isRunning()) {
            recibirRespuesta(getResponse());
        }
        if (mTaskFragment.getmTask() == null) {
            consultarEstado();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (getResponse() != null) {
            String responseString = JsonUtils.gson().toJson(getResponse());
            savedInstanceState.putString("response", responseString);
        }
        savedInstanceState.putBoolean("iniciarPago", getIniciarPago());
        savedInstanceState.putInt("layout", layout);
        savedInstanceState.putString("transaccionId", getTransaccionId());
        savedInstanceState.putString("monto", getMonto());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    @Override
    public void realizarOperacion(Task task) {
        if (task != null) {
            switch (task) {
                case INICIAR_TRANSACCION_PIM:
                    iniciarTransaccion();
                    break;
                case COMPLETAR_OPERACION_PIM:
                    completarPago();
                    break;
                case CANCELAR_TRANSACCION_PIM:
                    cancelarTransaccion();
                    break;
                case CONSULTAR_ULTIMA_TRANSACCION_PIM:
                    consultarEstado();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Retries the last task the fragment recorded; with none recorded, the click does nothing.
     */
    public void reintentar(View view) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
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

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public void setTransaccionId(String transaccionId) {
        this.transaccionId = transaccionId;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
