/*
 * Opens the address passed in the url intent extra in a WebView with JavaScript and DOM storage
 * enabled. The title is the stored municipality name, and up navigation closes the screen.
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

@Keep
public class EcopagoWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecopago_web);
        Toolbar myToolbar = findViewById(R.id.appbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SharedPreference preference = new SharedPreference(this);
        setTitle(preference.getMunicipio().getNombre());

        String url = getIntent().getStringExtra("url");
        WebView body = findViewById(R.id.webview);
        body.getSettings().setJavaScriptEnabled(true);
        body.getSettings().setDomStorageEnabled(true);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to an external browser.
        body.setWebViewClient(new WebViewClient());
        body.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }
}
