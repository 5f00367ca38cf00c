// Stand-in for the maker's tools library: the hash a client computes over the server's validation seed.
package tools.crypto;

import javax.crypto.IllegalBlockSizeException;

import org.jetbrains.annotations.NotNull;

public interface ClientValidationHash {
    /** Length in bytes of the seed the hash takes. */
    int getBlockSize();

    /** Hash of a seed exactly one block long. */
    @NotNull
    byte[] getHash(@NotNull byte[] seed) throws IllegalBlockSizeException;
}
