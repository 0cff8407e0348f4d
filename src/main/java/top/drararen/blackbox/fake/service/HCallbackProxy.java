/*
 * Installs itself as the mCallback of ActivityThread's main Handler mH through reflection and
 * passes every message to the callback it displaced. isBadEnv compares that field with this
 * object, so HookManager reinstalls it once something else has taken the slot.
 */
package top.drararen.blackbox.fake.service;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Field;

import top.drararen.blackbox.fake.hook.IInjectHook;

/**
 * Sits in front of the callback of ActivityThread's main Handler and hands every message on to
 * the callback that was there before. It is bad once something else replaced it.
 */
public class HCallbackProxy implements IInjectHook, Handler.Callback {
    private Handler.Callback mOtherCallback;

    @Override
    public void injectHook() {
        try {
            Handler handler = mainHandler();
            Field callbackField = Handler.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            Handler.Callback current = (Handler.Callback) callbackField.get(handler);
            // Skipping the swap when this object is already installed keeps mOtherCallback from
            // pointing back at it. Otherwise handleMessage would call itself without end.
            if (current != this) {
                mOtherCallback = current;
                callbackField.set(handler, this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ActivityThread handler is unavailable", e);
        }
    }

    @Override
    public boolean isBadEnv() {
        try {
            Field callbackField = Handler.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            return callbackField.get(mainHandler()) != this;
        } catch (ReflectiveOperationException e) {
            // A handler that can't be read counts as bad, so a check leads to another install
            // attempt.
            return true;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // With no earlier callback the result is false, and Handler then runs its own
        // handleMessage as if no callback were set.
        return mOtherCallback != null && mOtherCallback.handleMessage(msg);
    }

    /**
     * Finds the current ActivityThread through its static currentActivityThread method and reads
     * its private mH field.
     */
    private static Handler mainHandler() throws ReflectiveOperationException {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
        Field handlerField = activityThread.getDeclaredField("mH");
        handlerField.setAccessible(true);
        return (Handler) handlerField.get(thread);
    }
}
