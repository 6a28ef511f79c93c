/*
 * Runs the card-payment flow for one fine: it shows the fine's amount and record, asks the backend
 * for the last transaction's state, and either lets the user start a new payment or continue or
 * cancel a pending one. Each backend call goes through a retained SEMFragmentTask, whose callbacks
 * come back here, and recibirRespuesta routes every result by its error code. The last response,
 * the layout index and the payment fields are kept across recreation through the saved-instance
 * bundle, and onResume replays the stored response. A started or pending transaction is written to
 * the stored Decidir preference before control passes to DecidirWebActivity, and this screen
 * finishes.
 */
package ar.edu.ixterio.semmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Decidir;
import ar.edu.ixterio.semmobile.model.EstadoDecidir;
import ar.edu.ixterio.semmobile.model.MetodoPago;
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
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
public class PagoInfraccionDecidirActivity extends AppCompatActivity implements TaskCallbacks {
    private View mProgressView;
    private View mFormView;
    private View mErrorConexionView;
    private View mFormTransaccionView;
    private CardView mCardView;
    private Button mPagarButton;
    private Button mCancelarButton;
    private Spinner mMetodoPagoSpinner;
    /**
     * Last result received from a task. onResume replays it after recreation, and
     * onSaveInstanceState stores it as JSON.
     */
    private ResponseHttp response;
    private SEMFragmentTask mTaskFragment;
    /**
     * Tag that lets onCreate find the same task fragment again after a configuration change,
     * instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "pago_infraccion_fragment";

    private SharedPreference preference;
    private Municipio municipio;
    private Usuario usuario;
    private String acta;
    private String monto;
    private MetodoPago metodoPago;
    private Long codTran;
    /**
     * True means the last operation is closed, so the start form is offered. False means it is
     * pending, so the pay and cancel buttons show instead.
     */
    private Boolean iniciarPago = Boolean.TRUE;
    private String preferenceId;
    private String idPago;
    private Long fineId;
    private Boolean confirmarPago = Boolean.FALSE;
    private String tipo;
    /**
     * Which view showLayout reveals: 0 progress, 1 form, 3 connection error. It starts at 1, so
     * the form is the default.
     */
    private int layout = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_infraccion_decidir);
        acta = getIntent().getStringExtra("acta");
        monto = getIntent().getStringExtra("monto");
        // When the intent carries no fineId, it becomes 0. That value is later sent as the fine
        // number when a transaction starts.
        fineId = getIntent().getLongExtra("fineId", 0);

        Toolbar myToolbar = findViewById(R.id.appbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preference = new SharedPreference(this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();
        mMetodoPagoSpinner = findViewById(R.id.cmb_metodo_pago);
        TextView montoText = findViewById(R.id.monto);
        // The raw amount string is normalised by stringMonto, parsed as a Double, and then
        // formatted with a "$" sign for display.
        montoText.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(Double.valueOf(SEMUtil.stringMonto(monto)), "$"))));
        TextView actaText = findViewById(R.id.acta);
        actaText.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago, acta)));
        mFormView = findViewById(R.id.pago_infraccion_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);
        mFormTransaccionView = findViewById(R.id.form_transaccion);
        mCardView = findViewById(R.id.cardView);
        // The last-operation card stays hidden until a state response arrives in cargarEstado.
        mCardView.setVisibility(View.GONE);

        Button iniciar = findViewById(R.id.iniciar_button);
        iniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccion();
            }
        });

        mPagarButton = findViewById(R.id.pago_button);
        // Pay and cancel only apply to a pending transaction, so habilitarIniciarPago reveals them
        // later.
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

        // The fragment runs the requests and calls back into this activity, so a request in flight
        // is not lost on rotation.
        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
    }

    /**
     * Retries whichever task the fragment last ran, with freshly built parameters. It does nothing
     * if no task has run yet.
     */
    public void reintentar(View v) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    /**
     * First request of the flow, started from onResume. Its result is expected to carry code 92,
     * which loads the payment methods and then queries the state.
     */
    private void obtenerParametrosDecidir() {
        // Each starter returns early while a task runs, so only one request is ever in flight.
        // setLayout(0) only records the progress view; onPreExecute is what shows it.
        if (mTaskFragment.isRunning())
            return;
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.OBTENER_PARAMETROS_DECIDIR_TASK, params);
        Log.d(PagoInfraccionDecidirActivity.class.getCanonicalName(), "start -> " + Task.OBTENER_PARAMETROS_DECIDIR_TASK);
    }

    private void consultarEstado() {
        if (mTaskFragment.isRunning())
            return;
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        // The op value selects fine-payment transactions, so the last transaction looked up is of
        // the same kind as the one iniciarTransaccion creates.
        params.put("op", "DECIDIR_FINE_VOLUNTARY_PAYMENT");
        mTaskFragment.start(Task.CONSULTAR_ULTIMA_TRANSACCION, params);
        Log.d(PagoInfraccionDecidirActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ULTIMA_TRANSACCION);
    }

    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning())
            return;
        setLayout(0);
        // The chosen method is stored in the field so that transaccionIniciada and
        // cargarMetodosPagos can reuse it later.
        MetodoPago metodoPago = (MetodoPago) mMetodoPagoSpinner.getItemAtPosition(mMetodoPagoSpinner.getSelectedItemPosition());
        setMetodoPago(metodoPago);
        // Overwrites the monto field with the amount in montoSinDecimales form. Any later parse or
        // save of monto therefore starts from this form, not the intent's string.
        setMonto(SEMUtil.montoSinDecimales(Double.valueOf(SEMUtil.stringMonto(monto))).toString());
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("metodoDePago", getMetodoPago().getName());
        params.put("monto", getMonto());
        // The fine id, not the acta text, is what is sent as nroActa.
        params.put("nroActa", getFineId().toString());
        params.put("op", "DECIDIR_FINE_VOLUNTARY_PAYMENT");
        mTaskFragment.start(Task.INICIAR_TRANSACCION_DECIDIR, params);
        Log.d(PagoInfraccionDecidirActivity.class.getCanonicalName(), "start -> " + Task.INICIAR_TRANSACCION_DECIDIR);
    }

    private void cancelarTransaccion() {
        if (mTaskFragment.isRunning())
            return;
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        // Requires codTran to have been set by an earlier state response, since the code is sent
        // as text.
        params.put("codigo", getCodTran().toString());
        mTaskFragment.start(Task.CANCELAR_TRANSACCION_DECIDIR, params);
        Log.d(PagoInfraccionDecidirActivity.class.getCanonicalName(), "start -> " + Task.CANCELAR_TRANSACCION_DECIDIR);
    }

    @Override
    public void onPreExecute() {
        // Reveals whichever layout the starter set, which is normally the progress view.
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    public void onCancelled() {
        // A cancelled task leaves the layout index as the starter set it, usually showing
        // progress.
        showLayout();
    }

    @Override
    public void onPostExecute(ResponseHttp response) {
        recibirRespuesta(response);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this before onResume, so a restored response is ready to be replayed
        // there.
        if (savedInstanceState != null) {
            String responseSerializer = savedInstanceState.getString("response");
            if (responseSerializer != null) {
                // The response is always rebuilt as ResponseWS, the type that transaccionIniciada
                // and cargarEstado cast to.
                setResponse(JsonUtils.gson().fromJson(responseSerializer, ResponseWS.class));
            }
            // codTran is saved only when set. A missing key restores as 0, not null.
            setCodTran(savedInstanceState.getLong("codTran", 0));
            setMonto(savedInstanceState.getString("monto"));
            setActa(savedInstanceState.getString("acta"));
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setPreferenceId(savedInstanceState.getString("preferenceId"));
            setIdPago(savedInstanceState.getString("idPago"));
            setFineId(savedInstanceState.getLong("fineId"));
            setConfirmarPago(savedInstanceState.getBoolean("confirmarPago"));
            setTipo(savedInstanceState.getString("tipo"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays a saved result only when no new request is running, so the screen rebuilds to
        // the same state.
        if (getResponse() != null && !mTaskFragment.isRunning())
            recibirRespuesta(getResponse());
        // Starts the flow only if the fragment has never run a task. A retained fragment keeps its
        // last task, so rotation does not restart the flow.
        if (mTaskFragment.getmTask() == null)
            obtenerParametrosDecidir();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (getResponse() != null)
            savedInstanceState.putString("response", JsonUtils.gson().toJson(getResponse()));
        savedInstanceState.putString("monto", getMonto());
        savedInstanceState.putString("acta", getActa());
        savedInstanceState.putBoolean("iniciarPago", getIniciarPago());
        if (getCodTran() != null)
            savedInstanceState.putLong("codTran", getCodTran());
        savedInstanceState.putString("idPago", getIdPago());
        savedInstanceState.putLong("fineId", getFineId());
        savedInstanceState.putBoolean("confirmarPago", getConfirmarPago());
        savedInstanceState.putString("tipo", getTipo());
    }

    private void recibirRespuesta(ResponseHttp response) {
        // The response is kept first because transaccionIniciada reads it back through
        // getResponse. Codes not listed below leave it stored but change no view.
        this.setResponse(response);
        switch (response.getErrorCode()) {
            case -2:
            case -1:
            case 7:
                // Connection-type failures drop the response so onResume will not replay it, and
                // show the error view with its retry.
                setResponse(null);
                setLayout(3);
                showLayout();
                break;
            case 11:
                // This code ends the user's session with the server's message.
                SEMUtil.cerrarSesion(this, response.getMessageError());
                break;
            case 78:
            case 79:
            case 80:
            case 81:
            case 83:
            case 84:
            case 86:
            case 88:
            case 89:
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), response.getMessageError(), Toast.LENGTH_LONG).show();
                break;
            // The response carries a started transaction, so its data is handed to the web payment
            // screen. The state query after it is still issued.
            case 82:
                transaccionIniciada();
                consultarEstado();
                break;
            case 85:
                setLayout(1);
                showLayout();
                transaccionIniciada();
                break;
            case 87:
                setLayout(1);
                // Shows the form and fills the last-operation card from the response's extra data.
                showLayout();
                cargarEstado((ResponseWS) response);
                break;
            case 90:
                consultarEstado();
                break;
            case 92:
                // Methods are loaded from preferences before the state query, and the response is
                // cleared so a replay will not start this chain again.
                cargarMetodosPagos();
                setResponse(null);
                consultarEstado();
                break;
        }
    }

    @Override
    public void realizarOperacion(Task task) {
        if (task != null) {
            switch (task) {
                case OBTENER_PARAMETROS_DECIDIR_TASK:
                    obtenerParametrosDecidir();
                    break;
                case CONSULTAR_ULTIMA_TRANSACCION:
                    consultarEstado();
                    break;
                case INICIAR_TRANSACCION_DECIDIR:
                    iniciarTransaccion();
                    break;
                case CANCELAR_TRANSACCION_DECIDIR:
                    cancelarTransaccion();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the transaction code and the pending amount from the current response's extra, so the
     * response must be a ResponseWS with extra data. If no method was chosen on this screen, the
     * spinner's current item is used.
     */
    private void transaccionIniciada() {
        setCodTran(((ResponseWS) getResponse()).getExtra().getCodigoTransaccion());
        Decidir decidir = preference.getDecidir();
        decidir.setNroOp(getCodTran().toString());
        if (getMetodoPago() == null)
            setMetodoPago((MetodoPago) mMetodoPagoSpinner.getSelectedItem());
        decidir.setMedioPago(getMetodoPago().getCode().toString());
        Long montoPendiente = ((ResponseWS) getResponse()).getExtra().getMonto();
        // The server's pending amount is used when present; otherwise the local monto field is
        // used.
        decidir.setMonto(montoPendiente != null ? montoPendiente.toString() : getMonto());
        // Decidir is saved before DecidirWebActivity starts, because that activity relies on this
        // stored data. finish removes this screen from the back stack.
        preference.guardarDecidir(decidir);
        startActivity(new Intent().setClass(PagoInfraccionDecidirActivity.this, DecidirWebActivity.class));
        finish();
    }

    /**
     * Compares the state string with each EstadoDecidir name. Only PENDING keeps the pay and
     * cancel buttons. Every other matched state offers a new payment, and an unmatched state
     * leaves the text and buttons unchanged.
     */
    private void cargarEstado(ResponseWS response) {
        mCardView.setVisibility(View.VISIBLE);
        setCodTran(response.getExtra().getCodigoTransaccion());
        TextView estado = findViewById(R.id.estadoUltOp);
        // The transaction code is stored before this check, so cancel can act on the pending
        // transaction shown here.
        if (response.getExtra().getEstado().equals(EstadoDecidir.CANCELLED.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoDecidir.PAYED.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_payed))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoDecidir.SUPERVISOR_USER_CANCELLED.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_supervisor_user_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoDecidir.PENDING.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            setIniciarPago(false);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoDecidir.USER_CANCELLED.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_user_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        }
        TextView actaUltOp = findViewById(R.id.actaUltop);
        actaUltOp.setVisibility(View.GONE);
        TextView montoUltOp = findViewById(R.id.montoUltOp);
        // The server amount goes through convertirMonto before it is formatted with "$".
        montoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(SEMUtil.convertirMonto(response.getExtra().getMonto()), "$"))));
    }

    private void cargarMetodosPagos() {
        // The options come from the list of methods kept in preferences. After recreation, the
        // method chosen earlier is found with the adapter's equality lookup and selected again.
        ArrayAdapter<MetodoPago> dataAdapter = new ArrayAdapter<MetodoPago>(this, android.R.layout.simple_spinner_item, preference.getMetodoPagos());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMetodoPagoSpinner.setAdapter(dataAdapter);
        if (getMetodoPago() != null) {
            int posicion = dataAdapter.getPosition(getMetodoPago());
            mMetodoPagoSpinner.setSelection(posicion);
        }
    }

    /**
     * Switches between the two actions the card allows: start a new payment, or pay or cancel the
     * pending one.
     */
    private void habilitarIniciarPago() {
        if (getIniciarPago()) {
            mFormTransaccionView.setVisibility(View.VISIBLE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
        } else {
            mFormTransaccionView.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }

    public void masInformacion(View v) {
        // Opens the help screen.
        startActivity(new Intent(this, AyudaActivity.class));

    }

    /**
     * Shows the view for the current layout (0 progress, 1 form, 3 connection error) and hides the others.
     */
    private void showLayout() {
        mProgressView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mErrorConexionView.setVisibility(View.GONE);
        // Any index other than 0, 1 or 3 leaves all three views hidden.
        View view = null;
        switch (getLayout()) {
            case 0:
                view = mProgressView;
                break;
            case 1:
                view = mFormView;
                break;
            case 3:
                view = mErrorConexionView;
                break;
            default:
                view = null;

        }
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    public ResponseHttp getResponse() {
        return response;
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    public SharedPreference getPreference() {
        return preference;
    }

    public void setPreference(SharedPreference preference) {
        this.preference = preference;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public String getActa() {
        return acta;
    }

    public void setActa(String acta) {
        this.acta = acta;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public MetodoPago getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(MetodoPago metodoPago) {
        this.metodoPago = metodoPago;
    }

    public Long getCodTran() {
        return codTran;
    }

    public void setCodTran(Long codTran) {
        this.codTran = codTran;
    }

    public Boolean getIniciarPago() {
        return iniciarPago;
    }

    public void setIniciarPago(Boolean iniciarPago) {
        this.iniciarPago = iniciarPago;
    }

    public String getPreferenceId() {
        return preferenceId;
    }

    public void setPreferenceId(String preferenceId) {
        this.preferenceId = preferenceId;
    }

    public String getIdPago() {
        return idPago;
    }

    public void setIdPago(String idPago) {
        this.idPago = idPago;
    }

    /**
     * Saved in the bundle and restored on recreation, alongside the value read from the intent.
     */
    public Long getFineId() {
        return fineId;
    }

    public void setFineId(Long fineId) {
        this.fineId = fineId;
    }

    public Boolean getConfirmarPago() {
        return confirmarPago;
    }

    public void setConfirmarPago(Boolean confirmarPago) {
        this.confirmarPago = confirmarPago;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Only records the index. The views change when showLayout runs next.
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }
}
