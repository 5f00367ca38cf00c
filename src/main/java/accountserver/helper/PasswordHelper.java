/*
 * Computes a password hash as a lowercase hex string. Salt and password are joined in the order
 * the HashAlgorithm specifies, encoded with its charset and digested with the MessageDigest it
 * names. An unknown algorithm or charset comes out as HashCreationException.
 */
package accountserver.helper;

import accountserver.accountdb.dataset.HashAlgorithm;
import accountserver.exception.HashCreationException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PasswordHelper {
  private PasswordHelper() {}

  public static @NotNull String getHash(
      @NotNull final String password,
      @NotNull final String salt,
      @NotNull final HashAlgorithm algorithm)
      throws HashCreationException {
    try {
      final MessageDigest digest = MessageDigest.getInstance(algorithm.getName());
      // The join order changes the digest, so it has to match the order used when the stored
      // hashes were made.
      final String pair = algorithm.isSaltThenPassword() ? salt + password : password + salt;
      digest.update(pair.getBytes(algorithm.getCharsetName()));
      final byte[] hashInBytes = digest.digest();

      // bytes to hex
      final StringBuilder result = new StringBuilder();
      for (final byte hashByte : hashInBytes) {
        // Masking with 0xff prevents sign extension and leftPad keeps two digits, so byte 0x0A
        // becomes "0a" and byte -1 becomes "ff" rather than "ffffffff"; the result is twice the
        // digest length.
        result.append(
            StringUtils.leftPad(
                Integer.toHexString(hashByte & 0xff), 2, '0'));
      }

      return result.toString();

    } catch (final NoSuchAlgorithmException e) {
      throw new HashCreationException(e);
    } catch (final UnsupportedEncodingException e) {
      throw new HashCreationException(e);
    }
  }
}
