/*
 * Runs a payment screen for one fine: it shows the acta and amount passed in the intent, asks for
 * a DNI, and drives four server tasks (start payment, confirm, cancel, query the last payment)
 * through a task fragment that is looked up by tag. Each result arrives through the TaskCallbacks
 * methods in recibirRespuesta, which uses the error code to pick one of three views and, for some
 * codes, fills the status card in cargarEstado. The flags iniciarPago and confirmarPago decide
 * whether the DNI form or the pay and cancel buttons are shown. Those flags and the last response
 * are saved across recreation, and onResume replays the response or queries the status again.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

/**
 * Implements TaskCallbacks so the task fragment can report start, cancellation and results back to
 * this activity.
 */
@Keep
public class PagoInfraccionPIMActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Tag under which the task fragment is added, so onCreate finds the existing fragment after
     * recreation instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "pago_infraccion_fragment";

    private Usuario usuario;
    private Municipio municipio;
    private SharedPreference preference;

    // UI references.
    private TextInputLayout mDniInputLayout;
    private TextInputEditText mDniText;
    private View mFormTransaccionView;
    private Button mPagarButton;
    private Button mCancelarButton;

    private View mFormView;
    private View mProgressView;
    private View mErrorConexionView;

    /**
     * The amount and acta come from the intent extras and are only displayed; both are also saved
     * and restored with the instance state.
     */
    private String monto;
    private String acta;
    /**
     * Set from every status response in cargarEstado and sent with the cancel and confirm
     * requests; it stays null until a status response has been loaded.
     */
    private String transaccionId;

    /**
     * Last server response, kept so onSaveInstanceState can store it as JSON and onResume can
     * replay it; connection errors clear it so they are not replayed.
     */
    private ResponseHttp response;

    // Layout visible, 0: progress, 1: formulario, 3: error conexion
    private int layout = 1;

    /**
     * Read with a default of 0 when the extra is missing, and sent as the idMulta string when a
     * payment starts.
     */
    private Long fineId;
    /**
     * True shows the DNI form, false shows the pay and cancel buttons instead;
     * habilitarIniciarPago applies it.
     */
    private Boolean iniciarPago = true;
    /**
     * Set by codes 186 and 191; when the status is paid, true hides the form and both buttons
     * instead of reopening the form.
     */
    private Boolean confirmarPago = false;
    private CardView mCardView;


    private SEMFragmentTask mTaskFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_infraccion_pim);
        acta = getIntent().getStringExtra("acta");
        monto = getIntent().getStringExtra("monto");
        fineId = getIntent().getLongExtra("fineId", 0);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preference = new SharedPreference(this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();

        TextView montoText = findViewById(R.id.monto);
        // Double.valueOf throws if the string returned by SEMUtil.stringMonto is not a number, so
        // the monto extra must hold a parseable amount.
        montoText.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(Double.valueOf(SEMUtil.stringMonto(monto)), "$"))));

        TextView actaText = findViewById(R.id.acta);
        actaText.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago, acta)));

        mDniInputLayout = findViewById(R.id.dni_input_layout);
        mDniText = findViewById(R.id.dni_edit_text);
        mDniText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key of a hardware keyboard, so both Enter and the soft
                // keyboard's Done submit the DNI.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    iniciarTransaccion();
                    return true;
                }
                return false;
            }
        });

        mFormView = findViewById(R.id.pago_infraccion_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        mFormTransaccionView = findViewById(R.id.form_transaccion);
        mCardView = findViewById(R.id.cardView);
        // The status card and the pay and cancel buttons stay hidden until a status response
        // reaches cargarEstado.
        mCardView.setVisibility(View.GONE);

        Button mIniciarButton = findViewById(R.id.iniciar_button);
        mIniciarButton.setOnClickListener(new View.OnClickListener() {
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
                confirmarPago();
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
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            // This branch runs only when no fragment with the tag exists, so each activity holds
            // at most one task fragment.
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
    }

    /**
     * Ignored while a task is running, so repeated taps or Enter presses start only one request;
     * the only check is that the DNI is not empty.
     */
    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) {
            return;
        }

        // Reset errors.
        mDniInputLayout.setError(null);
        mDniInputLayout.setErrorEnabled(false);

        // Store values at the time of the attempt.
        String dni = mDniText.getText().toString();

        boolean error = false;
        View focusView = null;

        // Check that the dni is present
        if (TextUtils.isEmpty(dni)) {
            mDniInputLayout.setError(getString(R.string.error_field_required));
            focusView = mDniText;
            error = true;
        }

        if (error) {
            // There was an error; don't start the payment and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // setLayout only records the progress view; it becomes visible when showLayout runs,
            // which onPreExecute does.
            setLayout(0);

            HashMap<String, Object> params = new HashMap<>();
            params.put("usuario", usuario);
            params.put("urlSem", municipio.getUrlSem());
            // fineId comes from getLongExtra or getLong, so it is never null here and converts to
            // its decimal string.
            params.put("idMulta", getFineId().toString());
            params.put("dni", dni);
            mTaskFragment.start(Task.INICIAR_PAGO_VOLUNTARIO_PIM, params);
            Log.d(PagoInfraccionPIMActivity.class.getCanonicalName(), "start -> " + Task.INICIAR_PAGO_VOLUNTARIO_PIM);
        }

    }

    /**
     * Sends the transaction id of the last loaded status, which is null if no status response has
     * arrived yet.
     */
    private void cancelarTransaccion() {

        if (mTaskFragment.isRunning()) {
            return;
        }

        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("transactionId", getTransaccionId());
        mTaskFragment.start(Task.CANCELAR_TRANSACCION_PIM, params);
        Log.d(PagoInfraccionPIMActivity.class.getCanonicalName(), "start -> " + Task.CANCELAR_TRANSACCION_PIM);
    }

    /**
     * Asks for the user's last payment without a transaction id; it runs from onResume when the
     * fragment has no task, and after codes 187 and 191 to refresh the card.
     */
    private void consultarEstado() {

        if (mTaskFragment.isRunning()) {
            return;
        }

        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM, params);
        Log.d(PagoInfraccionPIMActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM);

    }

    /**
     * Confirms the transaction whose id was stored by cargarEstado; the button that calls it is
     * visible only while iniciarPago is false.
     */
    private void confirmarPago() {

        if (mTaskFragment.isRunning()) {
            return;
        }

        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("transactionId", getTransaccionId());
        mTaskFragment.start(Task.COMPLETAR_OPERACION_PIM, params);
        Log.d(PagoInfraccionPIMActivity.class.getCanonicalName(), "start -> " + Task.COMPLETAR_OPERACION_PIM);
    }

    /**
     * Hides all three views first, so exactly one is visible for 0, 1 or 3, and none for any other
     * value.
     */
    private void showLayout() {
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
            default:
                break;
        }
    }

    /**
     * The response is stored before the switch so it can be saved and replayed. Only codes 186,
     * 192 and 193 fall through to cargarEstado. Any unlisted code returns without touching the
     * layout, so whichever view was showing (often the progress view) stays visible.
     */
    private void recibirRespuesta(ResponseHttp response) {
        this.setResponse(response);
        switch (response.getErrorCode()) {
            // Connection failures clear the stored response, so onResume does not replay them, and
            // show the connection error view.
            case -2:
            case -1:
            case 7:
                setResponse(null);
                setLayout(3);
                showLayout();
                return;
            case 1:
            case 189:
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), response.getMessageError(), Toast.LENGTH_LONG).show();
                return;
            // Session errors hand off to SEMUtil.cerrarSesion with the server message and change
            // no views here.
            case 11:
                SEMUtil.cerrarSesion(this, response.getMessageError());
                return;
            case 186:
                setLayout(1);
                showLayout();
                setConfirmarPago(true);
                break;
            // Shows the message and then queries the status again, so the card reflects the
            // transaction after the server's answer.
            case 187:
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), response.getMessageError(), Toast.LENGTH_LONG).show();
                consultarEstado();
                return;
            // Marks the payment as confirmed before querying, so a paid status then hides the form
            // and both buttons.
            case 191:
                setLayout(1);
                showLayout();
                setConfirmarPago(true);
                consultarEstado();
                return;
            case 192:
            case 193:
                setLayout(1);
                showLayout();
                break;
            // Reopens the DNI form without loading the status card.
            case 195:
                setLayout(1);
                showLayout();
                setIniciarPago(true);
                habilitarIniciarPago();
                return;
            default:
                return;
        }

        // The cast requires responses with codes 186, 192 and 193 to be ResponseWS objects; a
        // restored response is always one, since onRestoreInstanceState deserialises to that
        // class.
        cargarEstado((ResponseWS) response);
    }

    /**
     * Stores the transaction id, hides the cancel button, then lets the status branch decide
     * whether the cancel button shows again. A status outside the four known ones leaves the
     * status text and the form as they were.
     */
    private void cargarEstado(ResponseWS response) {
        this.setTransaccionId(response.getExtra().getTransactionId());
        mCancelarButton.setVisibility(View.GONE);
        mCardView.setVisibility(View.VISIBLE);

        if (response.getExtra().getNroDocumento() != null && !response.getExtra().getNroDocumento().isEmpty()) {
            mDniText.setText(response.getExtra().getNroDocumento());
        }

        TextView estado = findViewById(R.id.estadoUltOp);
        if (response.getExtra().getEstado().equals(EstadoPIM.CANCELADA.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_user_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoPIM.DEVUELTA.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_reintegrada))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (response.getExtra().getEstado().equals(EstadoPIM.PAGA.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_payed))));
            // For a paid status, confirmarPago decides whether the user may start a new payment
            // (false) or is shown no further actions (true).
            if (!getConfirmarPago()) {
                setIniciarPago(true);
                habilitarIniciarPago();
            } else {
                mFormTransaccionView.setVisibility(View.GONE);
                mPagarButton.setVisibility(View.GONE);
                mCancelarButton.setVisibility(View.GONE);
            }
        } else if (response.getExtra().getEstado().equals(EstadoPIM.PENDIENTE.getNombre())) {
            estado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            setIniciarPago(false);
            habilitarIniciarPago();
        }

        TextView actaUltOp = findViewById(R.id.actaUltop);
        // Shows tipoMulta and codigoMulta joined by a dash, for example A and 123 give A-123; the
        // text is empty when tipoMulta is null.
        actaUltOp.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago,
                (response.getExtra().getTipoMulta() != null ? response.getExtra().getTipoMulta() + "-" + response.getExtra().getCodigoMulta() : ""))));

        TextView montoUltOp = findViewById(R.id.montoUltOp);
        montoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(SEMUtil.convertirMonto(response.getExtra().getMonto()), "$"))));


    }

    /**
     * The DNI form and the pay and cancel buttons are never visible together; the flag picks one
     * set.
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

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // The activity finishes here, so up navigation does not go on to the parent activity.
        return false;
    }

    /**
     * Shows whatever layout was recorded just before the task started, normally the progress view
     * set by each request method.
     */
    @Override
    public void onPreExecute() {
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {

    }

    @Override
    public void onCancelled() {
        // Re-applies the recorded layout without changing it.
        showLayout();
    }

    /**
     * Re-runs the request that matches the given task, reading fresh values such as the DNI field;
     * each target returns early if a task is still running.
     */
    @Override
    public void realizarOperacion(Task task) {
        if (task != null) {
            switch (task) {
                case CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM:
                    consultarEstado();
                    break;
                case INICIAR_PAGO_VOLUNTARIO_PIM:
                    iniciarTransaccion();
                    break;
                case COMPLETAR_OPERACION_PIM:
                    confirmarPago();
                    break;
                case CANCELAR_TRANSACCION_PIM:
                    cancelarTransaccion();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPostExecute(ResponseHttp result) {
        // All results go through recibirRespuesta, so the view and flag handling is the same for
        // results, replays and retries.
        recibirRespuesta(result);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (getResponse() != null) {
            // The response is stored only when present, so a cleared connection error leaves no
            // key and nothing is replayed.
            savedInstanceState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
        savedInstanceState.putString("monto", getMonto());
        savedInstanceState.putString("acta", getActa());
        savedInstanceState.putBoolean("iniciarPago", getIniciarPago());
        savedInstanceState.putString("transaccionId", getTransaccionId());
        savedInstanceState.putLong("fineId", getFineId());
        savedInstanceState.putBoolean("confirmarPago", getConfirmarPago());
    }

    /**
     * Runs after onCreate and before onResume, so these values replace the intent extras and are
     * in place before onResume replays the response.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String savedResponse = savedInstanceState.getString("response");
            if (savedResponse != null) {
                this.setResponse(JsonUtils.gson().fromJson(savedResponse, ResponseWS.class));
            }
            this.setMonto(savedInstanceState.getString("monto"));
            this.setActa(savedInstanceState.getString("acta"));
            this.setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            this.setTransaccionId(savedInstanceState.getString("transaccionId"));
            this.setFineId(savedInstanceState.getLong("fineId"));
            this.setConfirmarPago(savedInstanceState.getBoolean("confirmarPago"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays the saved response only when no task is running, so it cannot overwrite a
        // request still in progress.
        if (getResponse() != null && !mTaskFragment.isRunning()) {
            recibirRespuesta(getResponse());
        }

        // Queries the status when the fragment holds no task, for example on first start;
        // otherwise the earlier response or running task sets the screen.
        if (mTaskFragment.getmTask() == null) {
            consultarEstado();
        }

    }

    /**
     * Click handler with a View parameter, used by the retry control on the connection error view;
     * it repeats the fragment's last task and does nothing when there is none.
     */
    public void reintentar(View view) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    /**
     * Opens AyudaActivity on top of this screen without changing any payment state.
     */
    public void masInformacion(View v) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public String getActa() {
        return acta;
    }

    public void setActa(String acta) {
        this.acta = acta;
    }

    public String getTransaccionId() {
        return transaccionId;
    }

    public void setTransaccionId(String transaccionId) {
        this.transaccionId = transaccionId;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public Boolean getIniciarPago() {
        return iniciarPago;
    }

    public void setIniciarPago(Boolean iniciarPago) {
        this.iniciarPago = iniciarPago;
    }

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

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public SharedPreference getPreference() {
        return preference;
    }

    public void setPreference(SharedPreference preference) {
        this.preference = preference;
    }

    /**
     * Required by TaskCallbacks; recibirRespuesta and onRestoreInstanceState also set the stored
     * response through it.
     */
    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public ResponseHttp getResponse() {
        return this.response;
    }
}
