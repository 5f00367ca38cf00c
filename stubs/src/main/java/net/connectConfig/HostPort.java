// Stand-in for the maker's net library: the address a server listens on.
package net.connectConfig;

import org.jetbrains.annotations.NotNull;

public final class HostPort {
    @NotNull
    private final String host;
    private final int port;

    private HostPort(@NotNull String host, int port) {
        this.host = host;
        this.port = port;
    }

    @NotNull
    public static HostPort get(@NotNull String host, int port) {
        return new HostPort(host, port);
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @NotNull
    @Override
    public String toString() {
        return host + ':' + port;
    }
}
