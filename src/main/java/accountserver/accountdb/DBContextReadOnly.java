/*
 * Defines what a reader of the account database gets from a context: four read managers and the
 * hash algorithm cache. DBContext overrides each manager getter with its writing type, so code
 * holding only this interface sees the ReadOnly manager types.
 */
package accountserver.accountdb;

import accountserver.accountdb.manager.AccountManagerReadOnly;
import accountserver.accountdb.manager.AccountShardInfoManagerReadOnly;
import accountserver.accountdb.manager.CollectionEditionManagerReadOnly;
import accountserver.accountdb.manager.SanctionManagerReadOnly;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;

/**
 * The reading side of a database context. A context may be used from any thread.
 */
@ThreadSafe
public interface DBContextReadOnly {
    @NotNull
    AccountManagerReadOnly getAccountManager();

    @NotNull
    AccountShardInfoManagerReadOnly getAccountShardInfoManager();

    @NotNull
    CollectionEditionManagerReadOnly getCollectionEditionManager();

    @NotNull
    SanctionManagerReadOnly getSanctionManager();

    @NotNull
    DBCache getCache();
}
