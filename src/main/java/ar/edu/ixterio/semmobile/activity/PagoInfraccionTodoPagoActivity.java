/*
 * Drives the screen for paying a fine. It shows the fine's number and amount, checks the state of
 * the last payment operation, prefills and validates the payer's details, and then starts, resumes
 * or cancels a payment. Every server call goes through the retained SEMFragmentTask, started with
 * a Task value and a parameter map, and each reply comes back through onPostExecute into
 * recibirRespuesta, which switches on the reply's error code. The layout field picks which of the
 * progress, form or connection-error views showLayout reveals, and iniciarPago picks between the
 * new-payment form and the pay and cancel buttons. The response, estado and personalData fields
 * survive recreation through the saved instance state and are replayed in onResume.
 */
package ar.edu.ixterio.semmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import ar.edu.ixterio.semmobile.model.EstadoOperacionTodoPago;
import ar.edu.ixterio.semmobile.model.EstadoTodoPago;
import ar.edu.ixterio.semmobile.model.MetodoPago;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.PersonalData;
import ar.edu.ixterio.semmobile.model.Province;
import ar.edu.ixterio.semmobile.model.ResponseHttp;
import ar.edu.ixterio.semmobile.model.ResponseWS;
import ar.edu.ixterio.semmobile.model.Usuario;
import ar.edu.ixterio.semmobile.tasks.Task;
import ar.edu.ixterio.semmobile.tasks.TaskCallbacks;
import ar.edu.ixterio.semmobile.util.JsonUtils;
import ar.edu.ixterio.semmobile.util.SEMUtil;

import java.util.HashMap;

/**
 * Serves as the TaskCallbacks of the retained fragment: onPreExecute and onCancelled redraw the
 * current layout, onPostExecute passes the reply on, and realizarOperacion restarts a given Task
 * from the current screen state.
 */
@Keep
public class PagoInfraccionTodoPagoActivity extends AppCompatActivity implements TaskCallbacks {

    private Usuario usuario;
    private Municipio municipio;
    /**
     * Holds the last server reply. completarPago and cancelarTransaccion cast it to ResponseWS to
     * read the payment url and the operation id, so those buttons depend on the most recent stored
     * reply carrying that extra data.
     */
    private ResponseHttp response;
    /**
     * Built only from a code-155 reply with extra data, and read by cargarEstado to fill the
     * last-operation card.
     */
    private EstadoOperacionTodoPago estado;
    private SharedPreference preference;
    private PersonalData personalData;
    /**
     * Taken from the intent, with 0 when the extra is absent, so it is never null on the paths
     * shown here.
     */
    private Long fineId;
    private String acta;
    private MetodoPago metodoPago;
    /**
     * 0 shows the progress view, 1 the form and 3 the connection-error view, while any other value
     * hides all three. It starts at 1 so the form shows before any request runs.
     */
    private int layout = 1;
    private String tipo;
    /**
     * Starts as the intent's amount string, but iniciarTransaccion replaces it with the converted
     * amount that it sends to the server.
     */
    private String monto;
    /**
     * true shows the new-payment form, and false hides it and shows the pay and cancel buttons
     * instead; habilitarIniciarPago applies the current value.
     */
    private Boolean iniciarPago = true;
    private String preferenceId;
    /**
     * The operation that cancel acts on, taken from the stored reply; it is kept for a retry,
     * since a connection error clears that reply.
     */
    private String todoPagoOperationId;
    /**
     * true until this instance's first onResume: only a new or recreated screen is rebuilt from
     * the stored state, so coming back from another screen keeps what the user typed.
     */
    private boolean reconstruir = true;
    /**
     * Tag under which the worker fragment is registered, so that a recreated activity finds the
     * same instance instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "cta_cte_fragment";
    private SEMFragmentTask mTaskFragment;
    private View mFormView;
    private View mFormTransaccion;
    private View mProgressView;
    private View mErrorConexionView;
    private Button mPagarButton;
    private Button mCancelarButton;
    private TextInputEditText mNombreEditText;
    private TextInputEditText mApellidoEditText;
    private TextInputEditText mEmailEditText;
    private TextInputEditText mNroCelularEditText;
    private TextInputEditText mCiudadEditText;
    private TextInputEditText mCalleEditText;
    private TextInputEditText mCodigoPostalEditText;
    private TextInputLayout mNombreInputLayout;
    private TextInputLayout mApellidoInputLayout;
    private TextInputLayout mCalleInputLayout;
    private TextInputLayout mCodigoInputLayout;
    private TextInputLayout mCiudadInputLayout;
    private TextInputLayout mNroCelularInputLayout;
    private TextInputLayout mEmailInputLayout;
    private Spinner mComboProvincia;
    private CardView mCardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_infraccion_todo_pago);

        // The extras are read before the header text views are set, because those views format
        // these values.
        acta = getIntent().getStringExtra("acta");
        monto = getIntent().getStringExtra("monto");
        fineId = getIntent().getLongExtra("fineId", 0);
        Toolbar myToolbar = findViewById(R.id.appbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView mMontoTextView = findViewById(R.id.monto);
        // The amount goes through stringMonto and Double.valueOf before formatting, so the monto
        // extra must be a string that survives that parse.
        mMontoTextView.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago,
                SEMUtil.doubleToString(Double.valueOf(SEMUtil.stringMonto(monto)), "$"))));
        TextView mActaTextView = findViewById(R.id.acta);
        mActaTextView.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago, acta)));

        // The user and municipality are read once here and sent with every request below; the
        // municipality supplies the server url.
        preference = new SharedPreference(this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();

        mFormTransaccion = findViewById(R.id.form_transaccion);
        mFormView = findViewById(R.id.pago_infraccion_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        // Set up the payer data form.
        mApellidoEditText = findViewById(R.id.apellido_edit_text);
        mApellidoInputLayout = findViewById(R.id.apellido_input_layout);
        mNombreEditText = findViewById(R.id.nombre_edit_text);
        mNombreInputLayout = findViewById(R.id.nombre_input_layout);
        mCalleEditText = findViewById(R.id.calle_edit_text);
        mCalleInputLayout = findViewById(R.id.calle_input_layout);
        mCiudadEditText = findViewById(R.id.ciudad_edit_text);
        mCiudadInputLayout = findViewById(R.id.ciudad_input_layout);
        mCodigoPostalEditText = findViewById(R.id.cp_edit_text);
        mCodigoInputLayout = findViewById(R.id.cp_input_layout);
        mNroCelularEditText = findViewById(R.id.celular_edit_text);
        mNroCelularInputLayout = findViewById(R.id.celular_input_layout);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mEmailInputLayout = findViewById(R.id.email_input_layout);
        mComboProvincia = findViewById(R.id.cmb_provincia);

        mCardView = findViewById(R.id.cardView);
        // The last-operation card stays hidden until cargarEstado has an estado to show.
        mCardView.setVisibility(View.GONE);

        Button mInicioButton = findViewById(R.id.iniciar_button);
        mInicioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarTransaccion();
            }
        });

        mPagarButton = findViewById(R.id.pago_button);
        // Pay and cancel stay hidden until habilitarIniciarPago runs with iniciarPago false.
        mPagarButton.setVisibility(View.GONE);
        mPagarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completarPago();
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
        // Search for the retained worker fragment in case we are recreating after
        // a configuration change
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // If not retained (or first time running), we need to create it.
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
    }

    public void masInformacion(View view) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on this instance's first resume only. The order matters. The saved layout is drawn
     * first, a stored reply is dispatched again, the stored estado and personal data are redrawn,
     * and otherwise the provinces are loaded so the spinner is never empty.
     */
    protected void onResume() {
        super.onResume();
        if (!reconstruir) {
            return;
        }
        reconstruir = false;
        showLayout();
        habilitarIniciarPago();
        if (getResponse() != null) {
            recibirRespuesta(getResponse());
        }
        if (getEstado() != null) {
            cargarEstado();
        }
        if (getPersonalData() != null) {
            cargarDatosPersonales();
        } else {
            cargarProvicias();
        }
        // A status query starts only when the fragment records no task, which is the case on first
        // entry; when a task is already recorded, no new query is started here.
        if (mTaskFragment.getmTask() == null) {
            consultarEstado();
        }
    }

    /**
     * The adapter is rebuilt first so that the province lookup searches the current list. Each
     * field is filled only when its value is non-null, so a missing value leaves the field as it
     * was.
     */
    private void cargarDatosPersonales() {
        cargarProvicias();
        if (getPersonalData() != null) {
            if (getPersonalData().getSurname() != null) {
                mApellidoEditText.setText(getPersonalData().getSurname());
            }
            if (getPersonalData().getName() != null) {
                mNombreEditText.setText(getPersonalData().getName());
            }
            if (getPersonalData().getStreet() != null) {
                mCalleEditText.setText(getPersonalData().getStreet());
            }
            if (getPersonalData().getCity() != null) {
                mCiudadEditText.setText(getPersonalData().getCity());
            }
            if (getPersonalData().getPostalCode() != null) {
                mCodigoPostalEditText.setText(getPersonalData().getPostalCode());
            }
            if (getPersonalData().getCellphoneNumber() != null) {
                mNroCelularEditText.setText(getPersonalData().getCellphoneNumber());
            }
            if (getPersonalData().getEmail() != null) {
                mEmailEditText.setText(getPersonalData().getEmail());
            }
            if (getPersonalData().getStateCode() != null) {
                Province prov = new Province(getPersonalData().getStateCode());
                // ArrayAdapter.getPosition matches by equals against a Province built from the
                // code alone, and returns -1 when no entry matches.
                int spinnerPosition = ((ArrayAdapter<Province>)mComboProvincia.getAdapter()).getPosition(prov);
                mComboProvincia.setSelection(spinnerPosition);
            }
        }
    }

    /**
     * Returns without doing anything while another task runs. Setting layout to 0 does not redraw
     * by itself; the progress view appears when onPreExecute calls showLayout. The reply arrives
     * as code 155 or as one of the error codes.
     */
    private void consultarEstado() {

        if (mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("type", "TODOPAGO_FINE_VOLUNTARY_PAYMENT");

        mTaskFragment.start(Task.CONSULTAR_ESTADO_TRANSACCION_TODOPAGO, params);
        Log.d(PagoInfraccionTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ESTADO_TRANSACCION_TODOPAGO);
    }

    /**
     * Same guard and progress handling as consultarEstado; a successful reply arrives as code 152
     * and prefills the form.
     */
    private void obtenerDatosPersonales() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());

        mTaskFragment.start(Task.OBTENER_DATOS_PERSONALES, params);
        Log.d(PagoInfraccionTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.OBTENER_DATOS_PERSONALES);
    }

    /**
     * Ignored while a task runs. Old field errors are cleared before the fields are read, so only
     * the current empty fields end up marked.
     */
    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) {
            return;
        }

        // Reset errors.
        mApellidoEditText.setError(null);
        mApellidoInputLayout.setErrorEnabled(false);
        String apellido = mApellidoEditText.getText().toString();
        mNombreEditText.setError(null);
        mNombreInputLayout.setErrorEnabled(false);
        String nombre = mNombreEditText.getText().toString();
        mCalleEditText.setError(null);
        mCalleInputLayout.setErrorEnabled(false);
        String calle = mCalleEditText.getText().toString();
        mCiudadEditText.setError(null);
        mCiudadInputLayout.setErrorEnabled(false);
        String ciudad = mCiudadEditText.getText().toString();
        mCodigoPostalEditText.setError(null);
        mCodigoInputLayout.setErrorEnabled(false);
        String codigoPostal = mCodigoPostalEditText.getText().toString();
        mNroCelularEditText.setError(null);
        mNroCelularInputLayout.setErrorEnabled(false);
        String celular = mNroCelularEditText.getText().toString();
        mEmailEditText.setError(null);
        mEmailInputLayout.setErrorEnabled(false);
        String email = mEmailEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Every field is required; focus ends on the topmost empty one.
        if (TextUtils.isEmpty(email)) {
            mEmailInputLayout.setError(getString(R.string.error_field_required));
            focusView = mEmailEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(celular)) {
            mNroCelularInputLayout.setError(getString(R.string.error_field_required));
            focusView = mNroCelularEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(codigoPostal)) {
            mCodigoInputLayout.setError(getString(R.string.error_field_required));
            focusView = mCodigoPostalEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(ciudad)) {
            mCiudadInputLayout.setError(getString(R.string.error_field_required));
            focusView = mCiudadEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(calle)) {
            mCalleInputLayout.setError(getString(R.string.error_field_required));
            focusView = mCalleEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(nombre)) {
            mNombreInputLayout.setError(getString(R.string.error_field_required));
            focusView = mNombreEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(apellido)) {
            mApellidoInputLayout.setError(getString(R.string.error_field_required));
            focusView = mApellidoEditText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            setLayout(0);
            // monto is overwritten with montoSinDecimales of the parsed amount. That value is what
            // gets sent, and it is also what onSaveInstanceState later stores.
            setMonto(SEMUtil.montoSinDecimales(Double.valueOf(SEMUtil.stringMonto(monto))).toString());
            HashMap<String, Object> params = new HashMap<>();
            params.put("usuario", usuario);
            params.put("urlSem", municipio.getUrlSem());
            params.put("fineId", getFineId());
            params.put("monto", getMonto());
            params.put("email", email);
            params.put("city", ciudad);
            params.put("name", nombre);
            params.put("surname", apellido);
            params.put("cellphoneNumber", celular);
            params.put("postalCode", codigoPostal);
            // The cast relies on the spinner holding the Province adapter set by cargarProvicias,
            // which onResume always installs.
            params.put("stateCode", ((Province)mComboProvincia.getSelectedItem()).getCode());
            params.put("street", calle);

            mTaskFragment.start(Task.PAGO_VOLUNTARIO_TODOPAGO, params);
            Log.d(PagoInfraccionTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.PAGO_VOLUNTARIO_TODOPAGO);
        }

    }

    /**
     * Each call installs a fresh adapter, so any earlier spinner selection is lost;
     * cargarDatosPersonales sets the selection again afterwards.
     */
    private void cargarProvicias() {
        ArrayAdapter<Province> adaptador = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, preference.getProvicias());
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mComboProvincia.setAdapter(adaptador);
    }

    /**
     * Reached from the pay button and from reply code 157. It takes the url from the stored reply,
     * opens the web activity, and finishes this one so that going back does not return to this
     * screen.
     */
    private void completarPago() {
        Intent i = new Intent().setClass(this, TodoPagoWebActivity.class);
        i.putExtra("url", ((ResponseWS) getResponse()).getExtra().getUrl());
        startActivity(i);
        finish();
    }

    /**
     * The operation to cancel is identified by the id in the stored reply, which is set when a
     * pending operation was loaded or a payment was started; a retry uses the id kept from it.
     */
    private void cancelarTransaccion() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        if (getResponse() != null) {
            todoPagoOperationId = ((ResponseWS) getResponse()).getExtra().getTodoPagoOperationId();
        }
        params.put("todoPagoOperationId", todoPagoOperationId);

        mTaskFragment.start(Task.CANCELAR_TRANSACCION_TODOPAGO, params);
        Log.d(PagoInfraccionTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.CANCELAR_TRANSACCION_TODOPAGO);
    }

    /**
     * Fills the last-operation card from estado. Cancelled, paid, refunded and rejected operations
     * re-enable the new-payment form; a pending one shows pay and cancel instead. A status
     * matching none of the five leaves iniciarPago and the buttons unchanged, but the rest of the
     * card is still filled.
     */
    private void cargarEstado() {

        mCardView.setVisibility(View.VISIBLE);
        TextView mEstadoUltOp = findViewById(R.id.estadoUltOp);
        if (estado.getStatus().equals(EstadoTodoPago.CANCELLED.getNombre())) {
            mEstadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_user_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (estado.getStatus().equals(EstadoTodoPago.PAID.getNombre())) {
            mEstadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_payed))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (estado.getStatus().equals(EstadoTodoPago.REFUNDED.getNombre())) {
            mEstadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_reintegrada))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (estado.getStatus().equals(EstadoTodoPago.REJECTED.getNombre())) {
            mEstadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (estado.getStatus().equals(EstadoTodoPago.PENDING.getNombre())) {
            mEstadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            setIniciarPago(false);
            habilitarIniciarPago();
        }
        TextView mActaUltOp = findViewById(R.id.actaUltop);
        mActaUltOp.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago,
                estado.getFineType() + " - " + estado.getFineId())));
        TextView mMontoUltOp = findViewById(R.id.montoUltOp);
        mMontoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago,
                SEMUtil.doubleToString(SEMUtil.convertirMonto(estado.getMonto()), "$"))));
        TextView mFechaUltOp = findViewById(R.id.fechaUltOp);
        mFechaUltOp.setVisibility(View.VISIBLE);
        mFechaUltOp.setText(SEMUtil.fromHtml(getString(R.string.fecha_pago, estado.getTimestamp())));
        TextView mMsjUltOp = findViewById(R.id.msjUltOp);
        if (estado.getTodoPagoStatusMessage() != null) {
            mMsjUltOp.setVisibility(View.VISIBLE);
            mMsjUltOp.setText(SEMUtil.fromHtml(getString(R.string.mensaje_todo_pago,
                    estado.getTodoPagoStatusMessage())));
        } else {
            mMsjUltOp.setVisibility(View.GONE);
        }

        // Personal data is fetched only for a finished operation, to prefill the form for a new
        // payment; a pending operation keeps the pay and cancel buttons instead.
        if (!estado.getStatus().equals(EstadoTodoPago.PENDING.getNombre())) {
            obtenerDatosPersonales();
        }

    }

    /**
     * Hides all three views, then reveals the one chosen by layout. For example, layout 3 shows
     * only the connection-error view, and layout 2 leaves all three hidden.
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

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    @Override
    public void onPreExecute() {
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {

    }

    @Override
    public void onCancelled() {
        showLayout();
    }

    @Override
    public void onPostExecute(ResponseHttp response) {
        recibirRespuesta(response);
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    /**
     * The reply is stored first because several branches read it back through getResponse and cast
     * it to ResponseWS.
     */
    private void recibirRespuesta(ResponseHttp response) {
        setResponse(response);
        switch (response.getErrorCode()) {
            case 11:
                // Code 11 ends the session, passing the server's message to SEMUtil.cerrarSesion.
                SEMUtil.cerrarSesion(this, response.getMessageError());
                break;
            case 7:
            case -1:
            case -2:
                // Connection problem: show the retry view
                setResponse(null);
                setLayout(3);
                showLayout();
                break;
            case 152:
                // Code 152 carries the personal data: the form is shown and then prefilled.
                setLayout(1);
                showLayout();
                setPersonalData(((ResponseWS) getResponse()).getExtra().getPersonalData());
                cargarDatosPersonales();
                break;
            case 153:
            // Codes 153, 154 and 159 keep the form visible and show the server message as a toast.
            case 154:
            case 159:
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), response.getMessageError(), Toast.LENGTH_LONG).show();
                break;
            case 155:
                // Code 155 with extra data copies the last operation into estado and draws the
                // card; without extra data there is no previous operation, so the personal data is
                // fetched to prefill the form.
                if (((ResponseWS) getResponse()).getExtra() != null) {
                    estado = new EstadoOperacionTodoPago();
                    estado.setFineId(((ResponseWS) getResponse()).getExtra().getFineId());
                    estado.setFineType(((ResponseWS) getResponse()).getExtra().getFineType());
                    estado.setLicensePlate(((ResponseWS) getResponse()).getExtra().getLicensePlate());
                    estado.setMonto(((ResponseWS) getResponse()).getExtra().getMonto());
                    estado.setStatus(((ResponseWS) getResponse()).getExtra().getStatus());
                    estado.setTimestamp(((ResponseWS) getResponse()).getExtra().getTimestamp());
                    estado.setTodoPagoOperationId(((ResponseWS) getResponse()).getExtra().getTodoPagoOperationId());
                    estado.setTodoPagoStatusCode(((ResponseWS) getResponse()).getExtra().getTodoPagoStatusCode());
                    estado.setTodoPagoStatusMessage(((ResponseWS) getResponse()).getExtra().getTodoPagoStatusMessage());
                    estado.setUrl(((ResponseWS) getResponse()).getExtra().getUrl());
                    estado.setType(((ResponseWS) getResponse()).getExtra().getType());
                    setLayout(1);
                    showLayout();
                    cargarEstado();
                } else {
                    obtenerDatosPersonales();
                }
                break;
            case 157:
                // Code 157 goes straight to the payment page using the url in this reply.
                completarPago();
                break;
            case 158:
                // Code 158 switches to the pay and cancel buttons for the operation just started.
                setLayout(1);
                showLayout();
                setIniciarPago(false);
                habilitarIniciarPago();
                break;
            case 160:
                // Code 160 queries the operation status again, so the card reflects the new state.
                consultarEstado();
                break;
            // Other codes leave layout and visibility as they were.
            default:
                break;
        }
    }

    /**
     * Retries the fragment's last Task. Each request is rebuilt from the current screen state
     * rather than from the earlier parameters, so a retried payment re-reads and re-validates the
     * form.
     */
    public void reintentar(View view) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    @Override
    public void realizarOperacion(Task task) {
        if (task != null) {
            switch (task) {
                case CANCELAR_TRANSACCION_TODOPAGO:
                    cancelarTransaccion();
                    break;
                case CONSULTAR_ESTADO_TRANSACCION_TODOPAGO:
                    consultarEstado();
                    break;
                case PAGO_VOLUNTARIO_TODOPAGO:
                    iniciarTransaccion();
                    break;
                case OBTENER_DATOS_PERSONALES:
                    obtenerDatosPersonales();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies iniciarPago: true shows the form and hides pay and cancel, and false does the
     * reverse.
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

    public ResponseHttp getResponse() {
        return response;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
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

    public String getActa() {
        return acta;
    }

    public void setActa(String acta) {
        this.acta = acta;
    }

    public Long getFineId() {
        return fineId;
    }

    public void setFineId(Long fineId) {
        this.fineId = fineId;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public EstadoOperacionTodoPago getEstado() {
        return estado;
    }

    public void setEstado(EstadoOperacionTodoPago estado) {
        this.estado = estado;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public void setPersonalData(PersonalData personalData) {
        this.personalData = personalData;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (getResponse() != null) {
            savedInstanceState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
        savedInstanceState.putString("monto", getMonto());
        savedInstanceState.putBoolean("iniciarPago", getIniciarPago());
        savedInstanceState.putInt("layout", layout);
        savedInstanceState.putString("tipo", getTipo());
        savedInstanceState.putString("acta", getActa());
        savedInstanceState.putLong("fineId", getFineId());
        if (getEstado() != null) {
            savedInstanceState.putString("estado", JsonUtils.gson().toJson(getEstado()));
        }
        if (getPersonalData() != null) {
            savedInstanceState.putString("personalData", JsonUtils.gson().toJson(getPersonalData()));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String responseJson = savedInstanceState.getString("response");
            if (responseJson != null) {
                setResponse(JsonUtils.gson().fromJson(responseJson, ResponseWS.class));
            }
            setMonto(savedInstanceState.getString("monto"));
            setActa(savedInstanceState.getString("acta"));
            setFineId(savedInstanceState.getLong("fineId"));
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setLayout(savedInstanceState.getInt("layout"));
            setTipo(savedInstanceState.getString("tipo"));
            String estadoJson = savedInstanceState.getString("estado");
            if (estadoJson != null) {
                setEstado(JsonUtils.gson().fromJson(estadoJson, EstadoOperacionTodoPago.class));
            }
            String personalDataJson = savedInstanceState.getString("personalData");
            if (personalDataJson != null) {
                setPersonalData(JsonUtils.gson().fromJson(personalDataJson, PersonalData.class));
            }
        }
    }
}
