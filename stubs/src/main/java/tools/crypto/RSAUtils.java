// Stand-in for the maker's tools library: loads RSA keys stored as BigInteger byte files.
package tools.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.jetbrains.annotations.NotNull;

public final class RSAUtils {
    private RSAUtils() {
    }

    @NotNull
    public static PublicKey loadPublicKey(@NotNull String modulusFile, @NotNull String exponentFile)
            throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(readNumber(modulusFile), readNumber(exponentFile)));
    }

    @NotNull
    public static PrivateKey loadPrivateKey(@NotNull String modulusFile, @NotNull String exponentFile)
            throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(readNumber(modulusFile), readNumber(exponentFile)));
    }

    /** The file holds BigInteger.toByteArray(): big-endian two's complement. */
    @NotNull
    private static BigInteger readNumber(@NotNull String file) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(file));
        if (bytes.length == 0) {
            throw new IOException("empty key file " + file);
        }
        return new BigInteger(bytes);
    }
}
