/*
 * Stand-in for the support library's context helpers (shrunk name).
 */
package android.support.v4.b;

import android.content.Context;

public class a_2 {

    /** A colour resource's value. */
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
