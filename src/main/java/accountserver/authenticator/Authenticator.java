/*
 * Base for pluggable credential checkers. createInstance reads a class name and a settings node
 * from the server configuration, loads that class by reflection and builds it with the shared
 * AuthenticatorContext. Callers then run authenticate, or quickAuthenticate for a relogin, and
 * read the AuthenticationResult: its ResultCode separates success from each kind of refusal, and
 * its account is whatever dataset the implementation attached.
 */
package accountserver.authenticator;

import accountserver.accountdb.dataset.AccountDataSet;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;

/**
 * Checks the credentials of a client that logs in. Implementations are called from several threads
 * at once.
 */
@ThreadSafe
public abstract class Authenticator {
    @NotNull
    private static final Logger log = Logger.getLogger(Authenticator.class);
    /**
     * Used when the configuration names no class, so a server without an authenticator element
     * still gets one.
     */
    @NotNull
    private static final String DEFAULT_CLASS = "accountserver.authenticator.nivalimpl.AuthenticatorNivalImpl";

    public enum ResultCode {
        SUCCESS, ERROR, WRONGAUTH, INACTIVE, INACTIVETEMPORARY, BANNED
    }

    /**
     * The account is nullable, so a caller must check it rather than infer its presence from the
     * result code.
     */
    public static class AuthenticationResult {
        @NotNull
        private final ResultCode resultCode;
        @Nullable
        private final AccountDataSet account;

        public AuthenticationResult(@NotNull final ResultCode resultCode, @Nullable final AccountDataSet account) {
            this.resultCode = resultCode;
            this.account = account;
        }

        @NotNull
        public ResultCode getResultCode() {
            return resultCode;
        }

        @Nullable
        public AccountDataSet getAccount() {
            return account;
        }
    }

    @NotNull
    private final AuthenticatorContext context;

    protected Authenticator(@NotNull final AuthenticatorContext context) {
        this.context = context;
    }

    @NotNull
    public AuthenticatorContext getContext() {
        return context;
    }

    /** Checks the login and the password. */
    @NotNull
    public abstract AuthenticationResult authenticate(@NotNull AuthInfo authInfo) throws AuthenticatorException;

    /** Checks the login alone, for a client that already proved its password (relogin). */
    @NotNull
    public abstract AuthenticationResult quickAuthenticate(@NotNull String login) throws AuthenticatorException;

    /**
     * Makes the authenticator named by {@code authenticator[@class]} of the server configuration (by
     * default the one on the account database) through its (AuthenticatorContext, Configuration)
     * constructor, which gets the {@code authenticator} node.
     */
    @NotNull
    public static Authenticator createInstance(@NotNull final Configuration serverCfg, @NotNull final AuthenticatorContext context)
            throws AuthenticatorException {
        // In Commons Configuration attribute syntax this is the class attribute of the
        // authenticator element, with DEFAULT_CLASS as the fallback.
        final String className = serverCfg.getString("authenticator[@class]", DEFAULT_CLASS);
        final Configuration config;
        // A hierarchical configuration keeps the node's own structure through configurationsAt.
        // When the element is absent, an empty configuration is passed, so the constructor never
        // receives null. Other configuration types use subset, which exposes the keys under the
        // authenticator prefix.
        if (serverCfg instanceof HierarchicalConfiguration) {
            final List<HierarchicalConfiguration> nodes = ((HierarchicalConfiguration) serverCfg).configurationsAt("authenticator");
            config = nodes.isEmpty() ? new HierarchicalConfiguration() : nodes.get(0);
        } else {
            config = serverCfg.subset("authenticator");
        }
        try {
            // asSubclass rejects a class outside the Authenticator hierarchy with
            // ClassCastException. getConstructor needs a public constructor taking exactly
            // (AuthenticatorContext, Configuration).
            final Authenticator authenticator = Class.forName(className).asSubclass(Authenticator.class)
                    .getConstructor(AuthenticatorContext.class, Configuration.class).newInstance(context, config);
            log.info("authenticator: " + className);
            return authenticator;
        } catch (InvocationTargetException e) {
            throw new AuthenticatorException("can't create authenticator " + className, e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new AuthenticatorException("can't create authenticator " + className, e);
        }
    }
}
