// Stand-in for the engine's native touch router (a JNI library). It follows the one-finger
// gesture the overlay hands it and lets every event through to the game.
package top.drararen.blackbox.core;

import android.view.MotionEvent;

public class NativeCore {
    private static final String CARROM_PACKAGE = "com.miniclip.carrom";
    /** Routed, and still delivered to the app (0 ignores, 2 blocks). */
    private static final int TOUCH_ROUTED = 1;

    private static boolean sGestureActive;

    public static boolean isCarromPackage(String packageName) {
        return CARROM_PACKAGE.equals(packageName);
    }

    public static synchronized int routeCarromTouch(int action, float x, float y) {
        sGestureActive = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        return TOUCH_ROUTED;
    }

    public static synchronized void deactivateCarromTouch() {
        sGestureActive = false;
    }
}
