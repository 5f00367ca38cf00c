/*
 * Checked exception that wraps the cause when a password hash can't be computed.
 */
package accountserver.exception;

import org.jetbrains.annotations.NotNull;

public class HashCreationException extends Exception {
  public HashCreationException(@NotNull final Throwable cause) {
    super(cause);
  }
}
