// Stand-in for the support library's activity with an action bar (served only as an AAR): it
// hands the work on to the platform's Activity and ActionBar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
