// Stand-in for the maker's api library: the address of the front-end an account is connected to.
package api.account;

import org.jetbrains.annotations.NotNull;

public class FrontEndDetails {
    @NotNull private final String host;
    private final int port;

    public FrontEndDetails(@NotNull String host, int port) {
        this.host = host;
        this.port = port;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
