/*
 * Stand-in for the support library's fragment transaction over the framework one.
 */
package android.support.v4.app;

import android.app.Fragment;
public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Adds a fragment under a tag. */
    public FragmentTransaction add(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    /** Commits. */
    public int commit() {
        return transaction.commit();
    }
}
