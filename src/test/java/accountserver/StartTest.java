/*
 * Restarts the shared test server, checks that its approve listener exists and that the auth,
 * approve and api ports accept connections. It then stops the server and checks that the launcher
 * thread has ended and every port refuses connections.
 */
package accountserver;

import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void startsListeningAndStopsOnShutdown() throws Exception {
        // Stops first so start builds a new server instead of returning the one already cached.
        TestServer.stop();
        TestServer.start();
        assertNotNull(accountserver.listeners.ApproveListener.get(TestServer.context()));
        int[] ports = {TestServer.port("auth"), TestServer.port("approve"), TestServer.port("api")};
        for (int port : ports) {
            new Socket(TestServer.HOST, port).close();
        }
        // Takes the thread before stop, because launcher() keeps returning the last thread
        // started.
        Thread launcher = TestServer.launcher();
        TestServer.stop();
        assertFalse("main loop ended", launcher.isAlive());
        for (int port : ports) {
            try {
                new Socket(TestServer.HOST, port).close();
                throw new AssertionError("port " + port + " still open");
            } catch (java.net.ConnectException expected) {
                // closed as it should be
            }
        }
    }
}
