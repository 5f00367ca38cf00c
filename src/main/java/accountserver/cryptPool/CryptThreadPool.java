/*
 * Provides a fixed-size worker pool registered in the account server context. createAndAdd builds
 * the pool and stores it under s_accountContextId, and get looks it up again, so createAndAdd has
 * to run first.
 */
package accountserver.cryptPool;

import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.threadPool.ThreadPool;

public class CryptThreadPool extends ThreadPool implements AccountServerObj {

  private static int s_accountContextId = -1;

  @NotNull
  public static CryptThreadPool get(@NotNull final AccountServerContext context) {
    return context.sure(s_accountContextId);
  }

  public static void createAndAdd(
      @NotNull final AccountServerContext context, final int threadsCount) {
    final CryptThreadPool pool = new CryptThreadPool(threadsCount);
    context.add(s_accountContextId, pool);
  }

  private CryptThreadPool(final int threadsCount) {
    // Passes threadsCount for both size arguments, together with the crypt_worker name.
    super(threadsCount, threadsCount, "crypt_worker");
  }
}
