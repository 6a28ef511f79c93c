package ar.edu.ixterio.semmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.fragment.BuscarInfraccionesFragment;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Infraccion;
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

/**
 * Each search runs through the list fragment, which reports back through the TaskCallbacks methods
 * below; the last response is kept and replayed on resume, so results survive recreation.
 */
@Keep
public class BuscarInfraccionesActivity extends AppCompatActivity implements TaskCallbacks {

    private View mErrorConexionView;
    private View mDatosVaciosView;
    private View mFormView;
    private View mProgressView;
    /**
     * Selects which of the four content views showLayout makes visible: 0 progress, 1 list, 3
     * connection error, 4 empty; any other value leaves all four hidden. Starts at 1 so the list
     * area shows first.
     */
    private int layout = 1;
    /**
     * Last response received, kept so it can be saved to the Bundle and replayed in onResume;
     * cleared on connection errors so a failure is not replayed.
     */
    private ResponseHttp response;
    private TextInputLayout editLayoutSearch;
    private TextInputEditText editTextSearch;

    private Usuario usuario;
    private Municipio municipio;

    private BuscarInfraccionesFragment mFormFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buscar_infracciones);

        Toolbar mToolbar= findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        editLayoutSearch = findViewById(R.id.edit_input_layout);
        editTextSearch = findViewById(R.id.editTextSearch);
        // Only the keyboard's search action starts a query; other editor actions return false and
        // fall through to default handling.
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getInfracciones();
                    handled = true;
                }
                return handled;
            }
        });

        SharedPreference preferences = new SharedPreference(this);
        usuario = preferences.getUsuario();
        municipio = preferences.getMunicipio();

        this.mFormFragment = (BuscarInfraccionesFragment) getSupportFragmentManager().findFragmentById(R.id.FrgListado);
        this.mFormView = findViewById(R.id.FrgListado);
        this.mProgressView = findViewById(R.id.progress_bar);
        mErrorConexionView = findViewById(R.id.error_conexion_layout);
        mDatosVaciosView = findViewById(R.id.empty_layout);

        // When the launching Intent carries a plate, the field is prefilled and the search runs
        // right away without user input.
        final String matricula = getIntent().getStringExtra("matricula");
        if (matricula != null) {
            editTextSearch.setText(matricula);
            getInfracciones();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returns false after finishing, since finish() has already handled the up navigation.
        return false;
    }

    private void getInfracciones() {
        // Ignores new requests while the fragment's task is still running, so repeated search
        // actions cannot start overlapping queries.
        if (mFormFragment.isRunning()) {
            return;
        }

        View focusView = editTextSearch;
        boolean cancel = false;

        editLayoutSearch.setError(null);
        editLayoutSearch.setErrorEnabled(false);

        final String matricula = this.editTextSearch.getText().toString();

        // An empty plate only sets the field error and focuses it; no request is sent.
        if (TextUtils.isEmpty(matricula)) {
            editLayoutSearch.setError(getString(R.string.error_field_required));
            focusView = editTextSearch;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);

            // Only records the progress state; the progress view actually appears when the task
            // calls onPreExecute, which runs showLayout.
            setLayout(0);

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("usuario", usuario);
            parameters.put("urlSem", municipio.getUrlSem());
            parameters.put("matricula", matricula);
            // The fragment runs the task with the user from preferences, the municipality's
            // service URL and the typed plate, then delivers the result to onPostExecute.
            mFormFragment.start(Task.PAYABLE_FINES_TASK, parameters);
            Log.d("INFRACCIONES", "start -> " + Task.PAYABLE_FINES_TASK);
        }
    }

    @Override
    public void realizarOperacion(Task task) {
        // Re-runs the search with whatever text is in the field now; the task argument is not
        // used.
        getInfracciones();
    }

    private void recibirRespuesta(ResponseHttp httpResponse) {
        // The list is cleared before every result, including replays from onResume, so replayed
        // fines are not added twice.
        mFormFragment.clearList();
        setResponse(httpResponse);
        switch (httpResponse.getErrorCode()) {
            // Codes 7, -2 and -1 all show the connection error view, with the stored response
            // dropped.
            case 7:
            case -2:
            case -1:
                setResponse(null);
                setLayout(3);
                break;
            case 11:
                // Code 11 hands off to the session-closing helper with the server message and
                // leaves the views unchanged.
                SEMUtil.cerrarSesion(this, httpResponse.getMessageError());
                return;
            case 21:
                this.setLayout(1);
                showLayout();
                Toast.makeText(getApplicationContext(), httpResponse.getMessageError(), Toast.LENGTH_LONG).show();
                return;
            case 62:
                // Code 62 is the only case that casts to ResponseWS to read the payable fines.
                // Example: an empty list skips the return, sets layout 4, breaks, and showLayout
                // then shows the empty view.
                List<Infraccion> infracciones = ((ResponseWS)httpResponse).getExtra().getPayableFines();
                if (!infracciones.isEmpty()) {
                    this.setLayout(1);
                    showLayout();

                    mFormFragment.addAllLast(infracciones);
                    return;
                }

                setLayout(4);

                break;
            default:
                // Unlisted codes change nothing on screen, though the response stays stored.
                return;
        }

        showLayout();
    }

    public void reintentar(View v) {
        // Retry only works once the fragment has held a task; before the first search this does
        // nothing.
        if (mFormFragment.getmTask() != null) {
            realizarOperacion(mFormFragment.getmTask());
        }
    }

    /**
     * Hides all four views first so exactly one, or none for an unknown layout value, ends up
     * visible.
     */
    private void showLayout() {
        this.mProgressView.setVisibility(View.GONE);
        this.mFormView.setVisibility(View.GONE);
        this.mErrorConexionView.setVisibility(View.GONE);
        this.mDatosVaciosView.setVisibility(View.GONE);

        View showing;
        switch (this.getLayout()) {
            case 0 :
                showing = mProgressView;
                break;

            case 1 :
                showing = mFormView;
                break;

            case 3 :
                showing = mErrorConexionView;
                break;

            case 4 :
                showing = mDatosVaciosView;
                break;

            default:
                return;

        }

        showing.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelled() {
        // A cancelled task redisplays whatever layout was last selected, typically the progress
        // state set by getInfracciones.
        showLayout();
    }

    @Override
    public void onPreExecute() {
        showLayout();
    }

    @Override
    public void onPostExecute(ResponseHttp result) {
        recibirRespuesta(result);
    }

    @Override
    public void onProgressUpdate(int percent) {

    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (getResponse() != null) {
            // The response is stored as a Gson JSON string; nothing is written when no response is
            // held.
            savedInstanceState.putString("response", JsonUtils.gson().toJson(getResponse()));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String sJson = null;

        if (savedInstanceState != null) {
            sJson = savedInstanceState.getString("response");

            if (sJson != null) {
                // Restored as ResponseWS regardless of the saved subtype, which the code 62 cast
                // in recibirRespuesta relies on.
                this.setResponse(JsonUtils.gson().fromJson(sJson, ResponseWS.class));
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Applies the current layout value before any replay; with no stored response this is all
        // that resume does.
        showLayout();

        if (getResponse() != null) {
            // Replays the stored response through the normal handler, rebuilding the list or error
            // view after the activity is recreated.
            recibirRespuesta(getResponse());
        }
    }

    public ResponseHttp getResponse() {
        return response;
    }

    @Override
    public void setResponse(ResponseHttp response) {
        this.response = response;
    }

    public void masInformacion(View view) {
        // Opens the help screen; takes a View so it can serve as a click handler.
        startActivity(new Intent(this, AyudaActivity.class));
    }
}
