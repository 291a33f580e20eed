// Stand-in for the support library's activity with an action bar (served only as an AAR, and
// called here by short names): it hands the work on to the platform's Activity and ActionBar.
package android.support.v7.app;

import android.app.Activity;

public class d extends Activity {
    /** The action bar. */
    public a d() {
        return new a(getActionBar());
    }

    /** Rebuilds the options menu. */
    public void a() {
        invalidateOptionsMenu();
    }
}
