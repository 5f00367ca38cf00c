/*
 * Holds crypto-related settings as an immutable value: one of two static factories passes all
 * eleven arguments to a private constructor, which copies each into a final field, and plain
 * getters hand them back. No value is checked or transformed here, so ranges and null handling are
 * left to whoever builds and reads the object.
 */
package accountserver.cfg;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class CryptoCfg {

    /**
     * Production factory. The argument order differs from the field declaration order, so callers
     * must follow this signature rather than the field list. The keys and the nullable
     * certificatePath are stored as the references given.
     */
    public static @NotNull CryptoCfg create(int maxReuse, int toFactorizeDegree, int primesNumber, int regentPrimesTimeout,
                                           boolean isFakeProblem, @NotNull PublicKey clientBuiltInPublicKey, @NotNull PrivateKey serverBuiltInPrivateKey,
                                           @Nullable String certificatePath, boolean doCipher, int cryptTimeout, int cryptPoolSize) {
        return new CryptoCfg(maxReuse, toFactorizeDegree, primesNumber, regentPrimesTimeout, isFakeProblem, clientBuiltInPublicKey, serverBuiltInPrivateKey,
                             certificatePath, doCipher, cryptTimeout, cryptPoolSize);
    }

    /**
     * Same body as create; the annotation only marks it for test use, and it builds an identical
     * object.
     */
    @TestOnly
    public static @NotNull CryptoCfg createTest(int maxReuse, int toFactorizeDegree, int primesNumber, int regentPrimesTimeout,
                                                boolean isFakeProblem, @NotNull PublicKey clientBuiltInPublicKey, @NotNull PrivateKey serverBuiltInPrivateKey,
                                                @Nullable String certificatePath, boolean doCipher, int cryptTimeout, int cryptPoolSize) {
        return new CryptoCfg(maxReuse, toFactorizeDegree, primesNumber, regentPrimesTimeout, isFakeProblem, clientBuiltInPublicKey, serverBuiltInPrivateKey,
                             certificatePath, doCipher, cryptTimeout, cryptPoolSize);
    }

    /**
     * The int settings from here on are stored exactly as passed; this class gives them no unit or
     * bound.
     */
    private final int maxReuse;

    private final int toFactorizeDegree;

    private final int primesNumber;

    private final int regentPrimesTimeout;

    private final int cryptTimeout;

    private final @NotNull PublicKey clientBuiltInPublicKey;

    private final @NotNull PrivateKey serverBuiltInPrivateKey;

    private final int cryptPoolSize;

    /**
     * May be null. getCertificatePath returns it unchanged, so every reader must handle the null
     * case.
     */
    private final @Nullable String certificatePath;

    private final boolean isFakeProblem;

    private final boolean doCipher;

    /**
     * Private, so construction goes through create or createTest. Every field is assigned directly
     * with no range or null checks, so a zero or negative timeout or pool size is kept as passed.
     */
    private CryptoCfg(int maxReuse, int toFactorizeDegree, int primesNumber, int regentPrimesTimeout,
                      boolean isFakeProblem, @NotNull PublicKey clientBuiltInPublicKey, @NotNull PrivateKey serverBuiltInPrivateKey,
                      @Nullable String certificatePath, boolean doCipher, int cryptTimeout, int cryptPoolSize) {
        this.maxReuse = maxReuse;
        this.toFactorizeDegree = toFactorizeDegree;
        this.primesNumber = primesNumber;
        this.regentPrimesTimeout = regentPrimesTimeout;
        this.clientBuiltInPublicKey = clientBuiltInPublicKey;
        this.serverBuiltInPrivateKey = serverBuiltInPrivateKey;
        this.certificatePath = certificatePath;
        this.isFakeProblem = isFakeProblem;
        this.doCipher = doCipher;
        this.cryptTimeout = cryptTimeout;
        this.cryptPoolSize = cryptPoolSize;
    }

    /**
     * Named without the get prefix; it returns the flag exactly as it was passed at creation.
     */
    public boolean doCipher() {
        return doCipher;
    }

    public @Nullable String getCertificatePath() {
        return certificatePath;
    }

    public @NotNull PublicKey getClientBuiltInPublicKey() {
        return clientBuiltInPublicKey;
    }

    public int getCryptPoolSize() {
        return cryptPoolSize;
    }

    public int getCryptTimeout() {
        return cryptTimeout;
    }

    public int getMaxReuse() {
        return maxReuse;
    }

    public int getPrimesNumber() {
        return primesNumber;
    }

    public int getRegentPrimesTimeout() {
        return regentPrimesTimeout;
    }

    public @NotNull PrivateKey getServerBuiltInPrivateKey() {
        return serverBuiltInPrivateKey;
    }

    public int getToFactorizeDegree() {
        return toFactorizeDegree;
    }

    public boolean isFakeProblem() {
        return isFakeProblem;
    }

}
