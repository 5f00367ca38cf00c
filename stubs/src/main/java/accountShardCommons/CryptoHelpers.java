// Stand-in for the maker's accountShardCommons library: RSA ciphers and block-wise RSA encryption.
package accountShardCommons;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;

import tools.crypto.RSACryptException;

public final class CryptoHelpers {
    @NotNull
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** Bytes that PKCS#1 v1.5 padding takes from every encrypted block. */
    private static final int PADDING_BYTES = 11;

    private CryptoHelpers() {
    }

    @NotNull
    public static Cipher prepareCipher(int mode, @NotNull Key key, @NotNull SecureRandom random)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, random);
        return cipher;
    }

    @NotNull
    public static byte[] encryptRSA(@NotNull Cipher cipher, @NotNull byte[] data) throws RSACryptException {
        return encryptRSA(cipher, data, data.length);
    }

    /** Encrypts the first length bytes, keyBytes - 11 of them in each block of keyBytes. */
    @NotNull
    public static byte[] encryptRSA(@NotNull Cipher cipher, @NotNull byte[] data, int length) throws RSACryptException {
        if (length < 0 || length > data.length) {
            throw new RSACryptException("length " + length + " is out of data of " + data.length + " bytes");
        }
        return runBlocks(cipher, data, length, keyBytes(cipher) - PADDING_BYTES);
    }

    @NotNull
    public static byte[] decryptRSA(@NotNull Cipher cipher, @NotNull byte[] data) throws RSACryptException {
        int blockSize = keyBytes(cipher);
        if (data.length % blockSize != 0) {
            throw new RSACryptException(data.length + " bytes are not whole RSA blocks of " + blockSize);
        }
        return runBlocks(cipher, data, data.length, blockSize);
    }

    @NotNull
    public static PublicKey constructKey(@NotNull byte[] modulus, @NotNull byte[] exponent) throws RSACryptException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        } catch (GeneralSecurityException e) {
            throw new RSACryptException("can't construct RSA public key", e);
        }
    }

    @NotNull
    private static byte[] runBlocks(@NotNull Cipher cipher, @NotNull byte[] data, int length, int blockSize)
            throws RSACryptException {
        ByteArrayOutputStream out = new ByteArrayOutputStream((length / blockSize + 1) * (blockSize + PADDING_BYTES));
        try {
            for (int offset = 0; offset < length; offset += blockSize) {
                out.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, length - offset)));
            }
        } catch (GeneralSecurityException e) {
            throw new RSACryptException("RSA block failed", e);
        }
        return out.toByteArray();
    }

    private static int keyBytes(@NotNull Cipher cipher) throws RSACryptException {
        // JCE cipher objects do not expose their key; the output size of one full block is the key size
        int size = cipher.getOutputSize(1);
        if (size <= PADDING_BYTES) {
            throw new RSACryptException("cipher is not an initialised RSA cipher");
        }
        return size;
    }
}
