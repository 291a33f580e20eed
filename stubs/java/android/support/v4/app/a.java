// Stand-in for the support library's drawer toggle (served only as an AAR, and called here by
// short names): the action bar's home button opens and closes the drawer.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class a {
    private final DrawerLayout drawerLayout;

    public a(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDescRes, int closeDescRes) {
        this.drawerLayout = drawerLayout;
    }

    /** The drawer opened. */
    public void a(View drawerView) {
    }

    /** The drawer closed. */
    public void b(View drawerView) {
    }

    /** Syncs the indicator: the stand-in has none to sync. */
    public void a() {
    }

    /** Configuration changed: nothing to redraw in the stand-in. */
    public void b() {
    }

    /** The home button toggles the drawer. */
    public boolean a(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        View drawer = drawerLayout.drawer();
        if (drawerLayout.g(drawer)) {
            drawerLayout.f(drawer);
        } else {
            drawerLayout.e(drawer);
        }
        return true;
    }
}
