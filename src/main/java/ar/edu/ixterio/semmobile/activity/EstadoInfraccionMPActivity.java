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
import ar.edu.ixterio.semmobile.model.EstadoMP;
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
 * Activity que consulta el estado del pago de infracciones
 * mediante el medio de pago Mercado Pago
 */
@Keep
public class EstadoInfraccionMPActivity extends AppCompatActivity
    implements TaskCallbacks {

  /**
   * Layout en modo
   * Normal (0: cargando, 1: formulario, 3: error de conexión)
   */
  private int layout = 1;
  /**
   * Vista del formulario
   */
  private View mFormView;
  /**
   * Vista del progreso
   */
  private View mProgressView;
  /**
   * Vista del error
   */
  private View mErrorConexionView;
  /**
   * Tag del fragment
   */
  private static final String TAG_TASK_FRAGMENT = "pago_infraccion_fragment";

  /**
   * Usuario actual
   */
  private Usuario usuario;

  /**
   * Municipio actual
   */
  private Municipio municipio;

  /**
   * Fragmento de tarea
   */
  private SEMFragmentTask mTaskFragment;

  /**
   * Instancia de las preferencias
   */
  private SharedPreference preference;
  /**
   * Respuesta del servidor
   */
  private ResponseHttp response;

  /**
   * Recibe el estado de la multa
   * De acuerdo al estado redirecciona a la activity correcta
   *
   * @param responseWS respuesta del servidor
   */
  private void cargarEstado(ResponseWS responseWS) {
    // Only the PENDIENTE state opens the Mercado Pago payment screen; any other state returns to
    // the search, and this activity always finishes afterwards.
    if (responseWS.getExtra().getEstado().equals(EstadoMP.PENDIENTE.getNombre())) {
      Intent it = new Intent().setClass(getApplicationContext(), PagoInfraccionMPActivity.class);
      // The acta label is built as type, " - ", then the act number, and the same number is sent
      // again as fineId.
      it.putExtra("acta", responseWS.getExtra().getTipoMulta() + " - " + responseWS.getExtra().getNroActa());
      it.putExtra("monto", SEMUtil.doubleToString(SEMUtil.convertirMonto(responseWS.getExtra().getMonto())));
      it.putExtra("fineId", responseWS.getExtra().getNroActa());
      startActivity(it);
    } else {
      Intent it = new Intent(getApplicationContext(), BuscarInfraccionesActivity.class);
      startActivity(it);
    }
    // Runs on both branches, so the status screen never stays on the back stack.
    finish();
  }

  /**
   * Consulta el estado de la multa
   */
  private void consultarEstado() {
    // Starts nothing while a query is still running, so repeated resumes or retries never send
    // duplicate requests.
    if (mTaskFragment.isRunning()) return;
    setLayout(0);

    HashMap<String, Object> params = new HashMap<>();
    params.put("usuario", this.usuario);
    params.put("urlSem", this.municipio.getUrlSem());

    mTaskFragment.start(Task.CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP, params);
    Log.d(EstadoInfraccionMPActivity.class.getCanonicalName(), "start -> " + Task.CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP);
  }

  /**
   * Recibe una respuesta del servidor
   *
   * @param response respuesta del servidor
   */
  private void recibirRespuesta(ResponseHttp response) {
    // Stored before the switch so the response survives a rotation and onResume can replay it.
    setResponse(response);
    // Codes not listed leave the layout unchanged, so the progress view stays visible.
    switch (response.getErrorCode()) {
      case 11:
        SEMUtil.cerrarSesion(this, response.getMessageError());
        break;
      case 129: {
        setLayout(1);
        showLayout();
        cargarEstado((ResponseWS) response);
        break;
      }
      // This code means there is nothing to check, so the user goes straight back to the fine
      // search.
      case 128:
        Intent it = new Intent(getApplicationContext(), BuscarInfraccionesActivity.class);
        startActivity(it);
        finish();
        break;
      // The server message is shown over the form and the activity stays open; the response stays
      // saved, so onResume shows the toast again.
      case 1: {
        setLayout(1);
        showLayout();
        Toast.makeText(getApplicationContext(), response.getMessageError(), Toast.LENGTH_LONG).show();
        break;
      }
      // On connection errors the saved response is cleared, so onResume does not replay the
      // failure, and the error view offers a retry.
      case -2:
      case -1:
      case 7:
        setResponse(null);
        setLayout(3);
        showLayout();
        break;
    }
  }

  /**
   * Muestra el layout de acuerdo al estado actual
   */
  private void showLayout() {
    // All views are hidden first so exactly one is visible; an unknown layout value leaves all
    // three hidden.
    mProgressView.setVisibility(View.GONE);
    mFormView.setVisibility(View.GONE);
    mErrorConexionView.setVisibility(View.GONE);

    switch (getLayout()) {
      case 1:
        mFormView.setVisibility(View.VISIBLE);
        break;
      case 0:
        mProgressView.setVisibility(View.VISIBLE);
        break;
      case 3:
        mErrorConexionView.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Vuelve a ejecutar la operación fallida
   *
   * @param v vista que dispara la acción
   */
  public void reintentar(View v) {
    // Retries the last task the fragment ran; before any task has started the button does nothing.
    if (mTaskFragment.getmTask() != null)
      realizarOperacion(mTaskFragment.getmTask());
  }

  @Override
  public void realizarOperacion(Task task) {
    if (task != null) {
      switch (task) {
        case CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP:
          consultarEstado();
          break;
      }
    }
  }

  /**
   * Callback llamado al cancelar la tarea
   */
  @Override
  public void onCancelled() {
    showLayout();
  }

  /**
   * Callback de AsyncTask llamado al iniciar
   * la carga de datos
   */
  @Override
  public void onPreExecute() {
    showLayout();
  }

  /**
   * Callback de AsyncTask llamado durante el
   * progreso de la tarea
   *
   * @param percent progreso
   */
  @Override
  public void onProgressUpdate(int percent) {
  }

  /**
   * Cuando realizo alguna operación asincrónica
   * retorna hacia 'onPostExecute' que recibe la respuesta
   * 'JSON' parseada hacia una entidad
   *
   * @param response resultado de una operación asincrónica
   */
  @Override
  public void onPostExecute(ResponseHttp response) {
    recibirRespuesta(response);
  }

  /**
   * Guarda la respuesta del servidor
   *
   * @param outState datos serializables
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (getResponse() != null) {
      outState.putString("response", JsonUtils.gson().toJson(getResponse()));
    }
  }

  /**
   * Método usado para recuperar el estado del activity
   *
   * @param savedInstanceState registro guardado
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      String response = savedInstanceState.getString("response");
      if (response != null)
        setResponse(JsonUtils.gson().fromJson(response, ResponseWS.class));
    }
  }

  /**
   * Método para la navegación Up
   *
   * @return valor verdadero o falso
   */
  @Override
  public boolean onSupportNavigateUp() {
    finish();
    // Returns false because finish already closed the activity and no further Up handling is
    // wanted.
    return false;
  }

  /**
   * Método onResume
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Replays a response restored or kept across a configuration change, but only once the task is
    // idle, so a running request delivers its own result.
    if (getResponse() != null && !mTaskFragment.isRunning()) {
      recibirRespuesta(getResponse());
    }
    // The first query is started only when the fragment has never run a task, so returning from
    // the background does not query again.
    if (mTaskFragment.getmTask() == null) {
      consultarEstado();
    }
  }

  /**
   * Método onCreate
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_estado_infraccion_mp);
    Toolbar toolbar = findViewById(R.id.appbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null)
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    this.preference = new SharedPreference(this);
    setUsuario(this.preference.getUsuario());
    setMunicipio(this.preference.getMunicipio());
    mFormView = findViewById(R.id.pago_infraccion_form);
    mProgressView = findViewById(R.id.progress_bar);
    mErrorConexionView = findViewById(R.id.error_conexion_layout);
    // The task fragment is looked up by tag so a running request survives a configuration change
    // instead of being started twice.
    FragmentManager supportFragmentManager = getSupportFragmentManager();
    mTaskFragment = (SEMFragmentTask) supportFragmentManager
        .findFragmentByTag(TAG_TASK_FRAGMENT);

    // If the Fragment is non-null, then it is currently being
    // retained across a configuration change.
    if (mTaskFragment == null) {
      mTaskFragment = new SEMFragmentTask();
      supportFragmentManager.beginTransaction()
          .add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
    }
  }

  /**
   * Muestra información sobre la acción
   *
   * @param v vista que dispara la acción
   */
  public void masInformacion(View v) {
    Intent it = new Intent(this, AyudaActivity.class);
    startActivity(it);
  }

  public int getLayout() {
    return layout;
  }

  public void setLayout(int layout) {
    this.layout = layout;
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

  public ResponseHttp getResponse() {
    return response;
  }

  @Override
  public void setResponse(ResponseHttp response) {
    this.response = response;
  }
}
