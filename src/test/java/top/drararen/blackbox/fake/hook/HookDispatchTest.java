package top.drararen.blackbox.fake.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Proxy.getInvocationHandler(service).invoke(service, restrictions, args);
        assertEquals(BlackBoxCore.getHostPkg(), args[0]);
    }
}
