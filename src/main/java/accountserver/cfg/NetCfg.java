/*
 * Bundles network endpoints and timeouts into an immutable object that is built in one constructor
 * call and read back through getters.
 */
package accountserver.cfg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetCfg {

    /**
     * A bare int with no unit fixed by this class; it is returned as given.
     */
    private final int timeout;

    private final @NotNull String authentificationIP;

    private final int authentificationPort;

    private final @NotNull String approveIP;

    private final int approvePort;

    /**
     * Nullable, unlike the two IP strings. getApiHost passes null through, so callers must handle
     * a missing API host.
     */
    private final @Nullable String apiHost;

    private final int apiPort;

    private final int approvePingTimeout;

    /**
     * Takes each endpoint as host then port, in the order authentication, approve, API. Nothing
     * checks that ports fall in 0–65535 or that the strings are non-empty.
     */
    public NetCfg(int timeout, @NotNull String authentificationIP, int authentificationPort,
                  @NotNull String approveIP, int approvePort, @Nullable String apiHost,
                  int apiPort, int approvePingTimeout) {
        this.timeout = timeout;
        this.authentificationIP = authentificationIP;
        this.authentificationPort = authentificationPort;
        this.approveIP = approveIP;
        this.approvePort = approvePort;
        this.apiHost = apiHost;
        this.apiPort = apiPort;
        this.approvePingTimeout = approvePingTimeout;
    }

    public @Nullable String getApiHost() {
        return apiHost;
    }

    public int getApiPort() {
        return apiPort;
    }

    public @NotNull String getApproveIP() {
        return approveIP;
    }

    public int getApprovePingTimeout() {
        return approvePingTimeout;
    }

    public int getApprovePort() {
        return approvePort;
    }

    public @NotNull String getAuthentificationIP() {
        return authentificationIP;
    }

    public int getAuthentificationPort() {
        return authentificationPort;
    }

    public int getTimeout() {
        return timeout;
    }

}
