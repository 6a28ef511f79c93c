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
import java.util.Map;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Keep
public class ComprarCreditoTodoPagoActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Tag under which the task fragment is added, so that onCreate finds the retained instance
     * after a configuration change instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "cta_cte_fragment";
    /**
     * Runs the network operations. Every request method returns early while isRunning is true, so
     * only one operation is in flight at a time, and getmTask gives the Task that reintentar
     * replays.
     */
    private SEMFragmentTask mTaskFragment;
    private SharedPreference preference;

    private View mFormView;
    private View mProgressView;
    private View mErrorConexionView;

    /**
     * Last reply passed to recibirRespuesta; the pay, cancel and state branches read its extra,
     * and it is saved in the instance state. It is set back to null on a connection error.
     */
    private ResponseHttp response;
    private MetodoPago metodoPago;
    /**
     * Amount sent with the last start request, as returned by montoSinDecimales; it is saved and
     * restored but never written back into the form.
     */
    private String monto;
    /**
     * Chooses the view that showLayout displays: 0 progress, 1 form, 3 connection error. Changing
     * it alone alters nothing on screen until showLayout runs.
     */
    private int layout = 1;
    private Municipio municipio;
    private Usuario usuario;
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
    private Button mPagarButton;
    private Button mCancelarButton;
    /**
     * true shows the new-transaction form; false hides it and shows the pay and cancel buttons
     * (see habilitarIniciarPago).
     */
    private Boolean iniciarPago = true;
    /**
     * State of the last operation, copied from a code 155 reply; it fills the status card and is
     * saved as JSON.
     */
    private EstadoOperacionTodoPago estado;
    private View mFormTransaccion;
    private TextInputEditText mMontoText;
    private TextInputEditText mApellidoEditText, mNombreEditText, mCalleEditText,mCiudadEditText,mCodigoPostalEditText,mNroCelularEditText,mEmailEditText;
    private TextInputLayout mMontoInputLayout;
    private TextInputLayout mApellidoInputLayout, mNombreInputLayout, mCalleInputLayout,mCiudadInputLayout,mCodigoInputLayout,mNroCelularInputLayout,mEmailInputLayout;
    private PersonalData personalData;
    private Spinner mComboProvincia;
    private CardView mCardView;
    private String tipo;

    /**
     * Takes the operation id from the reply that showed the cancel button, or on a retry the id
     * kept from that reply.
     */
    private void cancelarTransaccion() {
        // Taps made while another request is running are ignored.
        if (mTaskFragment.isRunning()) return;
        // Layout 0 makes onPreExecute's call to showLayout display the progress view while the
        // request runs.
        setLayout(0);
        final Map<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        if (getResponse() != null)
            todoPagoOperationId = ((ResponseWS)getResponse()).getExtra().getTodoPagoOperationId();
        params.put("todoPagoOperationId", todoPagoOperationId);
        // The result returns through onPostExecute to recibirRespuesta, like every other request.
        mTaskFragment.start(Task.CANCELAR_TRANSACCION_TODOPAGO, params);
        Log.d(ComprarCreditoTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.CANCELAR_TRANSACCION_TODOPAGO);
    }

    /**
     * Fills the form from personalData. Only non-null fields overwrite their text boxes, so a
     * missing value leaves whatever is already there. The province adapter is rebuilt first so the
     * state code can be selected in it.
     */
    private void cargarDatosPersonales() {
        cargarProvicias();
        if(getPersonalData() != null) {

            if (getPersonalData().getSurname() != null)
                mApellidoEditText.setText(getPersonalData().getSurname());

            if (getPersonalData().getName() != null)
                mNombreEditText.setText(getPersonalData().getName());

            if (getPersonalData().getStreet() != null)
                mCalleEditText.setText(getPersonalData().getStreet());

            if (getPersonalData().getCity() != null)
                mCiudadEditText.setText(getPersonalData().getCity());

            if (getPersonalData().getPostalCode() != null)
                mCodigoPostalEditText.setText(getPersonalData().getPostalCode());

            if (getPersonalData().getCellphoneNumber() != null)
                mNroCelularEditText.setText(getPersonalData().getCellphoneNumber());

            if (getPersonalData().getEmail() != null)
                mEmailEditText.setText(getPersonalData().getEmail());

            if (getPersonalData().getStateCode() != null) {
                Province province = new Province(getPersonalData().getStateCode());
                // ArrayAdapter.getPosition finds the item by equals, so this Province, built only
                // from the state code, has to equal an entry in the list; getPosition returns -1
                // when none does.
                mComboProvincia.setSelection(((ArrayAdapter) mComboProvincia.getAdapter()).getPosition(province));
            }
        }
    }

    /**
     * Shows the last operation in the card and decides what the user can do next. Finished
     * statuses (cancelled, paid, refunded, rejected) show the form with the last amount filled in,
     * so a new charge can start at once. A pending status hides the form and shows pay and cancel.
     * A status that matches none of the five leaves iniciarPago as it was.
     */
    private void cargarEstado(){
        mCardView.setVisibility(View.VISIBLE);
        TextView estadoUltOp = findViewById(R.id.estadoUltOp);
        if(estado.getStatus().equals(EstadoTodoPago.CANCELLED.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_user_cancelled))));
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(estado.getMonto())));
            setIniciarPago(TRUE);
            habilitarIniciarPago();
        }else if(estado.getStatus().equals(EstadoTodoPago.PAID.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_payed))));
            setIniciarPago(TRUE);
            habilitarIniciarPago();
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(estado.getMonto())));
        }else if(estado.getStatus().equals(EstadoTodoPago.REFUNDED.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_reintegrada))));
            setIniciarPago(TRUE);
            habilitarIniciarPago();
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(estado.getMonto())));
        }else if(estado.getStatus().equals(EstadoTodoPago.REJECTED.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_cancelled))));
            setIniciarPago(TRUE);
            habilitarIniciarPago();
            mMontoText.setText(SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(estado.getMonto())));
        }else if(estado.getStatus().equals(EstadoTodoPago.PENDING.getNombre())) {
            estadoUltOp.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            // A pending operation can still be paid or cancelled, so the buttons replace the form
            // and the amount field is left untouched.
            setIniciarPago(FALSE);
            habilitarIniciarPago();
        }

        TextView montoUltOp = findViewById(R.id.montoUltOp);
        // The card shows the amount with a "$" prefix through doubleToString, while the form field
        // above gets the version without decimals.
        montoUltOp.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago, SEMUtil.doubleToString(SEMUtil.convertirMonto(estado.getMonto()), "$"))));

        TextView fechaUltOp = findViewById(R.id.fechaUltOp);
        fechaUltOp.setVisibility(View.VISIBLE);
        fechaUltOp.setText(SEMUtil.fromHtml(getString(R.string.fecha_pago, estado.getTimestamp())));

        TextView msjUltOp = findViewById(R.id.msjUltOp);

        if(estado.getTodoPagoStatusMessage() != null) {
            msjUltOp.setVisibility(View.VISIBLE);
            msjUltOp.setText(SEMUtil.fromHtml(getString(R.string.mensaje_todo_pago, estado.getTodoPagoStatusMessage())));
        }else
            msjUltOp.setVisibility(View.GONE);

        // Only finished statuses continue on to fetch personal data for a new transaction; a
        // pending one stops here and waits for pay or cancel.
        if(!estado.getStatus().equals(EstadoTodoPago.PENDING.getNombre())) {
            obtenerDatosPersonales();
        }
    }


    /**
     * Each call gives the spinner a new adapter over the provinces kept in SharedPreference. Any
     * code that selects a province has to run after this call.
     */
    private void cargarProvicias() {
        ArrayAdapter<Province> dataAdapter = new ArrayAdapter<Province>(ComprarCreditoTodoPagoActivity.this, android.R.layout.simple_spinner_item, preference.getProvicias());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mComboProvincia.setAdapter(dataAdapter);
    }

    private void completarPago(){
        Intent i = new Intent().setClass(ComprarCreditoTodoPagoActivity.this, TodoPagoWebActivity.class);
        i.putExtra("url", ((ResponseWS)getResponse()).getExtra().getUrl());
        startActivity(i);
        finish();
    }

    private void consultarEstado() {
        if (mTaskFragment.isRunning()) return;
        setLayout(0);
        final Map<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        params.put("type", "TODOPAGO_CREDIT_CHARGE");
        mTaskFragment.start(Task.CONSULTAR_ESTADO_TRANSACCION_TODOPAGO, params);
        Log.d(ComprarCreditoTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ESTADO_TRANSACCION_TODOPAGO);
    }

    /**
     * The form and the two buttons are never visible at the same time.
     */
    private void habilitarIniciarPago() {
        if(getIniciarPago()) {
            mFormTransaccion.setVisibility(View.VISIBLE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
        }else {
            mFormTransaccion.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the form and starts a new transaction. Every field's error is cleared first, so only
     * the current problems are shown. The checks run from email up to amount, and each failure
     * overwrites focusView, so focus lands on the last failing check. For example, with email and
     * nombre both empty, focus goes to nombre; an invalid amount always takes the focus.
     */
    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) return;
        mMontoInputLayout.setError(null);
        mMontoInputLayout.setErrorEnabled(FALSE);
        String monto = mMontoText.getText().toString();
        mApellidoEditText.setError(null);
        mApellidoInputLayout.setErrorEnabled(FALSE);
        String apellido = mApellidoEditText.getText().toString();
        mNombreEditText.setError(null);
        mNombreInputLayout.setErrorEnabled(FALSE);
        String nombre = mNombreEditText.getText().toString();
        mCalleEditText.setError(null);
        mCalleInputLayout.setErrorEnabled(FALSE);
        String calle = mCalleEditText.getText().toString();
        mCiudadEditText.setError(null);
        mCiudadInputLayout.setErrorEnabled(FALSE);
        String ciudad = mCiudadEditText.getText().toString();
        mCodigoPostalEditText.setError(null);
        mCodigoInputLayout.setErrorEnabled(FALSE);
        String codigoPostal = mCodigoPostalEditText.getText().toString();
        mNroCelularEditText.setError(null);
        mNroCelularInputLayout.setErrorEnabled(FALSE);
        String celular = mNroCelularEditText.getText().toString();


        mEmailEditText.setError(null);
        mEmailInputLayout.setErrorEnabled(FALSE);
        String email = mEmailEditText.getText().toString();


        View focusView = null;
        boolean cancel = false;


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


        // Check for a non-empty amount that is a number.
        if (TextUtils.isEmpty(monto)) {
            mMontoInputLayout.setError(getString(R.string.error_field_required));
            focusView = mMontoText;
            cancel = true;
        } else if (!SEMUtil.esMonto(monto)) {
            mMontoInputLayout.setError(getString(R.string.error_monto_invalido));
            focusView = mMontoText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Validation passed, so the progress view is chosen before the request starts.
            setLayout(0);
            // Empty input and text that is not a number were rejected above.
            setMonto(SEMUtil.montoSinDecimales(Double.valueOf(monto)).toString());
            final Map<String, Object> params = new HashMap<>();
            params.put("usuario", usuario);
            params.put("urlSem", municipio.getUrlSem());
            params.put("monto", getMonto());
            params.put("email", email);

            params.put("city", ciudad);
            params.put("name", nombre);
            params.put("surname", apellido);
            params.put("cellphoneNumber", celular);
            params.put("postalCode", codigoPostal);
            // The province comes from the spinner selection, and its code is sent as stateCode.
            Province province = (Province) mComboProvincia.getSelectedItem();
            params.put("stateCode", province.getCode());
            params.put("street", calle);

            mTaskFragment.start(Task.INICIAR_TRANSACCION_TODOPAGO, params);
            Log.d(ComprarCreditoEcopagoActivity.class.getCanonicalName(), "start -> " + Task.INICIAR_TRANSACCION_TODOPAGO);
        }
    }

    /**
     * Requests the stored personal data; the code 152 reply puts it into the form through
     * cargarDatosPersonales.
     */
    private void obtenerDatosPersonales(){
        if (mTaskFragment.isRunning()) return;
        setLayout(0);
        final Map<String, Object> params = new HashMap<>();
        params.put("usuario", usuario);
        params.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.OBTENER_DATOS_PERSONALES, params);
        Log.d(ComprarCreditoTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.OBTENER_DATOS_PERSONALES);
    }

    /**
     * Handles every reply by its error code. The reply is stored before the switch, so the
     * getResponse casts in the branches read this reply and this reply is what gets saved. Codes
     * not listed leave the screen as it is. Chains start here: 155 leads to cargarEstado, which
     * for a finished status calls obtenerDatosPersonales, whose reply comes back as 152.
     */
    private void recibirRespuesta(ResponseHttp responseHttp) {
        setResponse(responseHttp);
        switch (responseHttp.getErrorCode()) {
            case 158: // Muestra los botones de pago y cancelación
                // With iniciarPago false, the form is hidden and the pay and cancel buttons
                // appear.
                setLayout(1);
                showLayout();
                setIniciarPago(FALSE);
                habilitarIniciarPago();
                break;

            case 156:  // Abre la web de TodoPago.
                completarPago();
                break;

            case 152: // Obtiene los datos personales
                setLayout(1);
                showLayout();
                // Keeping personalData in a field lets onSaveInstanceState store it for
                // recreation.
                personalData = ((ResponseWS)getResponse()).getExtra().getPersonalData();
                cargarDatosPersonales();
                break;

            case 160: // Vuelve a consultar el estado de la transacción
                consultarEstado();
                break;

            case -2:
            case -1:
            case 7:
                // Clearing the reply keeps a failed reply out of the saved state and out of the
                // onResume replay; cancel then falls back to the operation id it kept earlier.
                setResponse(null);
                setLayout(3);
                showLayout();
                break;

            case 11:
                // The server's message is passed to SEMUtil.cerrarSesion.
                SEMUtil.cerrarSesion(this, responseHttp.getMessageError());
                break;

            case 155:
                // With an extra, its fields are copied into a new estado, which is saved and
                // shown. Without one, no status is shown and personal data is requested instead.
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
                }else
                    obtenerDatosPersonales();
                break;
            case 153:
            case 154:
            case 159:
                // These codes show the form again and the server's message as a toast; iniciarPago
                // stays as it was.
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), responseHttp.getMessageError(), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Hides all three views and then shows the one chosen by layout. Any value other than 0, 1 or
     * 3 leaves all three hidden.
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
        }
    }

    public EstadoOperacionTodoPago getEstado() {
        return estado;
    }

    public void setEstado(EstadoOperacionTodoPago estado) {
        this.estado = estado;
    }

    public void setIniciarPago(Boolean iniciarPago) {
        this.iniciarPago = iniciarPago;
    }

    public Boolean getIniciarPago() {
        return iniciarPago;
    }


    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public MetodoPago getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(MetodoPago metodoPago) {
        this.metodoPago = metodoPago;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public void setPersonalData(PersonalData personalData) {
        this.personalData = personalData;
    }

    public String getPreferenceId() {
        return preferenceId;
    }

    public void setPreferenceId(String preferenceId) {
        this.preferenceId = preferenceId;
    }

    public ResponseHttp getResponse() {
        return response;
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    /**
     * Public with a single View parameter, the form Android requires of an XML onClick handler; it
     * opens AyudaActivity on top of this screen.
     */
    public void masInformacion(View view){
        Intent help = new Intent(ComprarCreditoTodoPagoActivity.this, AyudaActivity.class);
        startActivity(help);
    }

    /**
     * Redraws whichever view layout currently selects. layout is not reset here, so after a
     * request has set it to 0 the progress view stays visible.
     */
    @Override
    public void onCancelled() {
        showLayout();
    }

    /**
     * Binds the views and reads usuario and municipio once from SharedPreference. The status card
     * and the pay and cancel buttons stay hidden until a reply shows them. No request starts here;
     * the first one starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprar_credito_todo_pago);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(TRUE);
        preference = new SharedPreference(ComprarCreditoTodoPagoActivity.this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();
        mFormTransaccion = findViewById(R.id.form_transaccion);
        mMontoText = findViewById(R.id.monto_edit_text);
        mMontoInputLayout = findViewById(R.id.monto_input_layout);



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

        mFormView = findViewById(R.id.cta_cte_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        mCardView = findViewById(R.id.cardView);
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

        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // If the Fragment is non-null, then it is currently being retained across a configuration change.
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            // The fragment is added under the tag, so a recreated activity finds it again through
            // findFragmentByTag above.
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPostExecute(ResponseHttp responseHttp) {
        recibirRespuesta(responseHttp);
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
        if (savedInstanceState != null) {

            String responseJson = savedInstanceState.getString("response");
            if (responseJson != null) {
                setResponse(JsonUtils.gson().fromJson(responseJson, ResponseWS.class));
            }

            setMonto(savedInstanceState.getString("monto"));
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setLayout(savedInstanceState.getInt("layout"));
            setTipo(savedInstanceState.getString("tipo"));


            String estadoJson = savedInstanceState.getString("estado");
            if (estadoJson != null) {
                setEstado(JsonUtils.gson().fromJson(estadoJson, EstadoOperacionTodoPago.class));
            }

            String datos = savedInstanceState.getString("personalData");
            if ( datos != null) {
                setPersonalData(JsonUtils.gson().fromJson(datos, PersonalData.class));
            }


        }

    }

    /**
     * Rebuilds the screen from the stored state, on this instance's first resume only. Replaying
     * the stored response can start a new request, since codes 160, 155 and 152 trigger further
     * calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!reconstruir) return;
        reconstruir = false;
        // The restored layout and form/button choice are shown before the replay, which may change
        // them again.
        showLayout();
        habilitarIniciarPago();
        if (getResponse() != null) recibirRespuesta(getResponse());
        if (getEstado() != null) cargarEstado();
        // Without personal data the spinner still needs its province adapter.
        if (getPersonalData() != null) cargarDatosPersonales();
        else
            cargarProvicias();
        // The status is queried only when the task fragment holds no task; a retained fragment
        // that holds one keeps that operation.
        if (mTaskFragment.getmTask() == null) consultarEstado();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getResponse() != null) {
            outState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
        outState.putString("monto", getMonto());
        outState.putBoolean("iniciarPago", getIniciarPago());
        outState.putInt("layout", layout);
        outState.putString("tipo", getTipo());


        if (getEstado() != null) {
            outState.putString("estado", JsonUtils.gson().toJson(getEstado()));
        }

        if (getPersonalData() != null) {
            outState.putString("personalData", JsonUtils.gson().toJson(getPersonalData()));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    @Override
    public void realizarOperacion(Task operacion) {
        if (operacion != null) {
            switch (operacion) {
                case CONSULTAR_ESTADO_TRANSACCION_TODOPAGO:
                    consultarEstado();
                    break;
                case INICIAR_TRANSACCION_TODOPAGO:
                    iniciarTransaccion();
                    break;
                case CANCELAR_TRANSACCION_TODOPAGO:
                    cancelarTransaccion();
                    break;
                case OBTENER_DATOS_PERSONALES:
                    obtenerDatosPersonales();
                    break;

            }
        }
    }

    /**
     * Repeats the operation the task fragment holds, for example after the connection-error view;
     * when it holds none, nothing happens.
     */
    public void reintentar(View view) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }
}
