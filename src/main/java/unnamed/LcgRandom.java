/*
 * Linear congruential generator with java.util.Random's 48-bit constants. setSeed scrambles the
 * seed with 0x5DEECE66D, next advances the state and returns its top bits, and nextBounded maps
 * those bits onto 0..n-1.
 */
package unnamed;

public final class LcgRandom {
  private long seed;

  public LcgRandom() {
    this(GameClock.now());
  }

  public LcgRandom(long seed) {
    setSeed(seed);
  }

  public final synchronized void setSeed(long seed) {
    this.seed = ((seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL);
  }

  public final synchronized int next(int bits) {
    this.seed = (this.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
    return (int) (this.seed >>> 48 - bits);
  }

  public final int nextInt() {
    return next(32);
  }

  public final int nextBounded(int n) {
    if (n <= 0) {
      throw new IllegalArgumentException("n must be positive");
    }
    // A power of two takes the high bits directly; for example, n = 8 keeps the top 3 of 31 bits.
    if ((n & -n) == n)
      return (int) ((long) n * next(31) >> 31);
    int bits;
    int val;
    // reject values from the incomplete last range to keep the result uniform
    do {
      val = (bits = next(31)) % n;
    } while (bits - val + (n - 1) < 0);
    return val;
  }
}
