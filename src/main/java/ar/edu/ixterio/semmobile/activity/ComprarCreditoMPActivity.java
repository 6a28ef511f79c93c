/*
 * Drives a screen for buying credit through Mercado Pago, using a server-side transaction that
 * this activity starts, queries, cancels and confirms through task requests run by
 * SEMFragmentTask. On resume with no task it asks for the last transaction's state.
 * recibirRespuesta dispatches each reply by error code, switching the visible panel and the amount
 * form or pay/cancel buttons. Paying fetches the checkout preference by the server's preferenceId,
 * launches the Mercado Pago checkout, and on an approved payment stores its id and asks the server
 * to confirm it. The amount, preferenceId, payment id, form/button mode, layout and last reply are
 * saved to the instance bundle and restored, so a recreated screen can replay the last reply.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.EstadoMP;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.ResponseHttp;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import ar.edu.ixterio.semmobile.model.Usuario;
import ar.edu.ixterio.semmobile.tasks.Task;
import ar.edu.ixterio.semmobile.tasks.TaskCallbacks;
import ar.edu.ixterio.semmobile.util.JsonUtils;
import ar.edu.ixterio.semmobile.util.SEMUtil;

import com.mercadopago.callbacks.Callback;
import com.mercadopago.core.MercadoPagoCheckout;
import com.mercadopago.core.MercadoPagoServicesAdapter;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.Payment;
import com.mercadopago.preferences.CheckoutPreference;
import com.mercadopago.preferences.DecorationPreference;
import com.mercadopago.util.JsonUtil;

import java.util.HashMap;

@Keep
public class ComprarCreditoMPActivity extends AppCompatActivity
        implements TaskCallbacks {
    /**
     * Tag used to look up the task fragment on recreation, so a recreated activity reuses the
     * existing fragment instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "cta_cte_fragment";
    private SEMFragmentTask mTaskFragment;
    /**
     * Last server reply, kept so onResume can replay it and onSaveInstanceState can store it as
     * JSON; it is nulled on connection errors so an error is never replayed.
     */
    private ResponseHttp response;

    private SharedPreference preference;
    private Usuario usuario;
    private Municipio municipio;

    // UI
    private View mFormView;
    private View mProgressView;
    private View mErrorConexionView;
    private View mFormTransaccion;

    // UI Int
    private TextInputEditText mMontoText;
    private TextInputLayout mMontoInputLayout;
    private TextInputEditText mEmailText;
    private TextInputLayout mEmailInputLayout;
    private CardView mCardView;
    private Button mPagarButton;
    private Button mCancelarButton;

    private String monto;
    private String preferenceId;
    private String idPago;
    /**
     * TRUE shows the amount form and hides pay/cancel; FALSE does the reverse (see
     * habilitarIniciarPago).
     */
    private Boolean iniciarPago = Boolean.TRUE;
    /**
     * Selects the visible panel in showLayout: 0 progress, 1 form, 3 connection error; any other
     * value hides all three.
     */
    private int layout;

    public ComprarCreditoMPActivity() {
        super();
        layout = 1;
    }

    /**
     * Ignored while a task runs. It sends the current preferenceId so the server cancels that
     * transaction. Layout 0 is only set here; the progress panel appears when onPreExecute calls
     * showLayout.
     */
    private void cancelarTransaccion() {
        if (mTaskFragment.isRunning()) return;

        setLayout(0);
        HashMap<String, Object> args = new HashMap<>();
        args.put("usuario", this.usuario);
        args.put("urlSem", this.municipio.getUrlSem());
        args.put("preferenceId", getPreferenceId());


        mTaskFragment.start(Task.CANCELAR_CARGA_TRANSACCION_MP, args);
        Log.d(ComprarCreditoMPActivity.class.getCanonicalName(), "start -> " +
                Task.CANCELAR_CARGA_TRANSACCION_MP);
    }

    /**
     * Handles reply code 121, the last transaction's state. CANCELADA, DEVUELTA and PAGA are
     * finished states: the stored payment id is cleared and the amount form is shown, prefilled
     * with the last amount. PENDIENTE shows pay/cancel instead. An estado matching none of these
     * leaves the buttons as they were, but the amount line is still filled.
     */
    private void cargarEstado(ResponseWS result) {
        // Keeps the preferenceId of the last transaction so a pending one can still be paid or
        // cancelled.
        setPreferenceId(result.getExtra().getPreferenceId());
        mCardView.setVisibility(View.VISIBLE);

        TextView estadoUltOp = findViewById(R.id.estadoUltOp);
        if (result.getExtra().getEstado().equals(EstadoMP.CANCELADA.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_user_cancelled))));

            getPreference().setIdPagoMp("");
            setIniciarPago(Boolean.TRUE);
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(result.getExtra().getMonto())));

            habilitarIniciarPago();
        } else if (result.getExtra().getEstado().equals(EstadoMP.DEVUELTA.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_reintegrada))));

            getPreference().setIdPagoMp("");
            setIniciarPago(Boolean.TRUE);
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(result.getExtra().getMonto())));

            habilitarIniciarPago();
        } else if (result.getExtra().getEstado().equals(EstadoMP.PAGA.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_payed))));

            getPreference().setIdPagoMp("");
            setIniciarPago(Boolean.TRUE);
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(result.getExtra().getMonto())));

            habilitarIniciarPago();
        } else if (result.getExtra().getEstado().equals(EstadoMP.PENDIENTE.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_pending))));
            setIniciarPago(Boolean.FALSE);
            habilitarIniciarPago();
            // A non-empty stored id means checkout already approved a payment (see
            // cargarEstadoMP), so cancelling is no longer offered.
            if (!getPreference().getIdPagoMp().isEmpty())
                mCancelarButton.setVisibility(View.GONE);
        }

        TextView montoUltOp = findViewById(R.id.montoUltOp);
        montoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago,
                SEMUtil.doubleToString(SEMUtil.convertirMonto(result.getExtra().getMonto()), "$"))));
    }

    /**
     * Called with the checkout result. An "approved" status stores the payment id in preferences,
     * which survives restarts, switches off the amount form and asks the server to confirm. Any
     * other status shows pay and cancel again so the user can retry or give up.
     */
    private void cargarEstadoMP(Payment payment) {
        if (payment.getId() != null)
            setIdPago(payment.getId().toString());
        // getStatus() is compared against a literal, so a payment without a status would throw
        // here.
        if (payment.getStatus().equals("approved")) {
            getPreference().setIdPagoMp(getIdPago());
            setIniciarPago(Boolean.FALSE);
            confirmarPago();
        } else {
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the Mercado Pago payment id to the server so it completes the credit load. The reply
     * is handled by recibirRespuesta like the other tasks.
     */
    private void confirmarPago() {
        if (mTaskFragment.isRunning() && getIdPago() == null) return;
        setLayout(0);
        HashMap<String, Object> args = new HashMap<>();
        args.put("usuario", this.usuario);
        args.put("urlSem", this.municipio.getUrlSem());
        args.put("idPago", getIdPago());

        mTaskFragment.start(Task.COMPLETAR_CARGA_TRANSACCION_MP, args);
        Log.d(ComprarCreditoMPActivity.class.getCanonicalName(), "start -> " +
                Task.COMPLETAR_CARGA_TRANSACCION_MP);
    }

    /**
     * Asks the server for the last transaction. Its reply (code 121) feeds cargarEstado.
     * recibirRespuesta calls it after every state change so the status card stays current.
     */
    private void consultarEstado() {
        if (mTaskFragment.isRunning()) return;

        setLayout(0);
        HashMap<String, Object> args = new HashMap<>();
        args.put("usuario", this.usuario);
        args.put("urlSem", this.municipio.getUrlSem());


        mTaskFragment.start(Task.CONSULTAR_ULTIMA_CARGA_TRANSACCION_MP, args);
        Log.d(ComprarCreditoMPActivity.class.getCanonicalName(), "start -> " +
                Task.CONSULTAR_ULTIMA_CARGA_TRANSACCION_MP);
    }

    /**
     * Both buttons are hidden while the checkout preference loads so the user cannot launch
     * checkout twice. On failure the error is logged and the buttons come back as the pending
     * state shows them.
     */
    private void getCheckoutPreference() {
        mPagarButton.setVisibility(View.GONE);
        mCancelarButton.setVisibility(View.GONE);
        // The adapter is built with the municipio's public key and asked for the preference the
        // server created for this transaction.
        MercadoPagoServicesAdapter adapter = new MercadoPagoServicesAdapter.Builder().
                setContext(this)
                .setPublicKey(this.getMunicipio().getClavePublica())
                .build();
        adapter.getPreference(getPreferenceId(), new Callback<CheckoutPreference>() {
            @Override
            public void success(CheckoutPreference checkoutPreference) {
                // The callback runs after the request completes, so checkout starts only once the
                // preference is known.
                startMercadoPagoCheckout(checkoutPreference);
            }

            @Override
            public void failure(ApiException apiException) {
                Log.e("Error - Mercado Pago", apiException.getMessage());
                mPagarButton.setVisibility(View.VISIBLE);
                // Cancel comes back only when no approved payment is stored, the same rule
                // cargarEstado applies to pending transactions.
                if (getPreference().getIdPagoMp().isEmpty())
                    mCancelarButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Toggles between the two modes of the form according to iniciarPago.
     */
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
     * Validates the inputs, then asks the server to open a transaction for the amount. It is
     * ignored while another task runs.
     */
    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) return;

        // Validar Input de datos
        mMontoInputLayout.setError(null);
        mMontoInputLayout.setErrorEnabled(false);
        String montoStr = mMontoText.getText().toString();

        mEmailInputLayout.setError(null);
        mEmailInputLayout.setErrorEnabled(false);
        String emailStr = mEmailText.getText().toString();

        boolean cancel = false;
        View focusView = mMontoText;

        // Email is required only when the municipio's username type is "TEL" or "TELG", the same
        // condition that makes the email field visible in onCreate.
        if ((getMunicipio().getTipoNombreUsuario().equals("TEL")
                || getMunicipio().getTipoNombreUsuario().equals("TELG"))
                && TextUtils.isEmpty(emailStr)) {
            mEmailInputLayout.setError(getString(R.string.error_field_required));
            focusView = mEmailText;
            cancel = true;
        }

        // The amount check runs after the email check, so when both fail focus ends on the amount
        // field.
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
            focusView.requestFocus();
        } else {
            // Solicitar iniciar transacción de compra de créditos
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before the progress panel replaces the form.
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            setLayout(0);

            // The amount is parsed as a double and normalised by SEMUtil.montoSinDecimales before
            // being stored and sent. monto is kept for onSaveInstanceState.
            this.setMonto(SEMUtil.montoSinDecimales(Double.valueOf(montoStr)).toString());
            HashMap<String, Object> args = new HashMap<>();
            args.put("usuario", this.usuario);
            args.put("urlSem", this.municipio.getUrlSem());
            args.put("monto", getMonto());
            args.put("email", emailStr);
            mTaskFragment.start(Task.INICIAR_CARGA_TRANSACCION_MP, args);
            Log.d(ComprarCreditoMPActivity.class.getCanonicalName(), "start -> " +
                    Task.INICIAR_CARGA_TRANSACCION_MP);
        }
    }

    private void recibirRespuesta(ResponseHttp result) {
        // The reply is stored before dispatch so it can be saved and replayed after recreation.
        this.setResponse(result);
        switch (result.getErrorCode()) {
            // Codes -2, -1 and 7 show the connection-error panel. From there reintentar reruns the
            // last task.
            case -2:
            case -1:
            case 7:
                this.setResponse(null);
                this.setLayout(3);
                showLayout();
                break;
            // These codes return to the form and show the server's message as a toast.
            case 1:
            case 111:
            case 113:
            case 115:
            case 117:
                this.setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), result.getMessageError(), Toast.LENGTH_LONG).show();
                break;
            // Code 112 reports the amount as invalid, so the message goes on the amount field
            // instead of a toast.
            case 112:
                this.setLayout(1);
                showLayout();
                mMontoInputLayout.setError(result.getMessageError());
                break;
            // Code 114 means the transaction was opened. The cast relies on this reply carrying
            // the preferenceId in its extra. The pay buttons appear, then the state is re-queried.
            case 114:
                this.setLayout(1);
                showLayout();
                transaccionIniciada((ResponseWS) result);
                this.consultarEstado();
                break;
            // Code 116 clears the stored payment id before re-querying, so the pending state no
            // longer hides cancel.
            case 116:
                this.setLayout(1);
                showLayout();
                getPreference().setIdPagoMp("");
                this.consultarEstado();
                break;
            case 118:
                this.setLayout(1);
                showLayout();
                this.consultarEstado();
                break;
            // Code 120 returns the screen to the amount form.
            case 120:
                this.setLayout(1);
                showLayout();
                setIniciarPago(Boolean.TRUE);
                habilitarIniciarPago();
                break;
            case 121:
                setLayout(1);
                showLayout();
                cargarEstado((ResponseWS) result);
                break;
            // Code 11 ends the session with the server's message. Codes not listed leave the
            // layout and views as they are.
            case 11:
                SEMUtil.cerrarSesion(this, result.getMessageError());
                break;
        }
    }

    /**
     * All three panels are hidden first, so at most one is visible whatever the previous state.
     */
    private void showLayout() {
        this.mProgressView.setVisibility(View.GONE);
        this.mFormView.setVisibility(View.GONE);
        this.mErrorConexionView.setVisibility(View.GONE);

        switch (getLayout()) {
            case 0:
                this.mProgressView.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.mFormView.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.mErrorConexionView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Colours the checkout with the app's primary colour. startForPayment opens the checkout,
     * whose outcome comes back through onActivityResult with CHECKOUT_REQUEST_CODE.
     */
    private void startMercadoPagoCheckout(CheckoutPreference checkoutPreference) {
        DecorationPreference decorationPreference = new DecorationPreference.Builder()
                .setBaseColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary))
                .build();

        JsonUtils.gson().toJson(checkoutPreference);
        new MercadoPagoCheckout.Builder()
                .setActivity(this)
                .setPublicKey(this.getMunicipio().getClavePublica())
                .setCheckoutPreference(checkoutPreference)
                .setDecorationPreference(decorationPreference)
                .startForPayment();
    }

    /**
     * Keeps the preferenceId the server created and switches to the pay/cancel buttons.
     */
    private void transaccionIniciada(ResponseWS result) {
        setPreferenceId(result.getExtra().getPreferenceId());
        setIniciarPago(Boolean.FALSE);
        habilitarIniciarPago();
    }

    public String getIdPago() {
        return idPago;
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

    public String getPreferenceId() {
        return preferenceId;
    }

    public ResponseHttp getResponse() {
        return response;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void masInformacion(View view) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the Mercado Pago checkout are handled. A payment result carries the
        // payment as JSON in the "payment" extra, parsed with the library's own JsonUtil. Any
        // other result code shows pay and cancel again.
        if (requestCode == MercadoPagoCheckout.CHECKOUT_REQUEST_CODE) {
            if (resultCode == MercadoPagoCheckout.PAYMENT_RESULT_CODE) {
                Payment payment = JsonUtil.getInstance().fromJson(data.getStringExtra("payment"), Payment.class);
                cargarEstadoMP(payment);
            } else {
                mPagarButton.setVisibility(View.VISIBLE);
                mCancelarButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCancelled() {
        // Redraws whichever panel the current layout selects.
        showLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprar_credito_mp);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // User and municipio are read once from shared preferences. Every request carries the user
        // and the municipio's urlSem.
        preference = new SharedPreference(this);

        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();

        mFormTransaccion = findViewById(R.id.form_transaccion);

        mMontoText = findViewById(R.id.monto_edit_text);
        mMontoInputLayout = findViewById(R.id.monto_input_layout);

        mEmailText = findViewById(R.id.email_edit_text);
        mEmailInputLayout = findViewById(R.id.email_input_layout);

        TextView emailTxt = findViewById(R.id.email_txt);
        // Done or Enter on the last visible field submits: the email field when it is shown,
        // otherwise the amount field.
        if (getMunicipio().getTipoNombreUsuario().equals("TEL")
                || getMunicipio().getTipoNombreUsuario().equals("TELG")) {
            mEmailInputLayout.setVisibility(View.VISIBLE);
            emailTxt.setVisibility(View.VISIBLE);
            mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                        iniciarTransaccion();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            mMontoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                        iniciarTransaccion();
                        return true;
                    }
                    return false;
                }
            });
        }

        mFormView = findViewById(R.id.cta_cte_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        mCardView = findViewById(R.id.cardView);
        // The status card stays hidden until a state reply (cargarEstado) fills it.
        mCardView.setVisibility(View.GONE);

        Button iniciarTransaccionButton = findViewById(R.id.iniciar_button);
        iniciarTransaccionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccion();
            }
        });

        mPagarButton = findViewById(R.id.pago_button);
        // Pay and cancel start hidden; habilitarIniciarPago shows them once a transaction is
        // pending.
        mPagarButton.setVisibility(View.GONE);

        mPagarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCheckoutPreference();
            }
        });

        mCancelarButton = findViewById(R.id.cancelar_button);
        mCancelarButton.setVisibility(View.GONE);

        mCancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelarTransaccion();
            }
        });

        // Fragment Task
        FragmentManager fm = getSupportFragmentManager();
        // The task fragment is found by tag first, so a recreated activity keeps the one already
        // added.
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
    public void onPostExecute(ResponseHttp result) {
        // Every task reply goes through recibirRespuesta.
        recibirRespuesta(result);
    }

    @Override
    public void onPreExecute() {
        // Shows the panel set by the starter method, usually progress (layout 0).
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The reply is restored as ResponseWS so the casts for codes 114 and 121 in
        // recibirRespuesta still hold on replay.
        if (savedInstanceState != null) {
            String responseJson = savedInstanceState.getString("response");
            if (responseJson != null) {
                this.setResponse(JsonUtils.gson().fromJson(responseJson, ResponseWS.class));
            }
            this.setMonto(savedInstanceState.getString("monto"));
            this.setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            this.setPreferenceId(savedInstanceState.getString("preferenceId"));
            this.setIdPago(savedInstanceState.getString("idPago"));
            this.setLayout(savedInstanceState.getInt("layout"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Draws the restored layout first. Then the saved reply is replayed only when no task is
        // running, because a running task will deliver its own reply. When the fragment has no
        // task yet, the state query starts.
        showLayout();
        if (getResponse() != null) {
            if (!mTaskFragment.isRunning()) {
                recibirRespuesta(getResponse());
            }
        }
        if (mTaskFragment.getmTask() == null) {
            consultarEstado();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The reply is stored only when present. After a connection error it was nulled, so no
        // reply is saved.
        if (this.getResponse() != null) {
            String responseJson = JsonUtils.gson().toJson(this.getResponse());
            savedInstanceState.putString("response", responseJson);
        }
        savedInstanceState.putString("monto", this.getMonto());
        savedInstanceState.putBoolean("iniciarPago", this.getIniciarPago());
        savedInstanceState.putString("preferenceId", this.getPreferenceId());
        savedInstanceState.putString("idPago", this.getIdPago());
        savedInstanceState.putInt("layout", layout);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // finish() closes the screen.
        return false;
    }

    @Override
    public void realizarOperacion(Task tarea) {
        if (tarea != null) {
            switch (tarea) {
                case INICIAR_CARGA_TRANSACCION_MP:
                    iniciarTransaccion();
                    break;
                case CONSULTAR_ULTIMA_CARGA_TRANSACCION_MP:
                    consultarEstado();
                    break;
                case CANCELAR_CARGA_TRANSACCION_MP:
                    cancelarTransaccion();
                    break;
                case COMPLETAR_CARGA_TRANSACCION_MP:
                    confirmarPago();
                    break;
            }
        }
    }

    /**
     * Reruns the task the fragment last held, for example from the connection-error panel. Nothing
     * happens when it holds none.
     */
    public void reintentar(View view) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    public void setIdPago(String idPago) {
        this.idPago = idPago;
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

    public void setPreferenceId(String preferenceId) {
        this.preferenceId = preferenceId;
    }

    /**
     * Declared by TaskCallbacks. recibirRespuesta uses it to store each reply and to clear it on
     * connection errors.
     */
    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
