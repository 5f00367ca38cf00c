// Stand-in for the maker's tools library: an RSA cipher or key set could not be set up.
package tools.crypto.exceptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSAInitException extends Exception {
    public RSAInitException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
