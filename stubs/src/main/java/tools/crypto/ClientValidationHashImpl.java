// Stand-in for the maker's tools library: the validation hash as SHA-256 over a 64-byte seed.
package tools.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

import org.jetbrains.annotations.NotNull;

public class ClientValidationHashImpl implements ClientValidationHash {
    private static final int BLOCK_SIZE = 64;
    @NotNull
    private static final String ALGORITHM = "SHA-256";

    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @NotNull
    public byte[] getHash(@NotNull byte[] seed) throws IllegalBlockSizeException {
        if (seed.length != BLOCK_SIZE) {
            throw new IllegalBlockSizeException("seed is " + seed.length + " bytes, block size is " + BLOCK_SIZE);
        }
        try {
            return MessageDigest.getInstance(ALGORITHM).digest(seed);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-256
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }
}
