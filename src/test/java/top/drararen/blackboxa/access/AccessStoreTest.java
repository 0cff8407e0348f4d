package top.drararen.blackboxa.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.stubs.DeviceKeyStore;
import top.drararen.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccessStoreTest {
    private StubServer server;
    private AccessStore store;

    @Before
    public void setUp() throws Exception {
        DeviceKeyStore.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1e7a0c9b3f4a21");
        server = StubServer.start(null);
        server.pointAppHere();
        store = new AccessStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void activationIsRefusedAndAccessStaysLocked() {
        AccessStore.AccessResult result = store.activate(" abcd-2345-efgh-6789 ");

        assertFalse(result.isSuccess());
        assertEquals("Access key is not valid", result.getMessage());
        assertFalse(result.getProfile().isActive());
        assertFalse(store.isActive());
        assertFalse(store.ensureLaunchAccess().isSuccess());
        assertFalse(store.refreshGrant().isSuccess());
        try {
            store.signRequest("POST", "/aimai/v2/api/apk/telemetry", new byte[0]);
            fail("A request was signed without access");
        } catch (AccessStore.RequestAuthorizationException expected) {
            assertEquals("Premium access is required", expected.getMessage());
        }
    }

    @Test
    public void emptyKeyIsRefusedBeforeTheServer() {
        AccessStore.AccessResult result = store.activate("   ");

        assertFalse(result.isSuccess());
        assertEquals("Enter your access key", result.getMessage());
    }

    @Test
    public void unreachableServerIsAFailedResult() {
        server.stop();

        AccessStore.AccessResult result = store.activate("ABCD-2345-EFGH-6789");

        assertFalse(result.isSuccess());
        assertEquals("Unable to reach the access server", result.getMessage());
    }
}
