/*
 * Stand-in for the design library's TextInputLayout: a vertical layout around its field that
 * shows an error message under it.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private TextView errorView;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setError(CharSequence error) {
        if (error != null && errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(Color.RED);
            addView(errorView);
        }
        if (errorView != null) {
            errorView.setText(error);
            errorView.setVisibility(error == null ? GONE : VISIBLE);
        }
    }

    public CharSequence getError() {
        return errorView == null || errorView.getVisibility() != VISIBLE ? null : errorView.getText();
    }

    public void setErrorEnabled(boolean enabled) {
        if (!enabled && errorView != null) {
            errorView.setVisibility(GONE);
        }
    }
}
