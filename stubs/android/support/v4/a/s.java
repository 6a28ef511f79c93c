/*
 * Stand-in for the support library's fragment transaction (shrunk name) over the framework one.
 */
package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class s {

    private final FragmentTransaction transaction;

    s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Adds a fragment under a tag. */
    public s a(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    /** Commits. */
    public int b() {
        return transaction.commit();
    }
}
