/*
 * Tests whether a touch, or any point given in screen coordinates, lies within a view's bounds on
 * screen, comparing raw screen positions against the view's screen location and size.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public class TouchHitTest {

    public static boolean isTouchInside(MotionEvent ev, View v) {

        return isPointInView(ev.getRawX(), ev.getRawY(), v);
    }

    public static boolean isPointInView(float ev_x, float ev_y, View v) {

        int v_x, v_y, v_dx, v_dy;
        int coords[] = new int[2];
        v.getLocationOnScreen(coords);
        v_x = coords[0];
        v_y = coords[1];
        v_dx = v_x + v.getWidth();
        v_dy = v_y + v.getHeight();
        // The comparisons are strict, so edges miss: for a view at x 100 with width 50, x 100 and
        // x 150 are outside while x 101 is inside.
        if (ev_x > v_x && ev_x < v_dx && ev_y > v_y && ev_y < v_dy)
            return true;
        else
            return false;
    }
}
