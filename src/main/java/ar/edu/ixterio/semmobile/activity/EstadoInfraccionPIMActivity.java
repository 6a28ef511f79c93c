package ar.edu.ixterio.semmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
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
 * Consulta el estado del último pago voluntario de infracción PIM.
 */
@Keep
public class EstadoInfraccionPIMActivity extends AppCompatActivity implements TaskCallbacks {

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
        // Only one of the three views is visible at a time. A layout value other than 0, 1 or 3
        // returns early and leaves all three hidden.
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
        // Re-dispatches the fragment's last task through realizarOperacion. If that task is still
        // running, consultarEstado returns without starting another.
        if (mTaskFragment.getmTask() != null) {
            this.realizarOperacion(mTaskFragment.getmTask());
        }
    }

    /**
     * Si el pago está pendiente abre el pago de la infracción con el monto y el
     * código de la misma; si no, vuelve a la búsqueda de infracciones.
     *
     * @param responseData Respuesta con el estado del pago
     */
    private void cargarEstado(ResponseWS responseData) {
        String estado;
        Intent intent;
        // The state string has to be non-null. The comparison is called on it, not on the enum
        // name.
        estado = responseData.getExtra().getEstado();
        if (estado.equals(EstadoPIM.PENDIENTE.getNombre())) {
            // A pending payment goes to the payment screen with three extras. "acta" joins type
            // and code with " - ", so type "A" and code "123" give "A - 123". "fineId" carries the
            // bare code.
            intent = new Intent()
                    .setClass(getApplicationContext(), PagoInfraccionPIMActivity.class);
            intent.putExtra("acta",
                    responseData.getExtra().getTipoMulta() + " - " + responseData.getExtra().getCodigoMulta());
            // The amount is passed through convertirMonto and then formatted by doubleToString
            // before it is sent as text.
            intent.putExtra("monto", SEMUtil.doubleToString(SEMUtil.convertirMonto(responseData.getExtra().getMonto())));
            intent.putExtra("fineId", responseData.getExtra().getCodigoMulta());
            this.startActivity(intent);
        } else {
            startActivity(new Intent(getApplicationContext(), BuscarInfraccionesActivity.class));
        }
        // Runs on both branches, so this screen is removed and Back does not return to it.
        finish();
    }

    /**
     * Obtiene el último pago voluntario
     */
    private void consultarEstado() {
        // Guard so two queries never run at once on the shared task fragment.
        if (mTaskFragment.isRunning()) {
            return;
        }
        // Set before start so the onPreExecute callback, which only calls showLayout, shows the
        // progress view.
        this.setLayout(0);
        // Se ejecuta la task
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("usuario", this.usuario);
        parameters.put("urlSem", this.municipio.getUrlSem());
        // The task reads the "usuario" and "urlSem" keys. municipio must already be loaded in
        // onCreate or this dereference fails.
        mTaskFragment.start(Task.CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM, parameters);
        Log.d(ComprarCreditoPIMActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM);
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
        // Redraws whatever layout was last set, normally the progress view set by consultarEstado.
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
        // The same path handles live results and the saved response replayed in onResume.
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
            // -1, -2 and 7 share one outcome. The saved response is cleared and the
            // connection-error view is shown. Because nothing is kept, onResume does not replay
            // the error, and the retry button is the way back.
            case -2:
            // Error
            case 7:
                // Se guarda null como respuesta en caso de que se rote la pantalla
                this.setResponse(null);
                this.setLayout(3);
                this.showLayout();
                break;
            // Code 1 keeps the response and shows the form with the server message as a toast. A
            // replay after rotation shows the toast again.
            case 1:
                this.setLayout(1);
                this.showLayout();
                Toast.makeText(this.getApplicationContext(), responseData.getMessageError(), Toast.LENGTH_LONG).show();
                break;
            // Sesión cerrada
            case 11:
                // Ends the session with the server message. The layout is left as it was.
                SEMUtil.cerrarSesion(this, responseData.getMessageError());
                break;
            // Se vuelve a la búsqueda de infracciones
            case 195:
                startActivity(new Intent(getApplicationContext(), BuscarInfraccionesActivity.class));
                finish();
                break;
            // Se obtuvo el estado del último pago
            case 193:
                // Se muestra el formulario
                this.setLayout(1);
                this.showLayout();
                this.cargarEstado((ResponseWS) responseData);
                break;
            // Any other code keeps the response but leaves the layout unchanged.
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
        // A null task is ignored. Only the last-payment query is handled here.
        if (operacion == null) {
            return;
        }
        switch (operacion) {
            case CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM:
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
        // The task fragment is looked up by tag, so an instance that survived a configuration
        // change is reused with its running task. It is created only when absent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado_infraccion_pim);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            // The toolbar is used as the action bar, and the up navigation is handled in
            // onSupportNavigateUp.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Se obtiene el SharedPreference con los datos de la sesión
        preference = new SharedPreference(this);
        // usuario and municipio come from the stored session and are read later when the query
        // parameters are built.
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
            // The response is stored as JSON under "response". onRestoreInstanceState reads it
            // back under the same key.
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
                // Always rebuilt as ResponseWS, whatever the saved object's runtime type was.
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
        // Up closes the screen instead of navigating to a parent, and reports the event as not
        // handled.
        this.finish();
        return false;
    }
}
