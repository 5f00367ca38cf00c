/*
 * Checked error for authenticator failures, including failed creation in createInstance. It has
 * message-only, cause-only and message-plus-cause forms.
 */
package accountserver.authenticator;

import org.jetbrains.annotations.NotNull;

public class AuthenticatorException extends Exception {
    public AuthenticatorException(@NotNull final String message) {
        super(message);
    }

    public AuthenticatorException(@NotNull final Throwable cause) {
        super(cause);
    }

    public AuthenticatorException(@NotNull final String message, @NotNull final Throwable cause) {
        super(message, cause);
    }
}
