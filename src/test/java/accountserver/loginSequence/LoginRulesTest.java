package accountserver.loginSequence;

import accountServerMsgs.fromClient.CertificateRequest;
import accountServerMsgs.toClient.LoginResultMsg;
import accountServerMsgs.toClient.RSAEncryptedMsg.EncryptionMethod;

import accountShardCommons.LoginResult;

import accountserver.ClientLoginTest;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

import standin.GameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginRulesTest {
    @Test
    public void refusesTrivialOrWrappingFactorsAndAWrongHash() throws Exception {
        // Deviation 0 sends the trivial factors 1 and n. Deviation 1 sends factors whose product
        // only matches n after overflow. Deviation 2 sends the right factors but a wrong hash.
        for (int deviation = 0; deviation < 3; deviation++) {
            try (GameClient client = ClientLoginTest.client(1)) {
                client.connect();
                client.handshake();
                long n = client.problem().getNumberToFactorize();
                long[] factors = GameClient.factorize(n);
                if (deviation == 0) {
                    factors = new long[]{1, n};
                } else if (deviation == 1) {
                    factors = wrappingFactors(n);
                }
                client.solve(factors[0], factors[1]);
                // With a wrong hash the server does not answer the validation. The refusal only
                // comes when the client asks to queue.
                LoginResultMsg refusal = client.validate(deviation != 2);
                if (deviation == 2) {
                    assertNull(refusal);
                    refusal = client.queue();
                }
                assertEquals("deviation " + deviation, LoginResult.CLIENTVALIDATIONFAILED, refusal.getResult());
            }
        }
    }

    /** Two factors above 1 that are not n's, whose product wraps around a long to n. */
    private static long[] wrappingFactors(long n) {
        for (long first = 3; ; first += 2) {
            // An odd first is invertible modulo 2^64, so first * second as a long wraps to exactly
            // n.
            long second = BigInteger.valueOf(n).multiply(BigInteger.valueOf(first).modInverse(BigInteger.ONE.shiftLeft(64))).longValue();
            // If first divides n, second would be the true cofactor. second > 1 rules out 0, 1 and
            // negative values.
            if (second > 1 && n % first != 0) {
                return new long[]{first, second};
            }
        }
    }

    @Test
    public void authPipeRefusesAMethodThatDoesNotFitItsState() throws Exception {
        for (int deviation = 0; deviation < 3; deviation++) {
            // Deviation 0 sends RandomKey without a key exchange. Deviations 1 and 2 exchange keys
            // first, then send NotEncrypted or SecretKey.
            try (GameClient client = ClientLoginTest.validated(1)) {
                // A validated client meets no refusal on queueing, so any later refusal comes from
                // the encryption method.
                assertNull(client.queue());
                if (deviation > 0) {
                    assertTrue(client.keyExchange());
                }
                EncryptionMethod method = new EncryptionMethod[]{EncryptionMethod.RandomKey, EncryptionMethod.NotEncrypted,
                        EncryptionMethod.SecretKey}[deviation];
                client.sendEncrypted(method, null, new CertificateRequest(new byte[8]));
                assertEquals("deviation " + deviation, LoginResult.SERVERERROR, ((LoginResultMsg) client.receive()).getResult());
            }
        }
    }

    @Test(timeout = 60000)
    public void primesStorageGivesPrimesInItsRange() {
        // 97 is the only prime between 90 and 100, so every call must give it.
        PrimesStorage onlyOne = new PrimesStorage(10, 90, 100, new SecureRandom());
        for (int i = 0; i < 20; i++) {
            assertEquals(97, onlyOne.getPrime());
        }
        // ten digits: past 2^31.5, where a square of residues no longer fits in a long
        PrimesStorage large = new PrimesStorage(10, 9000000000L, 10000000000L, new SecureRandom());
        for (int i = 0; i < 20; i++) {
            long prime = large.getPrime();
            assertTrue(prime + " in range", prime >= 9000000000L && prime <= 10000000000L);
            // A certainty of 40 lets a composite pass with probability at most 2^-40.
            assertTrue(prime + " prime", BigInteger.valueOf(prime).isProbablePrime(40));
            // Regenerating makes each pass draw from a fresh set.
            large.regeneratePrimes();
        }
    }
}
