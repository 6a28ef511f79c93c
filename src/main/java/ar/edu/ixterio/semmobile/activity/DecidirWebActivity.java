/*
 * Fills a string template with the stored Decidir payment fields to build an HTML form, and loads
 * it into a WebView. When the page finishes loading, a WebViewClient submits the form with id
 * myForm through JavaScript. The title is the stored municipality name.
 */
package ar.edu.ixterio.semmobile.activity;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Decidir;

@Keep
public class DecidirWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decidir_web);
        Toolbar myToolbar = findViewById(R.id.appbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SharedPreference preference = new SharedPreference(this);
        setTitle(preference.getMunicipio().getNombre());

        Decidir decidir = preference.getDecidir();
        // The argument order must match the placeholders in the form_decidir template.
        String postData = String.format(getString(R.string.form_decidir), decidir.getPostUrl(),
                decidir.getNroComercio(), decidir.getNroOp(), decidir.getMedioPago(),
                decidir.getMonto(), decidir.getCuota(), decidir.getUrlDinamica());
        WebView body = findViewById(R.id.webview);
        body.getSettings().setJavaScriptEnabled(true);
        body.getSettings().setDomStorageEnabled(true);
        body.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Needs JavaScript enabled above, and a form with id myForm in the template.
                view.loadUrl("javascript:document.getElementById(\"myForm\").submit();");
            }
        });
        // Loads the filled template as UTF-8 HTML text instead of fetching a URL.
        body.loadData(postData, "text/html", "UTF-8");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }
}
