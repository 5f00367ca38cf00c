// Stand-in for the maker's tools library: RSA encryption or decryption of data failed.
package tools.crypto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSACryptException extends Exception {
    public RSACryptException(@NotNull String message) {
        super(message);
    }

    public RSACryptException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
