// Stand-in for the maker's tools library: creates a seeded strong random generator.
package tools.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

public final class SecureRandomCreator {
    /** Self-seeding from the system's entropy source, without blocking on it. */
    @NotNull
    private static final String ALGORITHM = "DRBG";

    private SecureRandomCreator() {
    }

    @NotNull
    public static SecureRandom create() throws RandomCreationException {
        try {
            SecureRandom random = SecureRandom.getInstance(ALGORITHM);
            // forces seeding now rather than on first use in a network thread
            random.nextBytes(new byte[1]);
            return random;
        } catch (NoSuchAlgorithmException e) {
            throw new RandomCreationException("no " + ALGORITHM + " secure random", e);
        }
    }

    public static class RandomCreationException extends Exception {
        public RandomCreationException(@NotNull String message, @NotNull Throwable cause) {
            super(message, cause);
        }
    }
}
