package accountserver.certificate;

import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Proves to a client that it talks to the real account server: the answer to the client's seed
 * is a digest over the seed and the certificate file, which only the client and the server hold.
 */
public class CertificateServerPart implements AccountServerObj {
    @NotNull
    private static final Logger log = Logger.getLogger(CertificateServerPart.class);

    /**
     * add and get use the same slot id, so get returns whatever init stored.
     */
    private static int s_accountContextId = -1;

    @NotNull
    private static final String DIGEST_ALGORITHM = "SHA-256";

    @NotNull
    private final byte[] certificate;

    /** Checked at start, so a missing algorithm fails the launch, not a login. */
    @NotNull
    private final MessageDigest digestPrototype;

    /**
     * Without a certificate path nothing is added, and get gives null.
     */
    public static void init(
            @Nullable final String certificatePath, @NotNull final AccountServerContext context)
            throws IOException, NoSuchAlgorithmException {
        if (certificatePath == null) {
            log.info("no certificate configured");
            return;
        }
        final byte[] certificate = Files.readAllBytes(Paths.get(certificatePath));
        // An empty file would make the answer a digest of the seed alone, which anyone could
        // compute, so it is refused.
        if (certificate.length == 0) {
            throw new IOException("certificate file " + certificatePath + " is empty");
        }
        // Added only after the file is read and checked, so a failed read adds nothing.
        context.add(s_accountContextId, new CertificateServerPart(certificate));
        log.info("certificate loaded from " + certificatePath);
    }

    @Nullable
    public static CertificateServerPart get(@NotNull final AccountServerContext context) {
        return context.get(s_accountContextId);
    }

    /**
     * A missing algorithm throws here, before the part is added to the context.
     */
    private CertificateServerPart(@NotNull final byte[] certificate) throws NoSuchAlgorithmException {
        this.certificate = certificate;
        digestPrototype = MessageDigest.getInstance(DIGEST_ALGORITHM);
    }

    /**
     * Digest over the seed followed by the certificate bytes. Called from crypt pool threads, so
     * each call works on its own digest.
     */
    @NotNull
    public byte[] createResponseToClient(@NotNull final byte[] seed) throws DigestException {
        final MessageDigest digest;
        try {
            // MessageDigest is not thread-safe. Cloning the unused prototype gives each call fresh
            // state without a new provider lookup.
            digest = (MessageDigest) digestPrototype.clone();
        } catch (final CloneNotSupportedException e) {
            throw new DigestException("can't clone " + DIGEST_ALGORITHM + " digest", e);
        }
        // Order matters: the seed goes first, then the certificate, and the client must hash in
        // the same order.
        digest.update(seed);
        digest.update(certificate);
        // SHA-256 gives 32 bytes.
        final byte[] response = new byte[digest.getDigestLength()];
        digest.digest(response, 0, response.length);
        return response;
    }
}
