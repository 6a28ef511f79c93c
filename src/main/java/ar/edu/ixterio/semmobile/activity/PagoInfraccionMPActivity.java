/*
 * Runs the payment of one traffic fine through Mercado Pago checkout, driving a sequence of server
 * tasks through a retained SEMFragmentTask whose results come back through the TaskCallbacks
 * methods into recibirRespuesta. onCreate reads the fine's acta, monto and fineId from the intent,
 * and onResume asks the server for the user's last operation when no task has run yet. The screen
 * then moves through a few steps: starting a transaction yields a preferenceId, Pagar fetches that
 * preference and opens checkout, and an approved payment is confirmed with its payment id. The
 * flags iniciarPago and confirmarPago, preferenceId, idPago, layout and the last response are
 * shared by these steps and saved across recreation.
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

/**
 * Implements TaskCallbacks so the headless task fragment can report start, cancellation and
 * results of each network task back to this screen.
 */
@Keep
public class PagoInfraccionMPActivity extends AppCompatActivity
            implements TaskCallbacks{

    private Usuario mUsuario;
    private Municipio mMunicipio;
    private String acta;
    /**
     * Amount string from the intent. It is displayed after SEMUtil.stringMonto and is overwritten
     * with the montoSinDecimales result when a transaction is started.
     */
    private String monto;
    /**
     * Defaults to 0 when the intent has no "fineId" extra. It is what the server receives as
     * "nroActa", not the acta string.
     */
    private Long fineId;
    private View mErrorConexionView;
    private View mFormView;
    private View mProgressView;
    private View mFormTransaccionView;
    private TextInputEditText mEmailText;
    private SEMFragmentTask mTaskFragment;
    /**
     * Read by showLayout: 0 shows the progress bar, 1 the form and 3 the connection error view.
     * Setting it alone changes nothing on screen until showLayout runs.
     */
    private int layout = 1;
    private Button mPagarButton;
    private Button mCancelarButton;
    private CardView mCardView;
    private TextInputLayout mEmailInputLayout;
    private SharedPreference mPreference;
    /**
     * Payment id taken from the checkout result and sent when completing the payment.
     */
    private String idPago;
    /**
     * Server-issued checkout preference id, set by transaccionIniciada or cargarEstado. It is used
     * both to fetch the preference for checkout and to cancel the transaction.
     */
    private String preferenceId;
    /**
     * true shows the start form, false shows the Pagar and Cancelar buttons (see
     * habilitarIniciarPago).
     */
    private Boolean iniciarPago = true;
    /**
     * Becomes true once an approved checkout has been sent for confirmation. cargarEstado then
     * treats a paid state as finished instead of offering a new payment.
     */
    private Boolean confirmarPago = false;

    private static final String TAG_TASK_FRAGMENT = "pago_infraccion_fragment";
    /**
     * Last task result, kept so onResume can replay it and onSaveInstanceState can serialize it.
     */
    private ResponseHttp mResponse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_infraccion_mp);

        // acta is display text, while fineId is the identifier sent to the server.
        acta = getIntent().getStringExtra("acta");
        monto = getIntent().getStringExtra("monto");
        fineId = getIntent().getLongExtra("fineId",0);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPreference = new SharedPreference(this);
        mUsuario = mPreference.getUsuario();
        mMunicipio = mPreference.getMunicipio();

        TextView tvMonto = findViewById(R.id.monto);
        // Double.valueOf throws NumberFormatException if the string returned by stringMonto is not
        // a number, so a malformed monto extra stops the screen here.
        tvMonto.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(Double.valueOf(SEMUtil.stringMonto(monto)), "$"))));

        TextView tvActa = findViewById(R.id.acta);
        tvActa.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago, acta)));

        // Set up the iniciar form.
        mEmailText = findViewById(R.id.email_edit_text);
        mEmailInputLayout = findViewById(R.id.email_input_layout);
        TextView tvEmail = findViewById(R.id.email_txt);

        // The email field is shown and required only for municipalities whose user name type is
        // TEL or TELG. For other types iniciarTransaccionMP sends whatever the field holds without
        // checking it.
        if(getMunicipio().getTipoNombreUsuario().equals("TEL") ||
                getMunicipio().getTipoNombreUsuario().equals("TELG")){
            mEmailInputLayout.setVisibility(View.VISIBLE);
            tvEmail.setVisibility(View.VISIBLE);
            mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // The keyboard's Done action, or Enter (IME_NULL), submits the same way as the
                    // Iniciar button.
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                        iniciarTransaccionMP();
                        return true;
                    }
                    return false;
                }
            });

        }

        mFormView = findViewById(R.id.pago_infraccion_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        mFormTransaccionView = findViewById(R.id.form_transaccion);
        mCardView = findViewById(R.id.cardView);
        // The card holding the last operation's details stays hidden until cargarEstado fills it.
        mCardView.setVisibility(View.GONE);

        Button mIniciarButton = findViewById(R.id.iniciar_button);
        mIniciarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccionMP();
            }
        });

        mPagarButton = findViewById(R.id.pago_button);
        // Pagar and Cancelar only make sense once a transaction exists; habilitarIniciarPago shows
        // them.
        mPagarButton.setVisibility(View.GONE);
        mPagarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCheckoutPreference();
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

        // If the Fragment is non-null, then it is currently being retained across a configuration change.
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            // The fragment is added without a view container. Only the first creation adds it, so
            // a running task survives rotation and reports to the new activity.
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

    }

    /**
     * Takes a View so its signature fits an XML onClick handler. Opens the help screen.
     */
    public void masInformacion(View view) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    /**
     * Fills the last-operation card from a state query result (code 129) and chooses the controls
     * from its estado. CANCELADA and DEVUELTA clear the stored payment id and return to the start
     * form. PAGA clears it and either hides the payment controls, when this screen confirmed the
     * payment, or offers a new start. PENDIENTE shows Pagar. An unknown estado still shows the
     * card with Cancelar hidden.
     */
    private void cargarEstado(ResponseWS response) {
        // Taken first so that Pagar and Cancelar act on the operation this card describes.
        setPreferenceId(response.getExtra().getPreferenceId());
        mCancelarButton.setVisibility(View.GONE);
        mCardView.setVisibility(View.VISIBLE);

        TextView tvEstado = findViewById(R.id.estadoUltOp);
        if (response.getExtra().getEstado().equals(EstadoMP.CANCELADA.getNombre())){
            tvEstado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_user_cancelled))));
            getPreference().setIdPagoInfraccionMp("");
            setIniciarPago(true);
            habilitarIniciarPago();

        } else if (response.getExtra().getEstado().equals(EstadoMP.DEVUELTA.getNombre())) {
            tvEstado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_reintegrada))));
            getPreference().setIdPagoInfraccionMp("");
            setIniciarPago(true);
            habilitarIniciarPago();

        } else if (response.getExtra().getEstado().equals(EstadoMP.PAGA.getNombre())) {
            getPreference().setIdPagoInfraccionMp("");
            tvEstado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_payed))));
            if(getConfirmarPago()) {
                mFormTransaccionView.setVisibility(View.GONE);
                mPagarButton.setVisibility(View.GONE);
            } else{
                setIniciarPago(true);
                habilitarIniciarPago();
            }
            mCancelarButton.setVisibility(View.GONE);

        } else if (response.getExtra().getEstado().equals(EstadoMP.PENDIENTE.getNombre())) {
            tvEstado.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            setIniciarPago(false);
            habilitarIniciarPago();
            // A non-empty stored id is only written after an approved checkout, so Cancelar is
            // offered only while no approved payment is waiting to be confirmed.
            if(getPreference().getIdPagoInfraccionMp().isEmpty())
                mCancelarButton.setVisibility(View.VISIBLE);
            else
                mCancelarButton.setVisibility(View.GONE);

        }

        TextView tvActa = findViewById(R.id.actaUltop);
        // Joined with a dash: tipoMulta "X" and nroActa "1234" display as "X-1234".
        tvActa.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago, response.getExtra().getTipoMulta()+"-"+response.getExtra().getNroActa())));

        TextView tvMontoUltOp = findViewById(R.id.montoUltOp);
        // Unlike the header amount, which is parsed from a string, the server amount goes through
        // SEMUtil.convertirMonto before the same "$" formatting.
        tvMontoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(SEMUtil.convertirMonto(response.getExtra().getMonto()), "$"))));
    }

    /**
     * A null payment id keeps the previous idPago. Calling equals on a null status would throw.
     */
    private void cargarEstadoMP(Payment payment){
        if(payment.getId() != null){
            setIdPago(payment.getId().toString());
        }

        // Only "approved" stores the id in preferences and sends it for confirmation. Any other
        // status leaves the transaction pending and offers Cancelar.
        if(payment.getStatus().equals("approved")){
            getPreference().setIdPagoInfraccionMp(getIdPago());
            setIniciarPago(false);
            setConfirmarPago(true);
            confirmarPago();
        } else{
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the checkout preference created for this operation by the server and then opens
     * checkout with it. Both buttons are hidden first so the request cannot be issued twice; on
     * failure a log entry is written and the buttons come back as the pending state shows them.
     */
    private void getCheckoutPreference(){
        mPagarButton.setVisibility(View.GONE);
        mCancelarButton.setVisibility(View.GONE);
        // The adapter needs the municipality's public key. The preference is looked up by the id
        // the server returned when the transaction started.
        MercadoPagoServicesAdapter mercadoPagoServicesAdapter = new MercadoPagoServicesAdapter.Builder().setContext(this).setPublicKey(getMunicipio().getClavePublica()).build();
        mercadoPagoServicesAdapter.getPreference(getPreferenceId(), new Callback() {

                    // Helper inside the callback so success can hand the cast preference to the
                    // activity.
                    public void iniciarCheckout(CheckoutPreference checkoutPreference) {
                        startMercadoPagoCheckout(checkoutPreference);
                    }

                    @Override
                    public void failure(ApiException apiException) {
                        // getMessage may be null; Log.e is given it as is.
                        Log.e("Error - Mercado Pago", apiException.getMessage());
                        mPagarButton.setVisibility(View.VISIBLE);
                        if (getPreference().getIdPagoInfraccionMp().isEmpty())
                            mCancelarButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void success(Object object) {
                        // The returned object is expected to be a CheckoutPreference; any other
                        // type throws ClassCastException here.
                        iniciarCheckout((CheckoutPreference) object);
                    }

                }

        );

    }

    /**
     * Checkout is tinted with the app's primary color, and its result returns to onActivityResult
     * under CHECKOUT_REQUEST_CODE.
     */
    private void startMercadoPagoCheckout(CheckoutPreference checkoutPreference){
        DecorationPreference decorationPreference =
                new DecorationPreference.Builder()
                        .setBaseColor(android.support.v4.content.ContextCompat.getColor(this,R.color.colorPrimary))
                        .build();

        new MercadoPagoCheckout.Builder()
                .setActivity(this)
                .setPublicKey(getMunicipio().getClavePublica())
                .setCheckoutPreference(checkoutPreference)
                .setDecorationPreference(decorationPreference)
                .startForPayment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are ignored.
        if (requestCode == MercadoPagoCheckout.CHECKOUT_REQUEST_CODE) {
            if (resultCode == MercadoPagoCheckout.PAYMENT_RESULT_CODE) {
                setLayout(1);
                showLayout();
                // The payment arrives as JSON in the "payment" extra and is parsed with the
                // library's own JsonUtil.
                String paymentString = data.getStringExtra("payment");
                Payment payment = JsonUtil.getInstance().fromJson(paymentString, Payment.class);
                cargarEstadoMP(payment);
            } else {
                // Any other result code, such as leaving checkout without paying, restores both
                // buttons so the user can retry or cancel.
                mPagarButton.setVisibility(View.VISIBLE);
                mCancelarButton.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public void onCancelled() {
        showLayout();
    }

    /**
     * The starter methods set layout to 0 without showing it, so the progress bar appears here
     * when the task actually begins.
     */
    @Override
    public void onPreExecute() {
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    public void onPostExecute(ResponseHttp response) {
        recibirRespuesta(response);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    /**
     * The response is stored before dispatch, so onResume can replay it. Codes -2, -1 and 7 clear
     * it and show the connection error view, from which reintentar reruns the task. Codes 124 and
     * 129 cast the response to ResponseWS. Unlisted codes change nothing, so the layout set when
     * the task started stays on screen.
     */
    private void recibirRespuesta(ResponseHttp response){
        setResponse(response);

        // codigos de respuesta devueltos por la tarea
        switch (response.getErrorCode()){
            case -2:
            case -1:
            case 7:
                // Cleared so onResume does not replay the error and hide the retry view.
                setResponse(null);
                setLayout(3);
                showLayout();
                break;
            case 11:
                SEMUtil.cerrarSesion(PagoInfraccionMPActivity.this, response.getMessageError());
                break;
            case 124:
                setLayout(1);
                showLayout();
                transaccionIniciada((ResponseWS)response);
                // After a transaction starts or ends, a state query refreshes the card with the
                // server's view.
                consultarEstado();
                break;
            case 125:
                setLayout(1);
                showLayout();
                getPreference().setIdPagoInfraccionMp("");
                consultarEstado();
                break;
            case 127:
                setLayout(1);
                showLayout();
                consultarEstado();
                break;
            case 128:
                setLayout(1);
                showLayout();
                setIniciarPago(true);
                habilitarIniciarPago();
                break;
            case 129:
                setLayout(1);
                showLayout();
                cargarEstado((ResponseWS)response);
                break;
            case 1:
            case 115:
            case 122:
            case 123:
            case 126:
                setLayout(1);
                showLayout();
                mostrarError(response.getMessageError());
                break;
            default:
                break;
        }
    }

    private void transaccionIniciada(ResponseWS responseWS) {
        // asigna el preferenceId y habilita los botones de pago y cancelacion.
        setPreferenceId(responseWS.getExtra().getPreferenceId());
        setIniciarPago(false);
        habilitarIniciarPago();
    }

    /**
     * Switches between the two modes: the start form alone, or Pagar and Cancelar without the
     * form. It unboxes iniciarPago, which all setters here keep non-null.
     */
    private void habilitarIniciarPago(){
        if (getIniciarPago()){
            mFormTransaccionView.setVisibility(View.VISIBLE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
        } else{
            mFormTransaccionView.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while another task runs. Otherwise it validates the email when required,
     * switches to the progress layout and starts the transaction task.
     */
    private void iniciarTransaccionMP() {
        if(mTaskFragment.isRunning()) {
            return;
        }
        Boolean cancel = false;
        View focusView = null;
        mEmailInputLayout.setError(null);
        mEmailInputLayout.setErrorEnabled(false);
        String email = mEmailText.getText().toString();

        if((getMunicipio().getTipoNombreUsuario().equals("TEL") ||
                getMunicipio().getTipoNombreUsuario().equals("TELG")) &&
                TextUtils.isEmpty(email)){
            mEmailInputLayout.setError(getString(R.string.error_field_required));
            focusView = mEmailText;
            cancel = true;
        }

        if (cancel){
            // focusView is set together with cancel, so it is non-null here.
            focusView.requestFocus();
        } else{
            setLayout(0);

            // monto is replaced with the converted value, so a retry re-parses the already
            // converted string.
            setMonto(SEMUtil.montoSinDecimales(Double.valueOf(SEMUtil.stringMonto(monto))).toString());

            final HashMap<String, Object> parametros = new HashMap<>();
            parametros.put("usuario", mUsuario);
            parametros.put("urlSem", mMunicipio.getUrlSem());
            parametros.put("monto", getMonto());
            // A fine started without the extra sends "0".
            parametros.put("nroActa", getFineId().toString());
            parametros.put("email", email);

            mTaskFragment.start(Task.INICIAR_PAGO_TRANSACCION_MP,parametros);
            Log.d(PagoInfraccionMPActivity.class.getCanonicalName(), "start -> "+ Task.INICIAR_PAGO_TRANSACCION_MP);
        }
    }

    /**
     * Cancels by preferenceId. It is ignored while another task runs.
     */
    private void cancelarTransaccion(){
        if(mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);

        final HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("usuario", mUsuario);
        parametros.put("urlSem", mMunicipio.getUrlSem());
        parametros.put("preferenceId", getPreferenceId());

        mTaskFragment.start(Task.CANCELAR_PAGO_TRANSACCION_MP,parametros);
        Log.d(PagoInfraccionMPActivity.class.getCanonicalName(), "start -> "+ Task.CANCELAR_PAGO_TRANSACCION_MP);
    }

    /**
     * Sends the approved payment's id so the server can complete the operation.
     */
    private void confirmarPago(){
        if(mTaskFragment.isRunning() && getIdPago()==null) {
            return;
        }

        final HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("usuario", mUsuario);
        parametros.put("urlSem", mMunicipio.getUrlSem());
        parametros.put("idPago", getIdPago());

        mTaskFragment.start(Task.COMPLETAR_PAGO_TRANSACCION_MP,parametros);
        Log.d(PagoInfraccionMPActivity.class.getCanonicalName(), "start -> "+ Task.COMPLETAR_PAGO_TRANSACCION_MP);
    }

    /**
     * Sends only the user and server URL; the server decides which last operation to report.
     */
    private void consultarEstado(){

        if(mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);

        final HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("usuario", mUsuario);
        parametros.put("urlSem", mMunicipio.getUrlSem());

        mTaskFragment.start(Task.CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP, parametros);
        Log.d(PagoInfraccionMPActivity.class.getCanonicalName(), "start -> "+ Task.CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP);
    }

    /**
     * Reruns an operation by task type; a null task is ignored. Retrying the start task re-reads
     * the email field and re-validates it.
     */
    @Override
    public void realizarOperacion(Task task) {
        if(task != null){
            switch(task){
                case CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP:
                    consultarEstado();
                    break;
                case INICIAR_PAGO_TRANSACCION_MP:
                    iniciarTransaccionMP();
                    break;
                case COMPLETAR_PAGO_TRANSACCION_MP:
                    confirmarPago();
                    break;
                case CANCELAR_PAGO_TRANSACCION_MP:
                    cancelarTransaccion();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * All three views are hidden first, so any layout value besides 0, 1 and 3 leaves the screen
     * empty.
     */
    private void showLayout(){
        mErrorConexionView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);


        switch (getLayout()){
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
     * Uses the application context so the toast does not hold on to this activity.
     */
    private void mostrarError(String mensajeError) {
        Toast.makeText(getApplicationContext(), mensajeError, Toast.LENGTH_LONG).show();
    }

    /**
     * Reruns the task the fragment last held, and does nothing if none has been started.
     */
    public void reintentar(View view) {
        if(mTaskFragment.getmTask() != null){
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    public ResponseHttp getResponse() {
        return mResponse;
    }

    @Override
    public void setResponse(ResponseHttp response) {
        mResponse = response;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays a response that arrived, or was restored, while the screen was not resumed. It
        // is skipped while a task runs, because that task's onPostExecute will deliver a newer
        // one.
        if(getResponse() != null && !mTaskFragment.isRunning()){
            recibirRespuesta(getResponse());
        }

        // The first resume with no task ever started triggers the initial state query.
        if(mTaskFragment.getmTask() == null){
            consultarEstado();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        if(getResponse() != null){
            // Serialized with Gson because the Bundle cannot hold the object directly.
            outState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
        outState.putString("monto", getMonto());
        outState.putString("acta", getActa());
        outState.putBoolean("iniciarPago", getIniciarPago());
        outState.putString("preferenceId", getPreferenceId());
        outState.putString("idPago", getIdPago());
        // Unboxes fineId. onCreate always sets it from getLongExtra, so it is never null here.
        outState.putLong("fineId", getFineId());
        outState.putBoolean("confirmarPago", getConfirmarPago());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored response is in place for
        // onResume to replay.
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            String savedResponse = savedInstanceState.getString("response");
            if(savedResponse != null) {
                // Restored as a ResponseWS whatever its saved type, so the ResponseWS casts in
                // recibirRespuesta hold.
                setResponse(JsonUtils.gson().fromJson(savedResponse, ResponseWS.class));
            }

            setMonto(savedInstanceState.getString("monto"));
            setActa(savedInstanceState.getString("acta"));
            // getBoolean returns false for a missing key, so these flags never come back null.
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setPreferenceId(savedInstanceState.getString("preferenceId"));
            setIdPago(savedInstanceState.getString("idPago"));
            setFineId(savedInstanceState.getLong("fineId"));
            setConfirmarPago(savedInstanceState.getBoolean("confirmarPago"));
        }
    }

    public Usuario getUsuario() {
        return mUsuario;
    }

    public void setUsuario(Usuario usuario) {
        this.mUsuario = usuario;
    }

    public Municipio getMunicipio() {
        return mMunicipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.mMunicipio = municipio;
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

    /**
     * Read only by showLayout. The values are 0, 1 and 3 as described at the field.
     */
    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * Holds the stored payment id that cargarEstado and the checkout failure path check to decide
     * whether Cancelar is shown.
     */
    public SharedPreference getPreference() {
        return mPreference;
    }

    public void setPreference(SharedPreference preference) {
        this.mPreference = preference;
    }

    public String getIdPago() {
        return idPago;
    }

    public void setIdPago(String idPago) {
        this.idPago = idPago;
    }

    public String getPreferenceId() {
        return preferenceId;
    }

    public void setPreferenceId(String preferenceId) {
        this.preferenceId = preferenceId;
    }

    /**
     * Boxed, but habilitarIniciarPago unboxes it, so null must not be set.
     */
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

    /**
     * Checked by cargarEstado when the server reports the fine as paid.
     */
    public Boolean getConfirmarPago() {
        return confirmarPago;
    }

    public void setConfirmarPago(Boolean confirmarPago) {
        this.confirmarPago = confirmarPago;
    }
}
