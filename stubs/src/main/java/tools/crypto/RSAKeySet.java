// Stand-in for the maker's tools library: the built-in RSA keys and the reused per-login server key pair.
package tools.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;
import tools.crypto.exceptions.RSAInitException;

@ThreadSafe
public class RSAKeySet {
    private static final int KEY_SIZE = 1024;

    @NotNull
    private final ThreadLocal<SecureRandom> rndGen;
    private final int maxReuse;
    @NotNull
    private final PublicKey clientBuiltInPublicKey;
    @NotNull
    private final PrivateKey serverBuiltInPrivateKey;
    @NotNull
    private final KeyPairGenerator generator;
    @NotNull
    private KeyPair serverKeyPair;
    /** How many times serverKeyPair has been handed out. */
    private int uses;

    public RSAKeySet(@NotNull ThreadLocal<SecureRandom> rndGen, int maxReuse,
                     @NotNull PublicKey clientBuiltInPublicKey, @NotNull PrivateKey serverBuiltInPrivateKey)
            throws RSAInitException {
        this.rndGen = rndGen;
        this.maxReuse = Math.max(1, maxReuse);
        this.clientBuiltInPublicKey = clientBuiltInPublicKey;
        this.serverBuiltInPrivateKey = serverBuiltInPrivateKey;
        try {
            generator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new RSAInitException("No such algorithm", e);
        }
        serverKeyPair = generate();
    }

    /** A fresh pair once the current one has been given out maxReuse times. */
    @NotNull
    public synchronized KeyPair getServerKeyPair() {
        if (uses >= maxReuse) {
            serverKeyPair = generate();
            uses = 0;
        }
        uses++;
        return serverKeyPair;
    }

    @NotNull
    public PrivateKey getServerBuiltInPrivateKey() {
        return serverBuiltInPrivateKey;
    }

    @NotNull
    public PublicKey getClientBuiltInPublicKey() {
        return clientBuiltInPublicKey;
    }

    @NotNull
    private KeyPair generate() {
        generator.initialize(KEY_SIZE, rndGen.get());
        return generator.generateKeyPair();
    }
}
