// Stand-in for the support library's DrawerLayout (served only as an AAR): a FrameLayout whose
// child with a layout_gravity is the drawer, shown when open and gone when closed.
package android.support.v4.widget;

import android.content.Context;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Serves a fixed catalogue of seven mangas over HTTP on the loopback address. start binds the
 * server once per JVM. handle accepts GET requests for the known hosts and turns route's answer
 * into a 200, a null answer into a 404, and a thrown RuntimeException into a 500. route matches
 * the decoded path against fixed patterns and builds a genre index, listings of three mangas per
 * page, detail pages, chapter pages of up to ten pictures, or generated PNGs. A path added to
 * unavailable fails with a 500 until it is removed.
 */
public class DrawerLayout extends FrameLayout {
    private ActionBarDrawerToggle listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(GONE);
        }
    }

    private static boolean isDrawer(View child) {
        // Any set gravity marks a drawer here, while the library counts only left, right, start or
        // end gravity.
        return ((LayoutParams) child.getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY;
    }

    /** The drawer view, or null. */
    public View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** The stand-in draws no shadow. */
    public void setDrawerShadow(int shadowRes, int gravity) {
    }

    public void setDrawerListener(ActionBarDrawerToggle drawerListener) {
        listener = drawerListener;
    }

    /**
     * Opens at once, with no animation and no check, while the library slides the drawer in and
     * throws for a view that is not a drawer.
     */
    public void openDrawer(View drawerView) {
        if (!isDrawerOpen(drawerView)) {
            drawerView.setVisibility(VISIBLE);
            drawerView.bringToFront();
            if (listener != null) {
                listener.onDrawerOpened(drawerView);
            }
        }
    }

    public void closeDrawer(View drawerView) {
        if (isDrawerOpen(drawerView)) {
            drawerView.setVisibility(GONE);
            if (listener != null) {
                listener.onDrawerClosed(drawerView);
            }
        }
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawerView != null && drawerView.getVisibility() == VISIBLE;
    }
}
