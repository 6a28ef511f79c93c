/*
 * Lets a user start a credit purchase paid through Decidir. It checks the amount and the payment
 * method, runs remote operations through a SEMFragmentTask, and routes each result through
 * recibirRespuesta by its error code. On resume it requests the Decidir parameters; a result with
 * code 92 fills the payment-method spinner and queries the last transaction, and a result with
 * code 87 shows that transaction's state in a card and picks between the amount form and the
 * pay/cancel buttons. Starting a transaction (code 82) saves its code, method and amount in
 * SharedPreference so DecidirWebActivity can complete it. The int field layout selects whether
 * showLayout displays the progress, form or error view, and the response, transaction code,
 * method, amount, iniciarPago and layout are carried across recreation in the saved-instance
 * Bundle.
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
import java.util.List;

import static ar.edu.ixterio.semmobile.util.SEMUtil.convertirMonto;
import static ar.edu.ixterio.semmobile.util.SEMUtil.doubleToString;
import static ar.edu.ixterio.semmobile.util.SEMUtil.doubleToStringSinDecimales;
import static ar.edu.ixterio.semmobile.util.SEMUtil.fromHtml;
import static ar.edu.ixterio.semmobile.util.SEMUtil.montoSinDecimales;

/**
 * Una actividad que permite poder comprar crédito con las diferentes formas de pago. Significa el
 * inicio del proceso de compra. Permite utilizar la api de Decidir para realizar pagos con tarjeta
 * de crédito.
 */
@Keep
public class ComprarCreditoDecidirActivity extends AppCompatActivity implements
        TaskCallbacks {

    /**
     * EL tag que identifica el fragment de la cuenta corriente.
     */
    private final static String TAG_TASK_FRAGMENT = "cta_cte_fragment";
    /**
     * Identifica el layout actual a mostrar en la actividad.
     */
    private int layout = 1;

    /**
     * El fragment del cuál derivan las Tasks para que persistan. SEMFragmentTask
     */
    private SEMFragmentTask mTaskFragment;

    /**
     * Vista de Progreso y los formularios
     */

    private View mFormView;
    /**
     * Holds the amount and method inputs; habilitarIniciarPago shows it or the pay/cancel buttons,
     * separately from the layout switch.
     */
    private View mFormTransaccion;
    /**
     * Shown when layout is 0, and the error view below when layout is 3.
     */
    private View mProgressView;
    private View mErrorConexionView;
    /**
     * Vistas de los edit
     */
    private Spinner mMetodoPagoSpinner;
    private TextInputLayout mMontoInputLayout;
    private TextInputEditText mMontoText;
    /**
     * Hidden in onCreate and made visible only by cargarEstado once a last-transaction state
     * arrives.
     */
    private CardView mCardView;

    private Button mIniciarButton;
    /**
     * Both start hidden and appear only when iniciarPago is false.
     */
    private Button mPagarButton;
    private Button mCancelarButton;

    /**
     * El usuario del sistema.
     */
    private Usuario usuario;
    /**
     * El municipio actual.
     */
    private Municipio municipio;
    /**
     * Preferencias
     */
    private SharedPreference preference;
    /**
     * La última respuesta.
     */
    private ResponseHttp response;

    /**
     * Method chosen when the transaction started; cargarMetodosPagos reselects it in the spinner
     * and transaccionIniciada stores its code.
     */
    private MetodoPago metodoPago;
    /**
     * Amount without decimals, as a string, as sent to the server and stored in the Decidir
     * preference.
     */
    private String monto;
    /**
     * Code of the current transaction, set from 82 or 87 responses and sent by
     * cancelarTransaccion; stays null until one of those arrives unless restored.
     */
    private Long codTran;
    /**
     * True shows the amount form, false shows the pay and cancel buttons instead.
     */
    private Boolean iniciarPago = Boolean.TRUE;



    /**
     * Realiza la llamada para comenzar la transacción en Decidir, con el medio de pago, el monto y
     * el usuario
     */
    private void iniciarTransaccionDecidir() {
        // While a task runs, a second request is ignored, so this activity starts at most one
        // remote operation at a time.
        if(mTaskFragment.isRunning())
            return;

        //Reset errors.
        mMontoInputLayout.setError(null);
        // Clears any earlier message so a corrected amount no longer shows the old error.
        mMontoInputLayout.setErrorEnabled(false);

        String montoStr = mMontoText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Chequeo del monto
        if (TextUtils.isEmpty(montoStr)) {
            mMontoInputLayout.setError(getString(R.string.error_field_required));
            focusView = mMontoText;
            cancel = true;
        } else if (!SEMUtil.esMonto(montoStr)) {
            mMontoInputLayout.setError(getString(R.string.error_monto_invalido));
            focusView = mMontoText;
            cancel = true;
        }

        // The checks are an else-if chain, so at most one message is set and focus moves to the
        // amount field.
        if (cancel) {
            // Hubo errores.
            focusView.requestFocus();
        } else {
            // Only records the progress layout; the view changes when showLayout runs, as
            // onPreExecute does.
            setLayout(0);

            // The spinner is filled by cargarMetodosPagos; the selection is kept so
            // transaccionIniciada can save its code later.
            setMetodoPago((MetodoPago) mMetodoPagoSpinner.getItemAtPosition(mMetodoPagoSpinner.getSelectedItemPosition()));
            // The amount was checked above. It is parsed as a double and stored without decimals as
            // a string, and that string is what gets sent and saved for Decidir.
            setMonto(montoSinDecimales(Double.valueOf(montoStr)).toString());

            // nroActa is sent empty and op names the operation; consultarEstado sends the same op
            // value.
            HashMap<String, Object> parametros = new HashMap<>();
            parametros.put("usuario", usuario);
            parametros.put("urlSem", municipio.getUrlSem());
            parametros.put("metodoDePago", getMetodoPago().getName());
            parametros.put("monto", getMonto());
            parametros.put("nroActa", "");
            parametros.put("op", "DECIDIR_CREDIT_CHARGE");

            mTaskFragment.start(Task.INICIAR_TRANSACCION_DECIDIR, parametros);

            Log.d(ComprarCreditoDecidirActivity.class.getCanonicalName(), "start -> "+ Task.INICIAR_TRANSACCION_DECIDIR);
        }

    }

    /**
     * Realiza la llamada para cancelar la transacción en Decidir
     */
    private void cancelarTransaccion() {
        if(mTaskFragment.isRunning())
            return;

        setLayout(0);

        HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("usuario", usuario);
        parametros.put("urlSem", municipio.getUrlSem());
        // codTran comes from cargarEstado, transaccionIniciada or the saved Bundle, where an
        // absent key restores 0.
        parametros.put("codigo", getCodTran().toString());
        mTaskFragment.start(Task.CANCELAR_TRANSACCION_DECIDIR, parametros);

        Log.d(ComprarCreditoDecidirActivity.class.getCanonicalName(), "start -> "+ Task.CANCELAR_TRANSACCION_DECIDIR);

    }

    /**
     * Realiza la llamada para consultar el estado del último pago
     */
    private void consultarEstado() {
        if(mTaskFragment.isRunning())
            return;

        setLayout(0);

        HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("usuario", usuario);
        parametros.put("urlSem", municipio.getUrlSem());
        // Uses the same op value as iniciarTransaccionDecidir when asking for the last
        // transaction.
        parametros.put("op", "DECIDIR_CREDIT_CHARGE");
        mTaskFragment.start(Task.CONSULTAR_ULTIMA_TRANSACCION, parametros);

        Log.d(ComprarCreditoDecidirActivity.class.getCanonicalName(), "start -> "+ Task.CONSULTAR_ULTIMA_TRANSACCION);

    }

    /**
     * Muestra una actividad web para completar los datos requeridos para el pago con tarjeta de
     * debito o crédito
     */
    private void completarPago() {
        // finish removes this screen, so leaving the web screen does not return here.
        startActivity(new Intent().setClass(this, DecidirWebActivity.class));
        finish();
    }

    private Long getCodTran() {
        return codTran;
    }

    /**
     * Carga en el objeto de preferencias los parámetros para realizar la integración con Decidir
     */
    private void obtenerParametrosDecidir() {
        // Runs from onResume when the fragment holds no task, or through realizarOperacion on
        // retry.
        if(mTaskFragment.isRunning()) //El task se está ejecutando.
            return;

        //Se lanza el task
        setLayout(0);
        HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("usuario", usuario);
        parametros.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.OBTENER_PARAMETROS_DECIDIR_TASK, parametros);
        Log.d(ComprarCreditoDecidirActivity.class.getCanonicalName(), "start -> "+ Task.OBTENER_PARAMETROS_DECIDIR_TASK);

    }

    /**
     * Procesa la respuesta del task según su código.
     */
    private void recibirRespuesta(ResponseHttp response) {
        // Kept first so onSaveInstanceState can save it and onResume can replay it; the error
        // branch clears it so it is not replayed.
        setResponse(response);

        switch (response.getErrorCode()) {
            // Codes -2, -1 and 7 drop the response and show the connection error view.
            case -2:
            case -1:
            case 7: {
                setResponse(null);
                setLayout(3);
                showLayout();
                break;
            }
            // Code 92 fills the spinner from preferences and chains into the last-transaction
            // query, so startup runs parameters, then state.
            case 92: {
                cargarMetodosPagos();
                setResponse(null);
                consultarEstado();
                break;
            }
            case 78:
            case 79:
            case 80:
            case 81:
            case 83:
            case 84:
            case 85:
            case 86:
            case 88:
            // These codes return to the form and show the server message as a toast; the response
            // stays stored and is replayed on resume.
            case 89: {
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), response.getMessageError(), Toast.LENGTH_LONG).show();
                break;
            }
            // Code 90 only repeats the state query.
            case 90: {
                consultarEstado();
                break;
            }
            // Code 11 closes the session with the server's message.
            case 11: {
                SEMUtil.cerrarSesion(this, response.getMessageError());
                break;
            }
            // Code 82 stores the new transaction, then queries its state, whose 87 result
            // refreshes the card.
            case 82: {
                transaccionIniciada((ResponseWS) response);
                consultarEstado();
                break;
            }
            // Code 87 shows the form and the last transaction's card; ResponseWS is the type these
            // branches cast to for getExtra.
            case 87: {
                setLayout(1);
                showLayout();
                cargarEstado((ResponseWS) response);
                break;
            }
        }
    }

    /**
     * Compares the state name with each EstadoDecidir name. Cancelled, paid, supervisor-cancelled
     * and user-cancelled allow a new payment and prefill the amount with the previous one without
     * decimals. Pending keeps the pay and cancel buttons and leaves the amount field as it is. A
     * name matching none of these changes only the code, card and amount line.
     */
    private void cargarEstado(ResponseWS responseWS) {

        // Kept so the cancel button targets this transaction.
        setCodTran(responseWS.getExtra().getCodigoTransaccion());
        mCardView.setVisibility(View.VISIBLE);
        TextView estadoUltOp = findViewById(R.id.estadoUltOp);
        if(responseWS.getExtra().getEstado().equals(EstadoDecidir.CANCELLED.getNombre())){
            estadoUltOp.setText(fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_cancelled))));
            setIniciarPago(true);
            mMontoText.setText(doubleToStringSinDecimales(convertirMonto(responseWS.getExtra().getMonto())));
            habilitarIniciarPago();
        }else if(responseWS.getExtra().getEstado().equals(EstadoDecidir.PAYED.getNombre())){
            estadoUltOp.setText(fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_payed))));
            setIniciarPago(true);
            mMontoText.setText(doubleToStringSinDecimales(convertirMonto(responseWS.getExtra().getMonto())));
            habilitarIniciarPago();
        }else if(responseWS.getExtra().getEstado().equals(EstadoDecidir.SUPERVISOR_USER_CANCELLED.getNombre())){
            estadoUltOp.setText(fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_supervisor_user_cancelled))));
            setIniciarPago(true);
            mMontoText.setText(doubleToStringSinDecimales(convertirMonto(responseWS.getExtra().getMonto())));
            habilitarIniciarPago();
        }else if(responseWS.getExtra().getEstado().equals(EstadoDecidir.PENDING.getNombre())){
            estadoUltOp.setText(fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_pending))));
            // A pending transaction must be paid or cancelled before another starts, so the form
            // is hidden.
            setIniciarPago(false);
            habilitarIniciarPago();
        }else if(responseWS.getExtra().getEstado().equals(EstadoDecidir.USER_CANCELLED.getNombre())){
            estadoUltOp.setText(fromHtml(getString(R.string.estado_ult_pago, getString(R.string.estado_user_cancelled))));
            mMontoText.setText(doubleToStringSinDecimales(convertirMonto(responseWS.getExtra().getMonto())));

            setIniciarPago(true);
            habilitarIniciarPago();
        }
        TextView montoUltOp = findViewById(R.id.montoUltOp);
        // The amount line is written for every state, prefixed with "$".
        montoUltOp.setText(fromHtml(getString(R.string.monto_ult_pago, doubleToString(convertirMonto(responseWS.getExtra().getMonto()), "$"))));



    }

    /**
     * Almacena en las preferencias el código de la transacción iniciada
     * @param responseWS La respuesta del servidor
     */
    private void transaccionIniciada(ResponseWS responseWS) {
        // Code from the server's extra data; cancelarTransaccion and the Decidir preference both
        // use it.
        setCodTran(responseWS.getExtra().getCodigoTransaccion());

        //Antes de ir a la ventana web para la tarjeta guardo algunos parametros
        Decidir decidir = preference.getDecidir();
        // Updates the stored Decidir object in place, so fields not set here are written back as
        // they were read.
        decidir.setNroOp(getCodTran().toString());
        decidir.setMedioPago(getMetodoPago().getCode().toString());
        decidir.setMonto(getMonto());
        preference.guardarDecidir(decidir);

        // Switches to the pay and cancel buttons for the new transaction.
        setIniciarPago(false);
        habilitarIniciarPago();
    }


    private void setCodTran(Long codTran) {
        this.codTran = codTran;
    }


    /**
     * 0 is progress, 1 the form and 3 the error view; other values show none of them.
     */
    public int getLayout() {
        return layout;
    }

    /**
     * Only stores the value; showLayout must run for the views to change.
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * Hides all three views and then shows the one for layout, so exactly one is visible for 0, 1
     * or 3 and none for others.
     */
    private void showLayout() {
        // Oculta el formulario, la barra de progreso y la vista de error
        // y muestra la del layout actual
        mProgressView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mErrorConexionView.setVisibility(View.GONE);

        View showView = null;
        switch (getLayout()) {
            case 0: {
                showView = mProgressView;
                break;
            }
            case 1: {
                showView = mFormView;
                break;
            }
            case 3: {
                showView = mErrorConexionView;
                break;
            }
            default:
                break;
        }
        if (showView != null)
            showView.setVisibility(View.VISIBLE);
    }


    /**
     * The task has ended, so the stored layout is shown again.
     */
    @Override
    public void onCancelled() {
        /*
        Este método se llama cuando el Task muere.
        Mostramos de vuelta el layout actual.
            */
        showLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprar_credito_decidir);


        /**Toolbar*/
        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // User and municipio are read once here; every request below uses them.
        preference = new SharedPreference(this);
        usuario = preference.getUsuario();
        municipio = preference.getMunicipio();


		/*
         * Referencia a los formularios
		 */
        mFormTransaccion = findViewById(R.id.form_transaccion);
        mMontoText = findViewById(R.id.monto_edit_text);
        mMontoInputLayout = findViewById(R.id.monto_input_layout);
        mMetodoPagoSpinner = findViewById(R.id.cmb_metodo_pago);
        mFormView = findViewById(R.id.cta_cte_form);
        mProgressView = findViewById(R.id.progress_bar);
        //Vista modal de reintentar
        mErrorConexionView = findViewById(R.id.error_conexion_layout);

        mCardView = findViewById(R.id.cardView);
        // Hidden until cargarEstado has a last transaction to show.
        mCardView.setVisibility(View.GONE);


        mIniciarButton = findViewById(R.id.iniciar_button);
        mIniciarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccionDecidir();
            }
        });

        mPagarButton = findViewById(R.id.pago_button);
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


        /*
         * Se comprueba que tenemos el mTaskFragment
		 */
        FragmentManager fm = getSupportFragmentManager();
        // Looked up by tag so an existing fragment is reused after recreation instead of adding a
        // second one.
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

    }


    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    /**
     * Abre la pantalla de ayuda.
     *
     * @param view la vista actual.
     */
    public void masInformacion(View view) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    @Override
    protected void onPause() {
        // Nothing extra is saved here; state goes through onSaveInstanceState.
        super.onPause();

    }


    @Override
    public void onPostExecute(ResponseHttp result) {
        // Every finished task result goes through the same error-code dispatch.
        recibirRespuesta(result);
    }

    @Override
    public void onPreExecute() {
        // Shows the layout set just before the task started, normally progress.
        showLayout();
    }

    /**
     * Progress is not displayed.
     */
    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs before onResume, so the response replayed there and the layout shown use these
        // restored values.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString("response");
            // The response is always restored as a ResponseWS, whatever type was saved.
            if (json != null)
                setResponse(JsonUtils.gson().fromJson(json, ResponseWS.class));

            // An absent key gives 0, not null.
            setCodTran(savedInstanceState.getLong("codTran", 0));

            json = savedInstanceState.getString("metodoPago");
            if (json != null)
                setMetodoPago(JsonUtils.gson().fromJson(json, MetodoPago.class));

            setMonto(savedInstanceState.getString("monto"));
            // getBoolean gives false when the key is absent; onSaveInstanceState always writes it.
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setLayout(savedInstanceState.getInt("layout"));

        }
    }

    /**
     * Carga en el spinner los métodos de pago
     */
    private void cargarMetodosPagos () {
        // The restored method is a new object from JSON, so finding its position in the list
        // relies on MetodoPago equality.
        List<MetodoPago> metodoPagos = preference.getMetodoPagos();
        ArrayAdapter<MetodoPago> aa = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                metodoPagos);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            /* Asignamos el adapter al control */
        mMetodoPagoSpinner.setAdapter(aa);
        if(getMetodoPago() != null)
            mMetodoPagoSpinner.setSelection(aa.getPosition(getMetodoPago()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order matters: views first, then the spinner, then the saved response is replayed, and
        // only with no task does a new parameter request start.
        showLayout();
        habilitarIniciarPago();

        cargarMetodosPagos();


        if (getResponse() != null) {
            recibirRespuesta(getResponse());
        }

        /*
         * Si el mTaskFragment no tiene ningún task, se obtienen los parámetros de Decidir.
		 */
        if (mTaskFragment.getmTask() == null) {
            obtenerParametrosDecidir();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Objects are stored as Gson JSON strings; monto, iniciarPago and layout go in directly.
        if (getResponse() != null)
            outState.putString("response", JsonUtils.gson().toJson(getResponse()));

        if (getCodTran() != null)
            outState.putLong("codTran", getCodTran());
        if (getMetodoPago() != null)
            outState.putString("metodoPago", JsonUtils.gson().toJson(getMetodoPago()));
        outState.putString("monto", getMonto());
        outState.putBoolean("iniciarPago", getIniciarPago());
        outState.putInt("layout", layout);

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // The activity closes itself rather than relying on the default up navigation.
        return false;
    }

    @Override
    public void realizarOperacion(Task task) {
        // Maps a task to its starting method; each method rechecks isRunning and rebuilds
        // parameters from the current fields.
        if (task != null) {
            switch (task) {
                case OBTENER_PARAMETROS_DECIDIR_TASK: {
                    obtenerParametrosDecidir();
                    break;
                }
                case INICIAR_TRANSACCION_DECIDIR: {
                    iniciarTransaccionDecidir();
                    break;
                }
                case CONSULTAR_ULTIMA_TRANSACCION: {
                    consultarEstado();
                    break;
                }
                case CANCELAR_TRANSACCION_DECIDIR: {
                    cancelarTransaccion();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    /**
     * Reintenta la operación del task actual.
     *
     * @param view la vista actual.
     */
    public void reintentar(View view) {
        // Repeats the fragment's current task; with none stored, nothing happens.
        if (mTaskFragment.getmTask() != null)
            realizarOperacion(mTaskFragment.getmTask());
    }

    public MetodoPago getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(MetodoPago metodoPago) {
        this.metodoPago = metodoPago;
    }

    public Boolean getIniciarPago() {
        return iniciarPago;
    }

    public void setIniciarPago(Boolean iniciarPago) {
        this.iniciarPago = iniciarPago;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public String getMonto() {
        return monto;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public ResponseHttp getResponse() {
        return response;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }


    private void habilitarIniciarPago () {
        // Unboxes iniciarPago, which starts true and is saved and restored with the state.
        if (getIniciarPago()){

            mFormTransaccion.setVisibility(View.VISIBLE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
        } else {
            mFormTransaccion.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        }
    }


}
