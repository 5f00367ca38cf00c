// Stand-in for the maker's tools library: starts an embedded Jetty server.
package tools.jetty;

import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.Server;

public final class JettyServerStarter {
    private JettyServerStarter() {
    }

    /**
     * Starts the server; when it does not come up (for example when its port is taken) stops what did
     * start, so no Jetty thread keeps the process alive, and throws.
     */
    public static void start(@NotNull Server server) throws Exception {
        try {
            server.start();
            if (!server.isStarted()) {
                throw new IllegalStateException("Jetty server did not start");
            }
        } catch (Exception e) {
            server.stop();
            throw e;
        }
    }
}
