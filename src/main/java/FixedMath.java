/**
 * Fixed-point helpers with 12 fractional bits that use long intermediates against overflow;
 * fraction divides two plain integers, so fraction(1, 2) = 2048.
 */
public final class FixedMath {
   public static final int divide(int left, int right) {
      return (int)(((long)left << 12) / (long)right);
   }

   public static final int multiply(int left, int right) {
      return (int)((long)left * (long)right >> 12);
   }

   public static final int fraction(int left, int right) {
      return divide(left << 12, right << 12);
   }
}
