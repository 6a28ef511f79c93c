/*
 * Stand-in for the support library's fragment manager (shrunk name) over the framework one.
 */
package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentManager;

public class n {

    private final FragmentManager fragmentManager;

    public n(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Finds a fragment by tag. */
    public Fragment a(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    /** Finds a fragment by id. */
    public Fragment a(int id) {
        return fragmentManager.findFragmentById(id);
    }

    /** Begins a transaction. */
    public s a() {
        return new s(fragmentManager.beginTransaction());
    }
}
