/*
 * Shows a static help screen under an app bar whose Up arrow simply closes it.
 */
package ar.edu.ixterio.semmobile.activity;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ar.edu.ixterio.semmobile.laplata.R;

/**
 * Pantalla de ayuda que abre "más información": un texto bajo la barra; Up la cierra.
 */
@Keep
public class AyudaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; in that case the Up arrow is simply not shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() drops this screen and returns to whichever activity opened it, such as the
        // Ecopago credit screen.
        finish();
        return false;
    }
}
