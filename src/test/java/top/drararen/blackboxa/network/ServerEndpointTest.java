package top.drararen.blackboxa.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerEndpointTest {
    @Test
    public void plainHttpIsTrustedForLocalHostsOnly() {
        assertEquals("http://127.0.0.1:8080", ServerEndpoint.requireOrigin("http://127.0.0.1:8080/", "Test"));
        assertEquals("http://localhost", ServerEndpoint.requireOrigin("http://localhost", "Test"));
        assertEquals("http://10.0.2.2:9000", ServerEndpoint.requireOrigin("http://10.0.2.2:9000", "Test"));
        assertEquals("https://gateway.example", ServerEndpoint.requireOrigin("https://gateway.example", "Test"));
        for (String origin : new String[] {"http://gateway.example", "http://127.0.0.2", "ftp://127.0.0.1"}) {
            try {
                ServerEndpoint.requireOrigin(origin, "Test");
                fail(origin + " was trusted");
            } catch (IllegalStateException expected) {
                // The message starts with the label passed as the second argument.
                assertEquals("Test URL is not trusted", expected.getMessage());
            }
        }
    }
}
