/*
 * Checks that starting the runtime replaces system service binders in ServiceManager's cache with
 * hooks whose local interface is a dynamic proxy. It also checks that the proxy's handler rewrites
 * or intercepts calls. The first test uses the restrictions hook that is already in place when the
 * app starts. The second registers a recording fake content service with Robolectric, attaches the
 * runtime again so the hook is built over that fake, and then invokes the handler directly.
 */
package top.drararen.blackbox.fake.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import black.android.os.BRServiceManager;
import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.fake.service.context.RestrictionsManagerStub;

@RunWith(RobolectricTestRunner.class)
public class HookDispatchTest {

    /** The app's start installs the restrictions hook; its hooked method reaches the service. */
    @Test
    public void theStartInstallsTheServiceHookAndItsCallsReachTheService() throws Throwable {
        IBinder installed = BRServiceManager.get().sCache().get("restrictions");
        assertTrue(installed instanceof RestrictionsManagerStub);
        IInterface service = installed.queryLocalInterface("android.content.IRestrictionsManager");
        assertTrue(Proxy.isProxyClass(service.getClass()));
        Method restrictions = Class.forName("android.content.IRestrictionsManager")
                .getMethod("getApplicationRestrictions", String.class);
        // The hook asks for the host's restrictions in place of the hosted app's.
        Object[] args = {"com.miniclip.carrom"};
        // Calling the handler directly skips the binder. The assertion then reads args[0], so it
        // relies on the handler changing the argument array in place.
        Proxy.getInvocationHandler(service).invoke(service, restrictions, args);
        assertEquals(BlackBoxCore.getHostPkg(), args[0]);
    }

    /** With the device's content service, the start hooks it: observer calls stay in the runtime. */
    @Test
    public void theContentServiceHookAnswersObserverCallsAndForwardsTheRest() throws Throwable {
        Class<?> contentService = Class.forName("android.content.IContentService");
        List<String> reached = new ArrayList<>();
        // The fake records the name of each method that reaches it and returns null, so the list
        // shows exactly which calls got past the hook.
        IInterface device = (IInterface) Proxy.newProxyInstance(contentService.getClassLoader(),
                new Class<?>[] {contentService}, (proxy, method, args) -> {
                    reached.add(method.getName());
                    return null;
                });
        ShadowServiceManager.addBinderService("content", contentService.asSubclass(IInterface.class), device);
        // Attaching happens after the fake is registered, so the content service the runtime finds
        // and hooks is this fake.
        BlackBoxCore.get().attach(RuntimeEnvironment.getApplication());

        IInterface service = BRServiceManager.get().sCache().get("content")
                .queryLocalInterface("android.content.IContentService");
        InvocationHandler hooks = Proxy.getInvocationHandler(service);
        for (Method method : contentService.getMethods()) {
            if (method.getName().equals("registerContentObserver")
                    || method.getName().equals("unregisterContentObserver")) {
                // Each overload of the two methods gets an all-null argument array of its length.
                // The values don't matter, only which calls pass through.
                hooks.invoke(service, method, new Object[method.getParameterCount()]);
            }
        }
        // Registration calls never reach the fake, and exactly one unregister call does.
        assertEquals(Collections.singletonList("unregisterContentObserver"), reached);
    }
}
