/*
 * Wraps an Activity's window callback in a dynamic proxy so that touch events can go to a native
 * touch router before the app sees them, but only for activities whose package the native layer
 * accepts. install swaps in the proxy once per window, and every proxied call except touch
 * dispatch and Object methods goes straight to the original callback. Each gesture follows one
 * captured pointer, and the native result on ACTION_DOWN decides whether the gesture is routed at
 * all and whether the app is kept from seeing it. deactivate clears the Java-side gesture state
 * and then resets the native side, each step guarded so that a failure in one still lets the other
 * run.
 */
package top.drararen.blackbox.fake.delegate;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import top.drararen.blackbox.core.NativeCore;

/**
 * Per-window gesture state lives in plain fields that are read and written without any locking.
 */
final class CarromOverlayWindowCallback implements InvocationHandler {
    private static final String TAG = "CarromOverlayWindowCallback";
    // Result codes returned by the native touch router.
    private static final int TOUCH_IGNORED = 0;
    private static final int TOUCH_BLOCKED = 2;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * This flag is shared by all instances, so a native router that keeps failing is logged once
     * per process rather than once per event.
     */
    private static final AtomicBoolean ROUTE_FAILURE_LOGGED = new AtomicBoolean();

    private final Window.Callback delegate;
    /**
     * Holds the pointer id of the finger that started the routed gesture, or -1 once that finger
     * lifts or when no gesture is active.
     */
    private int capturedPointerId = INVALID_POINTER_ID;
    /**
     * Set from a non-ignored ACTION_DOWN until the gesture ends; while it is false, every event
     * passes to the delegate.
     */
    private boolean routeGesture;
    /**
     * Set when the native router answered ACTION_DOWN with the blocked code; every event of that
     * gesture then returns true and never reaches the delegate.
     */
    private boolean suppressGesture;

    private CarromOverlayWindowCallback(Window.Callback delegate) {
        this.delegate = delegate;
    }

    static void install(Activity activity) {
        if (!isCarromActivity(activity)) {
            return;
        }
        try {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            Window.Callback current = window.getCallback();
            // Skipping an existing bridge keeps repeated install calls from nesting proxies, which
            // would route each event through the handler twice.
            if (current == null || isInstalled(current)) {
                return;
            }
            // The proxy implements only Window.Callback, so no other interface the original
            // callback implements is visible through the bridge.
            Window.Callback bridge = (Window.Callback) Proxy.newProxyInstance(
                    CarromOverlayWindowCallback.class.getClassLoader(),
                    new Class[]{Window.Callback.class},
                    new CarromOverlayWindowCallback(current));
            window.setCallback(bridge);
        } catch (RuntimeException | LinkageError throwable) {
            Log.e(TAG, "Unable to install Carrom overlay touch bridge", throwable);
        }
    }

    static void deactivate(Activity activity) {
        if (!isCarromActivity(activity)) {
            return;
        }
        try {
            Window window = activity.getWindow();
            // The handler is found by unwrapping the current callback; if something replaced the
            // callback after install, no Java state is reset here.
            CarromOverlayWindowCallback callback = window == null
                    ? null
                    : getInstalledHandler(window.getCallback());
            if (callback != null) {
                callback.resetGesture();
            }
        } catch (RuntimeException | LinkageError throwable) {
            Log.e(TAG, "Unable to reset Carrom overlay touch handler", throwable);
        }
        try {
            NativeCore.deactivateCarromTouch();
        } catch (RuntimeException | LinkageError throwable) {
            Log.e(TAG, "Unable to reset native Carrom overlay touch", throwable);
        }
    }

    private static boolean isCarromActivity(Activity activity) {
        return activity != null && NativeCore.isCarromPackage(activity.getPackageName());
    }

    private static boolean isInstalled(Window.Callback callback) {
        return getInstalledHandler(callback) != null;
    }

    private static CarromOverlayWindowCallback getInstalledHandler(Window.Callback callback) {
        if (callback == null || !Proxy.isProxyClass(callback.getClass())) {
            return null;
        }
        InvocationHandler handler = Proxy.getInvocationHandler(callback);
        if (!(handler instanceof CarromOverlayWindowCallback)) {
            return null;
        }
        return (CarromOverlayWindowCallback) handler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString are answered from the proxy's own identity, not the
        // delegate's, so the bridge never equals the callback it wraps.
        if (method.getDeclaringClass() == Object.class) {
            return invokeObjectMethod(proxy, method, args);
        }
        // A consumed touch returns TRUE without calling the delegate; otherwise the event still
        // goes to the delegate, so a gesture that is routed but not blocked is seen by both.
        if (isTouchDispatch(method, args) && handleTouchEvent((MotionEvent) args[0])) {
            return Boolean.TRUE;
        }
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException exception) {
            Throwable target = exception.getCause();
            if (target != null) {
                throw target;
            }
            throw exception;
        }
    }

    private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "toString":
                return TAG + "@" + Integer.toHexString(System.identityHashCode(proxy));
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                // True only when the single argument is this very proxy instance.
                return args != null && args.length == 1 && proxy == args[0];
            default:
                throw new IllegalStateException("Unsupported proxy method: " + method.getName());
        }
    }

    private static boolean isTouchDispatch(Method method, Object[] args) {
        return "dispatchTouchEvent".equals(method.getName())
                && args != null
                && args.length == 1
                && args[0] instanceof MotionEvent;
    }

    private boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return beginGesture(event);
            case MotionEvent.ACTION_MOVE:
                return moveCapturedPointer(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                // Extra fingers are never routed to the native side; they are only swallowed while
                // the gesture is blocked.
                return suppressGesture;
            case MotionEvent.ACTION_POINTER_UP:
                return releaseCapturedPointer(event);
            case MotionEvent.ACTION_UP:
                return finishGesture(event);
            case MotionEvent.ACTION_CANCEL:
                return cancelGesture();
            // Other actions follow the same rule: swallowed when blocked, passed on otherwise.
            default:
                return suppressGesture;
        }
    }

    private boolean beginGesture(MotionEvent event) {
        // Resetting first means a DOWN that arrives after a lost UP or CANCEL starts from clean
        // state.
        resetGesture();
        int actionIndex = event.getActionIndex();
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        int result = routeNative(MotionEvent.ACTION_DOWN, x, y);
        // Example: a native result of 0 leaves state reset and returns false; 2 captures the
        // pointer and returns true; any other value, say 1, captures and routes the gesture but
        // returns false, so the app sees it too.
        if (result == TOUCH_IGNORED) {
            return false;
        }
        capturedPointerId = event.getPointerId(actionIndex);
        routeGesture = true;
        suppressGesture = result == TOUCH_BLOCKED;
        return suppressGesture;
    }

    private boolean moveCapturedPointer(MotionEvent event) {
        if (!routeGesture) {
            return false;
        }
        // Once the captured finger has lifted through ACTION_POINTER_UP, moves of the remaining
        // fingers are not routed.
        if (capturedPointerId == INVALID_POINTER_ID) {
            return suppressGesture;
        }
        int pointerIndex = event.findPointerIndex(capturedPointerId);
        // findPointerIndex returns -1 when the captured id is absent from this event, and that
        // move is then dropped.
        if (pointerIndex >= 0) {
            routeNative(MotionEvent.ACTION_MOVE, event.getX(pointerIndex), event.getY(pointerIndex));
        }
        return suppressGesture;
    }

    private boolean releaseCapturedPointer(MotionEvent event) {
        if (!routeGesture) {
            return false;
        }
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        // Only the captured finger ends native routing; other fingers lifting are passed on or
        // swallowed according to suppressGesture.
        if (pointerId == capturedPointerId) {
            routeNative(MotionEvent.ACTION_UP, event.getX(actionIndex), event.getY(actionIndex));
            capturedPointerId = INVALID_POINTER_ID;
        }
        return suppressGesture;
    }

    private boolean finishGesture(MotionEvent event) {
        if (!routeGesture) {
            return false;
        }
        // suppressGesture is read before resetGesture clears it.
        boolean consume = suppressGesture;
        // The native UP is skipped when releaseCapturedPointer has already sent it for this
        // finger.
        if (capturedPointerId != INVALID_POINTER_ID) {
            int actionIndex = event.getActionIndex();
            routeNative(MotionEvent.ACTION_UP, event.getX(actionIndex), event.getY(actionIndex));
        }
        resetGesture();
        return consume;
    }

    private boolean cancelGesture() {
        if (!routeGesture) {
            return false;
        }
        boolean consume = suppressGesture;
        if (capturedPointerId != INVALID_POINTER_ID) {
            // A cancel is sent with zero coordinates because it ends the gesture without a
            // position.
            routeNative(MotionEvent.ACTION_CANCEL, 0.0f, 0.0f);
        }
        resetGesture();
        return consume;
    }

    private void resetGesture() {
        capturedPointerId = INVALID_POINTER_ID;
        routeGesture = false;
        suppressGesture = false;
    }

    /**
     * Any native failure reads as TOUCH_IGNORED, so on ACTION_DOWN the gesture is left to the app,
     * while a failure mid-gesture only drops that one event.
     */
    private static int routeNative(int action, float x, float y) {
        try {
            return NativeCore.routeCarromTouch(action, x, y);
        } catch (RuntimeException | LinkageError throwable) {
            if (ROUTE_FAILURE_LOGGED.compareAndSet(false, true)) {
                Log.e(TAG, "Unable to route Carrom overlay touch event", throwable);
            }
            return TOUCH_IGNORED;
        }
    }
}
