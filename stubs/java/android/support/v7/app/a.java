// Stand-in for the support library's action bar (served only as an AAR, and called here by short
// names): it hands each call on to the platform's ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    public a(ActionBar bar) {
        this.bar = bar;
    }

    /** Home as up. */
    public void a(boolean show) {
        bar.setDisplayHomeAsUpEnabled(show);
    }

    /** Home button enabled. */
    public void c(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Home-as-up icon. */
    public void c(int resId) {
        bar.setHomeAsUpIndicator(resId);
    }

    /** Shows the title. */
    public void b(boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    /** Navigation mode. */
    public void b(int mode) {
        bar.setNavigationMode(mode);
    }

    public void a(int resId) {
        bar.setTitle(resId);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
