/*
 * Bundle of what an authenticator may depend on. It holds only the database context, given once at
 * construction and never replaced.
 */
package accountserver.authenticator;

import accountserver.accountdb.DBContext;

import org.jetbrains.annotations.NotNull;

/**
 * What an authenticator may use: the account database.
 */
public class AuthenticatorContext {
    @NotNull
    private final DBContext dbContext;

    public AuthenticatorContext(@NotNull final DBContext dbContext) {
        this.dbContext = dbContext;
    }

    @NotNull
    public DBContext getDbContext() {
        return dbContext;
    }
}
