package accountserver.accountdb;

import accountserver.accountdb.manager.AccountManager;
import accountserver.accountdb.manager.AccountShardInfoManager;
import accountserver.accountdb.manager.CollectionEditionManager;
import accountserver.accountdb.manager.HashAlgorithmManager;
import accountserver.accountdb.manager.OperatorAlgorithmManager;
import accountserver.accountdb.manager.ReloginManager;
import accountserver.accountdb.manager.SanctionManager;
import accountserver.accountdb.manager.ShardManager;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;

/**
 * A database context with the writing managers. A context made by
 * AccountServerFactory.createReadOnlyContext refuses every write.
 */
@ThreadSafe
public interface DBContext extends DBContextReadOnly {
    /**
     * Each override narrows the DBContextReadOnly getter to a manager that also writes.
     */
    @Override
    @NotNull
    AccountManager getAccountManager();

    @Override
    @NotNull
    AccountShardInfoManager getAccountShardInfoManager();

    @Override
    @NotNull
    CollectionEditionManager getCollectionEditionManager();

    @Override
    @NotNull
    SanctionManager getSanctionManager();

    /**
     * These managers have no counterpart on the reading side, so only a full context offers them.
     */
    @NotNull
    ReloginManager getReloginManager();

    @NotNull
    HashAlgorithmManager getHashAlgorithmManager();

    @NotNull
    OperatorAlgorithmManager getOperatorAlgorithmManager();

    @NotNull
    ShardManager getShardManager();

    /** Releases the connection; a later call opens a new one (the tools' executors reuse their context). */
    void close();
}
