/*
 * Opens the page given by the url intent extra in an in-app WebView, titled with the stored
 * municipality's name.
 */
package ar.edu.ixterio.semmobile.activity;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ar.edu.ixterio.semmobile.data.SharedPreference;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Municipio;

@Keep
public class TodoPagoWebActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todo_pago_web);
		
		Toolbar toolbar = findViewById(R.id.appbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SharedPreference preference = new SharedPreference(this);
		Municipio municipio = preference.getMunicipio();
		// The municipality name comes from SharedPreference, so one must already be stored before
		// this screen opens.
		setTitle(municipio.getNombre());

		String url = getIntent().getStringExtra("url");
		WebView webview = findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		// JavaScript and DOM storage are enabled so scripted pages that keep data in local storage
		// can run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// With a plain WebViewClient set, links load inside this WebView instead of opening an
		// external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation finishes this screen and returns to the one that opened it.
		finish();
		return false;
	}
}
