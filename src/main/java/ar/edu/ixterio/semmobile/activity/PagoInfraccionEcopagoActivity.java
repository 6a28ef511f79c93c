/*
 * Drives a voluntary Ecopago payment for the record passed in the launching intent. It queries the
 * user's last Ecopago operation, starts a new one or cancels a pending one, each through a task
 * run by a retained SEMFragmentTask. Each request follows one path: the caller sets layout to 0
 * and starts the fragment task, and the result returns through onPostExecute into
 * recibirRespuesta. That method picks the visible view by error code and may chain another status
 * query. The last response and the payment fields survive recreation through the saved-instance
 * Bundle, and onResume replays a kept response or starts the first status query.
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
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
public class PagoInfraccionEcopagoActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Tag used to find the same retained task fragment after the activity is recreated, so a
     * running task is reused instead of started again.
     */
    private static final String TAG_TASK_FRAGMENT = "pago_infraccion_fragment";
    // UI references.
    private Button mPagarButton;
    private Button mCancelarButton;
    private View mProgressView;
    private View mFormView;
    private View mErrorConexionView;
    private View mFormTransaccionView;
    private CardView mCardView;
    /**
     * Amount as received from the intent; iniciarTransaccion replaces it with the value from
     * montoSinDecimales before sending it.
     */
    private String monto;
    private String acta;
    /**
     * Read with getLongExtra and a default of 0, so it is non-null, which the unboxing putLong in
     * onSaveInstanceState needs.
     */
    private Long fineId;
    /**
     * Identifier of the last Ecopago operation, filled by cargarEstado and sent by
     * cancelarTransaccion.
     */
    private String preferenceId;
    private String idPago;
    /**
     * Payment type from the last status; habilitarIniciarPago compares it only when iniciarPago is
     * false.
     */
    private String tipo;
    /**
     * True shows the form to start a new payment; false means a pending operation exists and the
     * pay and cancel buttons or a message appear instead.
     */
    private Boolean iniciarPago;
    private Boolean confirmarPago;
    // 0 = cargando, 1 = formulario, 3 = error de conexion
    private int layout;

    // This is the Retained Fragment where we persist across Activity
    // configuration changes.
    private SEMFragmentTask mTaskFragment;
    /**
     * Last task result, kept so it can be saved as JSON and replayed by onResume; cleared on
     * connection errors.
     */
    private ResponseHttp response;
    private Usuario usuario;
    private SharedPreference preference;
    private Municipio municipio;


    /**
     * Starts on the form layout with a new payment allowed. The Boolean fields must be non-null
     * because onSaveInstanceState unboxes them with putBoolean.
     */
    public PagoInfraccionEcopagoActivity() {
        layout = 1;
        iniciarPago = true;
        confirmarPago = false;
    }
    /**
     * Ejecuta la tarea para cancelar el intento de pago mediante Ecopago.
     */
    private void cancelarTransaccion() {
        // No second request starts while the fragment still runs one.
        if (mTaskFragment.isRunning()) {
            return;
        }
        // Selects the progress view, which showLayout displays once the fragment calls
        // onPreExecute.
        setLayout(0);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("usuario", usuario);
        extras.put("urlSem", municipio.getUrlSem());
        // The cancel request targets the operation whose id the last cargarEstado stored.
        extras.put("preferenceId", getPreferenceId());
        mTaskFragment.start(Task.CANCELAR_PAGO_VOLUNTARIO_ECOPAGO, extras);
        Log.d(PagoInfraccionMPActivity.class.getCanonicalName(),
                "start -> " + Task.CANCELAR_PAGO_VOLUNTARIO_ECOPAGO);
    }

    /**
     * Fills the status card from a code 170 ResponseWS and decides, from its estado, whether the
     * start form or the pending-operation controls appear. Cancelled and paid both allow a new
     * payment, and pending blocks it. An estado that matches none of the three leaves the status
     * text and the buttons as they were.
     */
    private void cargarEstado(ResponseWS result) {
        // The card starts hidden in onCreate and appears only once a status exists.
        mCardView.setVisibility(View.VISIBLE);
        TextView textView;
        setPreferenceId(result.getExtra().getPreferenceId());
        // Set before habilitarIniciarPago, which reads tipo in the pending case.
        setTipo(result.getExtra().getTipo());
        textView = findViewById(R.id.estadoUltOp);
        if (result.getExtra().getEstado().equals(EstadoEcopago.CANCELADA.getNombre())) {
            textView.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_user_cancelled))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (result.getExtra().getEstado().equals(EstadoEcopago.PAGA.getNombre())) {
            textView.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_payed))));
            setIniciarPago(true);
            habilitarIniciarPago();
        } else if (result.getExtra().getEstado().equals(EstadoEcopago.PENDIENTE.getNombre())) {
            setPreferenceId(result.getExtra().getPreferenceId());
            //incializar transaccion pendiente
            textView.setText(SEMUtil.fromHtml(getString(R.string.estado_ult_pago,
                    getString(R.string.estado_pending))));
            setIniciarPago(false);
            habilitarIniciarPago();
        }
        textView = findViewById(R.id.actaUltop);
        textView.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago,
                result.getExtra().getTipoMulta() + " - " + result.getExtra().getCodigoMulta())));
        // The server amount goes through convertirMonto before it is formatted with "$", unlike
        // the intent amount shown in onCreate.
        textView = findViewById(R.id.montoUltOp);
        textView.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago,
                SEMUtil.doubleToString(SEMUtil.convertirMonto(result.getExtra().getMonto()),
                        "$"))));
    }
    /**
     * Ejecuta la tarea para consultar el estado del pago voluntario mediante Ecopago.
     */
    private void consultarEstado() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("usuario", usuario);
        extras.put("urlSem", municipio.getUrlSem());
        mTaskFragment.start(Task.CONSULTAR_PAGO_VOLUNTARIO_ECOPAGO, extras);
        Log.d(PagoInfraccionMPActivity.class.getCanonicalName(),
                "start -> " + Task.CONSULTAR_PAGO_VOLUNTARIO_ECOPAGO);

    }
    /**
     * Has three outcomes. When a new payment is allowed, only the start form shows. A pending
     * operation of either card type shows the pay and cancel buttons. Any other pending type hides
     * every control and tells the user to finish in the Ecash account. Example: after status
     * PENDIENTE with tipo "EcopagoPagoVoluntarioTarjeta", the form hides and both buttons appear.
     */
    private void habilitarIniciarPago() {
        if (getIniciarPago()){
            mFormTransaccionView.setVisibility(View.VISIBLE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
        } else if (getTipo().equals("EcashPagoVoluntarioTarjeta") ||
                getTipo().equals("EcopagoPagoVoluntarioTarjeta")){
            mFormTransaccionView.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.VISIBLE);
            mCancelarButton.setVisibility(View.VISIBLE);
        } else {
            mFormTransaccionView.setVisibility(View.GONE);
            mPagarButton.setVisibility(View.GONE);
            mCancelarButton.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Complete el pago en su cuenta de Ecash",
            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ejecuta la tarea para iniciar el pago voluntario mediante Ecopago.
     */
    private void iniciarTransaccion() {
        if (mTaskFragment.isRunning()) {
            return;
        }
        setLayout(0);
        // Normalises the amount before sending: the string goes through stringMonto into a Double,
        // and the text of montoSinDecimales' result replaces the field, so the request and the
        // saved state carry the same value.
        setMonto(SEMUtil.montoSinDecimales(Double.valueOf(SEMUtil.stringMonto(monto))).toString());
        HashMap<String,Object> options = new HashMap<>();
        options.put("usuario", usuario);
        options.put("urlSem", municipio.getUrlSem());
        options.put("monto", getMonto());
        // fineId is sent as text; with the intent default it would be "0".
        options.put("idMulta", getFineId().toString());
        mTaskFragment.start(Task.INICIAR_PAGO_VOLUNTARIO_ECOPAGO,options);
        Log.d(PagoInfraccionMPActivity.class.getCanonicalName(), "start -> " +
                Task.INICIAR_PAGO_VOLUNTARIO_ECOPAGO);

    }

    /**
     * Central handler for every task result, also replayed from onResume. Cases that end in return
     * stop here. Those that end in break fall through to consultarEstado below, which sets layout
     * 0 and starts a new status query. Example: code 171 shows the form and breaks, then
     * consultarEstado switches to the progress view and asks for the current status.
     */
    private void recibirRespuesta(ResponseHttp result) {
        // Stored first so the result survives recreation and onResume can replay it.
        setResponse(result);
        //Logica funcional
        switch (result.getErrorCode()) {
            case 1:
            case 167://usuario no tiene credenciales de Ecash
            case 173: //Pago Pendiente
                //Mostrar mensaje
                setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), result.getMessageError(),
                        Toast.LENGTH_LONG).show();
                return;
            case 11:
                //Redirigir a pantalla de inicio de sesion
                SEMUtil.cerrarSesion(this, result.getMessageError());
                return;
            case 7:
            case -1:
            case -2:
                //mostrar error de conexion.
                setResponse(null);
                setLayout(3);
                showLayout();
                return;
            case 169: //Transaccion iniciada
                setLayout(1);
                showLayout();
                // Opens the payment page from the preference URL in this response.
                transaccionIniciada();
                break;
            case 170: // Consultar estado
                setLayout(1);
                showLayout();
                cargarEstado((ResponseWS) result);
                return;
            case 171: //Pago cancelado: se vuelve a consultar el estado
                setLayout(1);
                showLayout();
                break;
            case 174: //Usuario sin transaccion Ecopago
                setLayout(1);
                showLayout();
                setIniciarPago(true);
                habilitarIniciarPago();
                return;
            // Any other code keeps the current layout and views unchanged.
            default:
                return;
        }
        // Reached only after cases 169 and 171.
        consultarEstado();
    }

    /**
     * Hides all three views, then shows one chosen by layout: 0 is progress, 1 is the form and 3
     * is the connection error. Any other value leaves all three hidden. Example: layout 3 shows
     * only mErrorConexionView.
     */
    private void showLayout() {
        mProgressView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mErrorConexionView.setVisibility(View.GONE);
        View v = null;
        switch (getLayout()) {
            case 1:
                v = mFormView;
                break;
            case 3:
                v = mErrorConexionView;
                break;
            case 0:
                v = mProgressView;
                break;
        }
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the stored response to be a ResponseWS carrying a preference URL; the pay button also
     * calls it with the last stored response. Finishing removes this screen from the back stack.
     */
    private void transaccionIniciada() {
        Intent intent=new Intent().setClass
                (this, EcopagoWebActivity.class);
        intent.putExtra("url",((ResponseWS)getResponse()).getExtra().getPreferenceUrl());
        startActivity(intent);
        finish();
    }

    public String getActa() {
        return acta;
    }

    public Boolean getConfirmarPago() {
        return confirmarPago;
    }

    public Long getFineId() {
        return fineId;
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

    public String getTipo() {
        return tipo;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    /**
     * Click handler taking a View, opening the help screen.
     */
    public void masInformacion(View v) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    /**
     * Redisplays whichever view the current layout value selects.
     */
    @Override
    public void onCancelled() {
        showLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_voluntario_ecopago);
        // Intent values; after recreation onRestoreInstanceState overwrites them with the saved
        // ones.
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

        final TextView montoText = findViewById(R.id.monto);
        // Shows the intent amount formatted with "$".
        montoText.setText(SEMUtil.fromHtml(getString(R.string.monto_ult_pago,
                SEMUtil.doubleToString(Double.valueOf(SEMUtil.stringMonto(monto)),"$"))));
        final TextView actaText = findViewById(R.id.acta);
        actaText.setText(SEMUtil.fromHtml(getString(R.string.acta_ult_pago, acta)));

        mFormView = findViewById(R.id.pago_infraccion_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);
        mFormTransaccionView = findViewById(R.id.form_transaccion);
        mCardView = findViewById(R.id.cardView);
        mCardView.setVisibility(View.GONE);

        Button mPagarInfraccionButton = findViewById(R.id.iniciar_button);
        mPagarInfraccionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarTransaccion();
            }
        });
        mPagarButton = findViewById(R.id.pago_button);
        // Hidden until habilitarIniciarPago finds a pending card operation.
        mPagarButton.setVisibility(View.GONE);
        mPagarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transaccionIniciada();
            }
        });
        mCancelarButton = findViewById(R.id.cancelar_button);
        // Hidden on the same condition as the pay button.
        mCancelarButton.setVisibility(View.GONE);
        mCancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelarTransaccion();
            }
        });
        // Usamos la API de fragmentos soporte para mantener el fragmento con la tarea
        // y para que no sea destruida en aplicaciones que tienen horientacion dinamica.
        // Se recuperan instancia de fragmento almacenada de la la actividad
        FragmentManager fm = getSupportFragmentManager();
        // After a rotation the fragment already exists and still holds its task, so it is reused
        // rather than replaced.
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // Si todavia no existe el fragmento con la tarea (Primera vez) se crea el
        // fragmento y se lo adjuntamos
        if (mTaskFragment == null) {
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction()
                    .add(mTaskFragment, TAG_TASK_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onPostExecute(ResponseHttp result) {
        // Every task result goes through recibirRespuesta.
        recibirRespuesta(result);
    }

    @Override
    public void onPreExecute() {
        // Shows the layout the caller set before starting, which is the progress view for all
        // three requests.
        showLayout();
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    /**
     * Runs after onCreate and before onResume, so values restored here override the intent values,
     * and onResume replays a restored response.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Recupera el estado de la aplicación
        if (savedInstanceState != null) {
            String savedResponse = savedInstanceState.getString("response");
            if (savedResponse != null) {
                // Rebuilt as ResponseWS so the casts in cargarEstado and transaccionIniciada work
                // on the restored object.
                setResponse(JsonUtils.gson().fromJson(savedResponse, ResponseWS.class));
            }
            setMonto(savedInstanceState.getString("monto"));
            setActa(savedInstanceState.getString("acta"));
            setFineId(savedInstanceState.getLong("fineId"));
            setIniciarPago(savedInstanceState.getBoolean("iniciarPago"));
            setPreferenceId(savedInstanceState.getString("preferenceId"));
            setIdPago(savedInstanceState.getString("idPago"));
            setConfirmarPago(savedInstanceState.getBoolean("confirmarPago"));
            setTipo(savedInstanceState.getString("tipo"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays a kept result only when no task runs, since a running task will deliver its own
        // result.
        if (getResponse() != null && !mTaskFragment.isRunning()) {
            recibirRespuesta(getResponse());
        }
        // When the fragment holds no task yet, as on the first start, the initial status query
        // begins. Both branches can run in the same call.
        if (mTaskFragment.getmTask() == null){
            consultarEstado();

        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getResponse() != null) {
            // Serialized with Gson; onRestoreInstanceState parses it back as ResponseWS.
            outState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
        outState.putString("monto", getMonto());
        outState.putString("acta", getActa());
        // putLong and putBoolean unbox, so these fields must be non-null here.
        outState.putLong("fineId",getFineId());
        outState.putBoolean("iniciarPago",getIniciarPago());
        outState.putString("preferenceId",getPreferenceId());
        outState.putString("idPago", getIdPago());
        outState.putBoolean("confirmarPago", getConfirmarPago());
        outState.putString("tipo",getTipo());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen instead of navigating to a parent activity.
        finish();
        return false;
    }

    @Override
    public void realizarOperacion(Task task) {
        if (task != null) {
            switch (task) {

                case CONSULTAR_PAGO_VOLUNTARIO_ECOPAGO:
                    consultarEstado();
                    break;

                case INICIAR_PAGO_VOLUNTARIO_ECOPAGO:
                    iniciarTransaccion();
                    break;

                case CANCELAR_PAGO_VOLUNTARIO_ECOPAGO:
                    cancelarTransaccion();
                    break;

            }
        }
    }

    /**
     * Retry handler for the connection error view: reruns the task the fragment holds, if it holds
     * one.
     */
    public void reintentar(View v) {
        if (mTaskFragment.getmTask() != null) {
            realizarOperacion(mTaskFragment.getmTask());
        }
    }

    public void setActa(String acta) {
        this.acta = acta;
    }

    public void setConfirmarPago(Boolean confirmarPago) {
        this.confirmarPago = confirmarPago;
    }

    public void setFineId(Long fineId) {
        this.fineId = fineId;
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
     * Also part of TaskCallbacks, besides being the setter used by recibirRespuesta and
     * onRestoreInstanceState.
     */
    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

}
