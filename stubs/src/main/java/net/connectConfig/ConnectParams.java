// Stand-in for the maker's net library: the settings of a server and of the connections it accepts.
package net.connectConfig;

import org.jetbrains.annotations.NotNull;

import tools.reflection.objectsFactory.ObjectSerializator;

public final class ConnectParams {
    /** A ping timeout that never expires. */
    public static final int NO_PING_TIMEOUT = -1;

    @NotNull
    private final HostPort hostPort;
    @NotNull
    private final BuffSize buffSize;
    @NotNull
    private final Lag lag;
    @NotNull
    private final ObjectSerializator serializator;
    private final int pingTimeout;

    /**
     * @param pingTimeout ms a connection may stay silent before it is closed; 0 or less for never
     */
    public ConnectParams(@NotNull HostPort hostPort, @NotNull BuffSize buffSize, @NotNull Lag lag,
                         @NotNull ObjectSerializator serializator, int pingTimeout) {
        this.hostPort = hostPort;
        this.buffSize = buffSize;
        this.lag = lag;
        this.serializator = serializator;
        this.pingTimeout = pingTimeout;
    }

    @NotNull
    public static ConnectParams createDefault(@NotNull HostPort hostPort, @NotNull BuffSize buffSize, @NotNull Lag lag,
                                              @NotNull ObjectSerializator serializator) {
        return new ConnectParams(hostPort, buffSize, lag, serializator, NO_PING_TIMEOUT);
    }

    @NotNull
    public HostPort getHostPort() {
        return hostPort;
    }

    @NotNull
    public BuffSize getBuffSize() {
        return buffSize;
    }

    @NotNull
    public Lag getLag() {
        return lag;
    }

    @NotNull
    public ObjectSerializator getSerializator() {
        return serializator;
    }

    public int getPingTimeout() {
        return pingTimeout;
    }
}
