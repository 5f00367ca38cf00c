package accountserver.loginSequence;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Holds a pool of random primes in [min, max] for the factorization problems; regenerating swaps
 * in a whole new array through a volatile field.
 */
public class PrimesStorage {
  private static final int TEST_COUNT = 100;

  @NotNull
  private volatile long[] primes;

  private final long min;

  private final long max;

  @NotNull
  private final SecureRandom random;

  // modular exponentiation by repeated squaring
    private static long powModN(long toPow, long exponent, long n) {
    // in BigInteger: the product of two residues passes long once n is above 2^31.5
    return BigInteger.valueOf(toPow).modPow(BigInteger.valueOf(exponent), BigInteger.valueOf(n)).longValue();
  }

  public PrimesStorage( int number, long min, long max, @NotNull SecureRandom random ) {
    this.min = min;
    this.max = max;
    this.random = random;
    primes = generatePrimesArray(number);
  }

  public long getPrime() {
    int index = random.nextInt(primes.length);
    return primes[index];
  }

  public void regeneratePrimes() {
    primes = generatePrimesArray( primes.length );
  }

  // draws odd candidates from the range until one passes the primality test
  private long generatePrime( long min, long max ) {
    while (true) {
      long randomLong = random.nextLong();
      // The sign flip does not help for Long.MIN_VALUE, which stays negative.
      randomLong *= randomLong < 0 ? -1 : 1;
      long primeCandidate = min + randomLong % (max - min);
      // Setting the low bit makes the value odd, for example 10 gives 11 and 11 stays 11, so the
      // result stays within the range.
      primeCandidate |= 1;
      if( isPrime( primeCandidate ) ) {
        return primeCandidate;
      }
    }
  }

  @NotNull
  private long[] generatePrimesArray( int number ) {
    long toReturn[] = new long[number];
    for(int i = 0; i < number; i++) {
      toReturn[i] = generatePrime(min, max);
    }
    return toReturn;
  }



  // Fermat primality test with random bases
  private boolean isPrime( long n ) {
    for ( int i = 0; i < TEST_COUNT; i++ ) {
      // A negative or zero base can come out here, because % keeps the sign of nextLong.
      long a = random.nextLong() % n;
      if( powModN( a, n - 1 , n ) != 1) {
        return false;
      }
    }
    return true;
  }

}
