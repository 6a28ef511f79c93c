package ar.edu.ixterio.semmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.SEMFragmentTask;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.EstadoTodoPago;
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
 * Consulta el estado de la transacción de pago voluntario de infracción TodoPago.
 */
@Keep
public class EstadoInfraccionTodoPagoActivity extends AppCompatActivity implements TaskCallbacks {

    /**
     * Tag para identificar al Fragmento que ejecuta las tareas de segundo plano
     */
    private static final String TAG_TASK_FRAGMENT = "pago_infraccion_fragment";
    /**
     * Usuario que está utilizando la aplicación
     */
    private Usuario usuario;
    /**
     * SharedPreference para almacenar y recuperar datos asociados al usuario.
     */
    private SharedPreference preference;
    /**
     * Municipio seleccionado por el usuario.
     */
    private Municipio municipio;
    /**
     * Si el Fragmento se encuentra en ejecución, entonces TaskFragment es la
     * referencia al Fragmento en ejecución.
     */
    private SEMFragmentTask mTaskFragment;
    //  Views UI references
    private View mFormView;
    private View mProgressView;
    private View mErrorConexionView;
    // Respuesta obtenida de la task
    private ResponseHttp response;
    // Estado del layout a mostrar: 0 progreso, 1 formulario, 3 error de conexión
    private int layout = 1;

    /**
     * Muestra mProgressView, mFormView o mErrorConexionView segun el valor
     * asignado a layout
     */
    private void showLayout() {
        // Exactly one of the three views ends up visible. Unknown layout values leave all three
        // hidden.
        View mostrarView;
        // Oculta todos los Views
        mProgressView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mErrorConexionView.setVisibility(View.GONE);
        // Id del View
        switch (this.getLayout()) {
            case 0:
                mostrarView = mProgressView;
                break;
            case 1:
                mostrarView = mFormView;
                break;
            case 3:
                mostrarView = mErrorConexionView;
                break;
            default:
                return;
        }
        mostrarView.setVisibility(View.VISIBLE);
    }

    /**
     * Se reintenta la ultima tarea ejecutada en TaskFragment
     * Si TaskFragment está en ejecución no hace nada.
     *
     * @param view El view que desencadena la acción
     */
    public void reintentar(View view) {
        // Re-dispatches the last task. consultarEstado itself skips the call if that task is still
        // running.
        if (mTaskFragment.getmTask() != null) {
            this.realizarOperacion(mTaskFragment.getmTask());
        }
    }

    /**
     * Si el pago está pendiente abre el pago de la infracción con el monto y el
     * código de la misma; si no, vuelve a la búsqueda de infracciones.
     *
     * @param responseData Respuesta con el estado de la transacción
     */
    private void cargarEstado(ResponseWS responseData) {
        String estado;
        Intent intent;
        // A response without extra data is treated like a non-pending state: back to the
        // infraction search, closing this screen.
        if (responseData.getExtra() == null) {
            startActivity(new Intent(getApplicationContext(), BuscarInfraccionesActivity.class));
            finish();
            return;
        }
        // The status must be non-null because equals is called on it.
        estado = responseData.getExtra().getStatus();
        if (estado.equals(EstadoTodoPago.PENDING.getNombre())) {
            intent = new Intent()
                    .setClass(getApplicationContext(), PagoInfraccionTodoPagoActivity.class);
            intent.putExtra("acta",
                    responseData.getExtra().getFineType() + " - " + responseData.getExtra().getFineId());
            // The amount goes through convertirMonto and doubleToString and is passed as text.
            intent.putExtra("monto", SEMUtil.doubleToString(SEMUtil.convertirMonto(responseData.getExtra().getMonto())));
            intent.putExtra("fineId", responseData.getExtra().getFineId());
            this.startActivity(intent);
        } else {
            startActivity(new Intent(getApplicationContext(), BuscarInfraccionesActivity.class));
        }
        // Reached on both branches, so Back never returns to this screen.
        finish();
    }

    /**
     * Consulta el estado de la transacción del pago voluntario
     */
    private void consultarEstado() {
        // Prevents a second concurrent query on the shared task fragment.
        if (mTaskFragment.isRunning()) {
            return;
        }
        // Set before start so onPreExecute shows the progress view.
        this.setLayout(0);
        // Se ejecuta la task
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("usuario", this.usuario);
        parameters.put("urlSem", this.municipio.getUrlSem());
        parameters.put("type", "TODOPAGO_FINE_VOLUNTARY_PAYMENT");
        mTaskFragment.start(Task.CONSULTAR_ESTADO_TRANSACCION_TODOPAGO, parameters);
        Log.d(PagoInfraccionTodoPagoActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ESTADO_TRANSACCION_TODOPAGO);
    }

    public SharedPreference getPreference() {
        return preference;
    }

    public void setPreference(SharedPreference preference) {
        this.preference = preference;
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

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    public void onCancelled() {
        // Redraws the last layout that was set.
        this.showLayout();
    }

    @Override
    public void onPreExecute() {
        this.showLayout();
    }

    /**
     * Procesa el resultado de la Task
     *
     * @param response Respuesta de la Task
     */
    @Override
    public void onPostExecute(ResponseHttp response) {
        // Live results and replayed saved responses both go through recibirRespuesta.
        recibirRespuesta(response);
    }

    /**
     * Procesa la respuesta proveniente del Web Service
     *
     * @param responseData Respuesta del Web Service
     */
    private void recibirRespuesta(ResponseHttp responseData) {
        // Se guarda la respuesta en caso de que se rote la pantalla
        this.setResponse(responseData);
        // Se procesa la respuesta del Web Service
        switch (responseData.getErrorCode()) {
            // No disponible o sin acceso a Internet
            case -1:
            // -1, -2 and 7 clear the saved response so it is not replayed after rotation, then
            // show the connection-error view. Retrying is left to the user.
            case -2:
            // Error
            case 7:
                // Se guarda null como respuesta en caso de que se rote la pantalla
                this.setResponse(null);
                this.setLayout(3);
                this.showLayout();
                break;
            // Sesión cerrada
            case 11:
                // The session is closed with the server message. The layout is not changed.
                SEMUtil.cerrarSesion(this, responseData.getMessageError());
                break;
            // Se obtuvo el estado de la transacción
            case 155:
                // Se muestra el formulario
                this.setLayout(1);
                this.showLayout();
                this.cargarEstado((ResponseWS) responseData);
                break;
            // Every other code, including 1 and 195, keeps the response and changes nothing on
            // screen.
            default:
                break;
        }
    }

    /**
     * Procesa la task que se elija por parámetro
     *
     * @param operacion Debe ser un tipo Task
     */
    @Override
    public void realizarOperacion(Task operacion) {
        if (operacion == null) {
            return;
        }
        switch (operacion) {
            case CONSULTAR_ESTADO_TRANSACCION_TODOPAGO:
                this.consultarEstado();
                break;
            default:
                break;
        }
    }

    public ResponseHttp getResponse() {
        return response;
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    /**
     * Asigna los datos iniciales al activity y carga el TaskFragment. Si el
     * TaskFragment no existe al invocar este método se crea uno nuevo.
     *
     * @param savedInstanceState Bundle con el estado guardado del activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An existing fragment found by tag is reused with its running task. A new one is added
        // only when the lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado_infraccion_todo_pago);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Se obtiene el SharedPreference con los datos de la sesión
        preference = new SharedPreference(this);
        // The session user and municipality are needed to build the query parameters in
        // consultarEstado.
        this.usuario = preference.getUsuario();
        this.municipio= preference.getMunicipio();
        mFormView = findViewById(R.id.pago_infraccion_form);
        mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);
        // Se obtiene una referencia al SupportFragmentManager
        FragmentManager fm = getSupportFragmentManager();
        // Obtiene la referencia al Fragmento
        mTaskFragment = (SEMFragmentTask) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        // Si el Fragmento es nulo debe ser creado
        if (mTaskFragment == null) {
            // Crea el nuevo Fragmento y lo añade
            mTaskFragment = new SEMFragmentTask();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
    }

    /**
     * Si hay una respuesta guardada y el TaskFragment no está en ejecución se
     * procesa. Si TaskFragment no tiene task se consulta el estado.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Si hay una respuesta guardada y el fragmento no está en ejecución
        // se procesa
        if (this.getResponse() != null && !mTaskFragment.isRunning()) {
            recibirRespuesta(this.getResponse());
        }
        // Si no existe task de TaskFragment se ejecuta una task acorde al modulo
        if (mTaskFragment.getmTask() == null) {
            consultarEstado();
        }

    }

    /**
     * Al salvar el estado del activity se guarda el JSON de la respuesta.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Se guarda la respuesta en caso de que se rote la pantalla
        if (this.getResponse() != null) {
            // The response is saved as JSON under "response" so it can survive recreation.
            String jsonResponse = JsonUtils.gson().toJson(this.getResponse());
            outState.putString("response", jsonResponse);
        }
    }

    /**
     * Recupera todos los datos guardados en el Bundle y reconstruye el objeto
     * respuesta.
     * Se utiliza para recuperar la respuesta al rotar la pantalla.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String jsonResponse = savedInstanceState.getString("response");
            if (jsonResponse != null) {
                // Deserialized as ResponseWS regardless of the class that was saved.
                setResponse(JsonUtils.gson().fromJson(jsonResponse, ResponseWS.class));
            }
        }
    }

    /**
     * Metodo para mostrar mas información: AyudaActivity
     *
     * @param view View que llama a este metodo
     */
    public void masInformacion(View view) {
        startActivity(new Intent(this, AyudaActivity.class));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes the activity and returns false rather than navigating to a parent.
        this.finish();
        return false;
    }
}
