// Stand-in for the maker's clientMsgsFactory library: a message list whose digest both peers compare.
package clientMsgsFactory;

import org.jetbrains.annotations.NotNull;

public interface DigestListChecker {
    /** Digest of the ids and names of the listed messages. */
    @NotNull
    byte[] getDigest();
}
