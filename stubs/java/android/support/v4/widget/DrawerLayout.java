// Stand-in for the support library's DrawerLayout (served only as an AAR, and called here by
// short names): a FrameLayout whose child with a layout_gravity is the drawer, shown when open
// and gone when closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private android.support.v4.app.a listener;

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

    /** Drawer shadow: the stand-in draws none. */
    public void a(int shadowRes, int gravity) {
    }

    /** Drawer listener. */
    public void a(android.support.v4.app.a drawerListener) {
        listener = drawerListener;
    }

    /** Opens the drawer. */
    public void e(View drawerView) {
        if (!g(drawerView)) {
            drawerView.setVisibility(VISIBLE);
            drawerView.bringToFront();
            if (listener != null) {
                listener.a(drawerView);
            }
        }
    }

    /** Closes the drawer. */
    public void f(View drawerView) {
        if (g(drawerView)) {
            drawerView.setVisibility(GONE);
            if (listener != null) {
                listener.b(drawerView);
            }
        }
    }

    /** Is the drawer open. */
    public boolean g(View drawerView) {
        return drawerView != null && drawerView.getVisibility() == VISIBLE;
    }
}
