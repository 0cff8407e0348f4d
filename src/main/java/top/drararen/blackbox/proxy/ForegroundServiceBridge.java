/*
 * Rewrites the arguments of an intercepted foreground-service call, then forwards the call to the
 * real target by reflection. Arguments.from finds each needed parameter by its declared type, so
 * signatures whose parameters differ in number or position are handled by the same code. invoke
 * puts the running ProxyService's system component and token into the call. When a notification is
 * present, it also maps the notification id through BNotificationManagerService and prepares the
 * notification for the host. It sets or clears the foreground type whenever the signature has a
 * slot for it, and it changes the caller's args array in place.
 */
package top.drararen.blackbox.proxy;

import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.core.system.notification.BNotificationManagerService;

public final class ForegroundServiceBridge {
    private ForegroundServiceBridge() {
    }

    /**
     * Throws IllegalStateException before anything is forwarded when the signature is not
     * recognized. The return value, or a wrapped exception, comes from Method.invoke on the real
     * target.
     */
    public static Object invoke(Object who, Method method, Object[] args) throws Throwable {
        Arguments index = Arguments.from(method);
        ProxyService self = ProxyService.requireCurrent();

        Notification capturedNotification = (Notification) args[index.notificationIndex];

        args[index.componentIndex] = self.getSystemComponent();
        args[index.tokenIndex] = self.requireSystemToken();

        if (capturedNotification != null) {
            // The cast unboxes the Integer in the id slot. With a null notification, the caller's
            // id is left unchanged and the notification is not prepared.
            int originId = (int) args[index.notificationIdIndex];
            args[index.notificationIdIndex] = BNotificationManagerService.getNotificationId(
                    BActivityThread.getUserId(), originId, BActivityThread.getAppPackageName());
            BNotificationManagerService.get().prepareNotificationForHost(capturedNotification, BActivityThread.getUserId());
        }

        // On Android 14+ a service shown with a notification is reported as special-use, otherwise no type is passed.
        if (index.foregroundServiceTypeIndex >= 0) {
            args[index.foregroundServiceTypeIndex] = capturedNotification != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : 0;
        }
        return method.invoke(who, args);
    }

    private static final class Arguments {
        private final int componentIndex;
        private final int tokenIndex;
        private final int notificationIdIndex;
        private final int notificationIndex;
        private final int foregroundServiceTypeIndex;

        private Arguments(int componentIndex, int tokenIndex, int notificationIdIndex, int notificationIndex,
                          int foregroundServiceTypeIndex) {
            this.componentIndex = componentIndex;
            this.tokenIndex = tokenIndex;
            this.notificationIdIndex = notificationIdIndex;
            this.notificationIndex = notificationIndex;
            this.foregroundServiceTypeIndex = foregroundServiceTypeIndex;
        }

        /**
         * Example: parameter types (ComponentName, IBinder, int, Notification, int, int) give
         * component 0, token 1, id 2, notification 3 and foreground type 5. With only one int
         * after the notification, the type index is -1 and invoke leaves that slot alone.
         */
        private static Arguments from(Method method) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            int component = find(parameterTypes, ComponentName.class);
            int token = find(parameterTypes, IBinder.class);
            int notification = find(parameterTypes, Notification.class);
            int id = findLastIntBefore(parameterTypes, notification);
            int typeIndex = findForegroundServiceType(parameterTypes, notification);

            if (component < 0
                    || token < 0
                    || notification < 0
                    || id < 0) {
                throw new IllegalStateException("Unsupported setServiceForeground signature: " + method);
            }
            return new Arguments(component, token, id, notification, typeIndex);
        }

        private static int find(Class<?>[] types, Class<?> target) {
            for (int i = 0; i < types.length; i++) {
                // The first match wins, and a parameter whose declared type is a subtype of target
                // also matches.
                if (target.isAssignableFrom(types[i])) return i;
            }
            return -1;
        }

        private static int findLastIntBefore(Class<?>[] types, int endExclusive) {
            // With no Notification parameter, endExclusive is -1, so the loop does not run and -1
            // is returned, which from then rejects.
            for (int i = endExclusive - 1; i >= 0; i--) {
                if (types[i] == int.class) return i;
            }
            return -1;
        }

        private static int findForegroundServiceType(Class<?>[] types, int afterIndex) {
            int count = 0;
            int lastIndex = -1;
            for (int i = afterIndex + 1; i < types.length; i++) {
                if (types[i] != int.class) continue;
                count++;
                lastIndex = i;
            }
            // At least two int parameters must follow the notification, and the last one is taken
            // as the type; a single trailing int is never treated as one.
            return count >= 2 ? lastIndex : -1;
        }
    }
}
