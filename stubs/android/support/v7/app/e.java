/*
 * Stand-in for the Android support library's activity base (shrunk name), written over the
 * framework Activity: the toolbar becomes the action bar and its Up arrow reaches
 * onSupportNavigateUp.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.a.n;
import android.support.v7.widget.Toolbar;

public class e extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public a getSupportActionBar() {
        return getActionBar() == null ? null : new a(getActionBar());
    }

    public n getSupportFragmentManager() {
        return new n(getFragmentManager());
    }

    public boolean onSupportNavigateUp() {
        return false;
    }

    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }
}
