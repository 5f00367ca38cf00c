/*
 * Acts as the shared registry of the account server: as a ContextImpl keyed on AccountServerObj it
 * stores components that are later fetched by index, and it also carries services used across
 * those components. The authenticator, the client validation hash and both database contexts are
 * fixed at construction. The account API, tickables, Jetty server and cipher flag are assigned
 * later through setters, so those setters must run before getAccountApi or getTickables are relied
 * on; until then both return null despite their annotations.
 */
package accountserver.context;

import accountserver.accountdb.DBContext;
import accountserver.authenticator.Authenticator;

import api.account.AggregatedAccountAPI;

import asserts.Verify;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mortbay.jetty.Server;

import system.base.context.ContextImpl;
import system.base.tickables.Tickables;

import tools.crypto.ClientValidationHash;
import tools.crypto.SecureRandomCreator;

public final class AccountServerContext extends ContextImpl<AccountServerObj> {
  @NotNull
  private final transient DBContext dbContext;

  /**
   * Separate context for reads; LoginMsgHelper takes this one rather than the main database
   * context.
   */
  @NotNull
  private final transient DBContext dbContextRead;

  @NotNull
  private transient Tickables tickables;

  /**
   * Gives each thread its own SecureRandom, built lazily on that thread's first get(), so threads
   * never contend on one generator.
   */
  @NotNull
  private final transient ThreadLocal<SecureRandom> randGen;

  @Nullable
  private transient Server jettyServer;

  private boolean doCipher;

  @NotNull
  private transient AggregatedAccountAPI accountApi;

  @NotNull
  private final transient Authenticator authenticator;

  @NotNull
  private final transient ClientValidationHash validationHash;

  public AccountServerContext(
      @NotNull final Authenticator authenticator,
      @NotNull final ClientValidationHash validationHash,
      @NotNull final DBContext dbContext,
      @NotNull final DBContext dbContextRead) {
    // Binds this context to the AccountServerObj group of components.
    super(AccountServerObj.class);
    this.authenticator = authenticator;
    this.validationHash = validationHash;
    this.dbContext = dbContext;
    this.dbContextRead = dbContextRead;
    randGen = new ThreadLocalSecureRandom();
  }

  @NotNull
  public AggregatedAccountAPI getAccountApi() {
    return accountApi;
  }

  @NotNull
  public Authenticator getAuthenticator() {
    return authenticator;
  }

  @NotNull
  public DBContext getDbContext() {
    return dbContext;
  }

  @NotNull
  public DBContext getDbContextRead() {
    return dbContextRead;
  }

  @Nullable
  public Server getJettyServer() {
    return jettyServer;
  }

  @NotNull
  public ThreadLocal<SecureRandom> getRandGen() {
    return randGen;
  }

  @NotNull
  public Tickables getTickables() {
    return tickables;
  }

  @NotNull
  public ClientValidationHash getValidationHash() {
    return validationHash;
  }

  public boolean isDoCipher() {
    return doCipher;
  }

  public void setAccountApi(@NotNull final AggregatedAccountAPI accountApi) {
    this.accountApi = accountApi;
  }

  public void setDoCipher(final boolean doCipher) {
    this.doCipher = doCipher;
  }

  public void setJettyServer(@Nullable final Server jettyServer) {
    this.jettyServer = jettyServer;
  }

  public void setTickables(@NotNull final Tickables tickables) {
    this.tickables = tickables;
  }

  /**
   * initialValue runs once per thread; if SecureRandomCreator fails, a warning is logged through
   * Verify and a default SecureRandom is returned, so callers of get() always receive a generator.
   */
  private static final class ThreadLocalSecureRandom extends ThreadLocal<SecureRandom> {
    @Override
    @NotNull
    protected SecureRandom initialValue() {
      try {
        return SecureRandomCreator.create();
      } catch (final SecureRandomCreator.RandomCreationException e) {
        // FIXME hack for random creation exception - assert
        // instead of throw exception
        Verify.warning("excepction creating random", e);
        return new SecureRandom();
      }
    }
  }
}
