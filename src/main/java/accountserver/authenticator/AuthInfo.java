/*
 * Immutable record of one login attempt: the credentials and the client's address, passed to
 * Authenticator.authenticate.
 */
package accountserver.authenticator;

import org.jetbrains.annotations.NotNull;

/**
 * What a client gave to log in, and the address it came from.
 */
public class AuthInfo {
    /**
     * All three fields are final and are set only in the constructor. Nothing here checks them for
     * emptiness, so callers get exactly what the client sent.
     */
    @NotNull
    private final String login;
    @NotNull
    private final String password;
    @NotNull
    private final String remoteIP;

    public AuthInfo(@NotNull final String login, @NotNull final String password, @NotNull final String remoteIP) {
        this.login = login;
        this.password = password;
        this.remoteIP = remoteIP;
    }

    @NotNull
    public String getLogin() {
        return login;
    }

    @NotNull
    public String getPassword() {
        return password;
    }

    @NotNull
    public String getRemoteIP() {
        return remoteIP;
    }
}
